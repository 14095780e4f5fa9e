/*
 * Hosts a web subscription page in a WebView and turns the page's JavaScript calls into native
 * payments: a Razorpay checkout, or a Google Play billing purchase through BillingManager. The
 * page reaches the activity through WebAppInterface, registered as "Android". startPayment and
 * startRecurringPayment copy the payment details into fields, and onPaymentSuccess later reads
 * those fields to report the payment to the server at reDirectUrl. The public
 * sendPurchaseDataToServer reports a Play purchase in the same way. Server replies are turned into
 * a numeric state for subscriptionConformation, which either returns to HomeActivity with a result
 * or reloads the page.
 */
package com.ralrorix.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.volley.Response;
import com.ralrorix.android.R;
import com.ralrorix.android.billing.BillingManager;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity implements PaymentResultListener {
    /**
     * Set by onPageStarted each time the WebView begins loading a page.
     */
    public String currentUrlInWebView = "";
    private static final String TAG = PurchaseActivity.class.getSimpleName();
    private WebView mWebView;
    private Dialog mDialog;
    /**
     * When true, the next onResume loads webURL. onResume clears it after loading, the Razorpay
     * paths clear it after opening checkout, and state 2 in subscriptionConformation sets it again
     * to reload the page.
     */
    private boolean shouldLoadResume = true;
    private BillingManager mBillingManager;
    /**
     * Details of the latest Razorpay payment. startPayment and startRecurringPayment overwrite
     * them, and onPaymentSuccess sends them back to the server. preparePurchaseFlow also sets
     * reDirectUrl, which is the target of sendPurchaseDataToServer. The defaults are only what
     * onPaymentSuccess would send if no start call had run.
     */
    private String amount = "", currency = "INR", description = "", email = "", method = "netbanking", name = "Ralrorix Premium", rguid = "", reDirectUrl = "";
    /**
     * Set by onResume for devices whose locale country is not IN, and consumed once by
     * preparePurchaseFlow.
     */
    private boolean initiateGooglePurchaseByDefault = false;
    /**
     * Chosen in onCreate but loaded only in onResume, so the page load happens after the activity
     * is visible.
     */
    private String webURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        prepareLoadingDialog();
        mBillingManager = new BillingManager(PurchaseActivity.this);
        mWebView = findViewById(R.id.web_view_subscription);
        // A premium user with a saved payment URL opens that URL. A premium user with an empty
        // saved URL, and every non-premium user, opens the subscription home.
        if (PreferenceManager.getPremiumState()) {
            if (!TextUtils.isEmpty(PreferenceManager.getPaymentUrl()))
                webURL = PreferenceManager.getPaymentUrl();
            else
                webURL = ApiHelper.getSubscriptionHome();
        } else {
            webURL = ApiHelper.getSubscriptionHome();
        }
        // Warms up Razorpay Checkout with the application context before any checkout is opened.
        Checkout.preload(App.getInstance());
        // Needed so page scripts can run and call the "Android" bridge.
        mWebView.getSettings().setJavaScriptEnabled(true);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only logs the URL and defers to the default, so the WebView keeps loading links
                // itself.
                Logger.d("shouldOverrideUrlLoading", request.getUrl().toString());
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.d("onPageStarted", url);
                currentUrlInWebView = url;
                super.onPageStarted(view, url, favicon);
            }
        };

        // Page scripts see this object as window.Android; only its @JavascriptInterface methods
        // are callable from the page.
        mWebView.addJavascriptInterface(new WebAppInterface(PurchaseActivity.this), "Android");
        mWebView.setWebViewClient(webViewClient);
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing manager once the activity is torn down.
        mBillingManager.destroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and leaves the screen only from the first page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            Intent intent = new Intent(PurchaseActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // 3 tells HomeActivity the user backed out; subscriptionConformation uses 0, 1 and 2
            // for the payment outcomes.
            intent.putExtra("isPremiumCompleted", 3);
            PreferenceManager.setDefaultStreamQuality(true);
            setResult(RESULT_CANCELED, intent);
            supportFinishAfterTransition();
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onResume() {
        super.onResume();
        // True on the first resume after onCreate, so the page loads once then.
        if (shouldLoadResume) {
            Logger.d("PurchaseActivity API_LoadUrl ",webURL);
            mWebView.loadUrl(webURL);
            // Cleared so that coming back from the checkout or billing screen, which pauses this
            // activity, does not reload the page.
            shouldLoadResume = false;

            // The check runs only when the page is loaded. For example, country "US" sets the
            // flag, while "IN" or "in" leaves it false. A reload after a failed payment runs the
            // check again.
            String localeCountry = getResources().getConfiguration().locale.getCountry();
            Logger.t("localeCountry", localeCountry);
            if (!localeCountry.equalsIgnoreCase("IN"))
                initiateGooglePurchaseByDefault = true;
        }


    }

    private void prepareLoadingDialog() {
        // Built once in onCreate; showLoadingDialog and hideLoadingDialog reuse this single
        // instance.
        mDialog = new Dialog(PurchaseActivity.this, R.style.AppTheme_Dialog_Transparent);
        mDialog.setContentView(R.layout.dialog_loader);

    }

    @Deprecated
    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage("Error: " + message);
        bld.setPositiveButton("OK", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        bld.create();

        Logger.e("GooglePayError ", message);
    }

    private void showLoadingDialog(boolean isCancelable) {
        mDialog.setCancelable(isCancelable);
        // The isShowing check keeps a second call from showing the dialog again while it is
        // already up.
        if (!mDialog.isShowing())
            mDialog.show();
    }

    private void hideLoadingDialog() {
        if (mDialog.isShowing())
            mDialog.dismiss();
    }

    // state: 0 success not inserted in DB | 1 success | 2 failed | 3 already premium | 4 invalid id
    public void subscriptionConformation(String paymentMode, int state) {
        // States 1, 3 and 0 finish with RESULT_OK and send isPremiumCompleted 1, 2 and 0 in turn,
        // after registering the device if it is not active. State 2 reloads the page, state 4 only
        // logs, and any other number matches no case and does nothing.
        Logger.method("Premium Screen", "state" + state);
        Intent intent = new Intent(PurchaseActivity.this, HomeActivity.class);
        switch (state) {
            case 1:
                EventHelper.logFBEvent("RALRORIX_PREMIUM_PAYMENT_SUCCESS", paymentMode);
                if (!OfflineHelper.isDeviceActive()) {
                    OfflineHelper.addDevice(this);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("isPremiumCompleted", 1);
                PreferenceManager.setDefaultStreamQuality(true);
                setResult(RESULT_OK, intent);
                supportFinishAfterTransition();
                break;

            case 3:
                EventHelper.logFBEvent("RALRORIX_PREMIUM_PAYMENT_FAILED", paymentMode + " | " + "ALREADY_PREMIUM");
                if (!OfflineHelper.isDeviceActive()) {
                    OfflineHelper.addDevice(this);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // HomeActivity receives 2 for already premium, not the state value 3.
                intent.putExtra("isPremiumCompleted", 2);
                PreferenceManager.setDefaultStreamQuality(true);
                setResult(RESULT_OK, intent);
                supportFinishAfterTransition();
                break;

            case 2:
                EventHelper.logFBEvent("RALRORIX_PREMIUM_PAYMENT_FAILED", paymentMode + " | " + "TRANSACTION_FAILED");
                ToastHelper.showLong(this, "Transaction Failed Please Try again!");
                shouldLoadResume = true;
                // Calling onResume directly reloads webURL, because the flag was just set to true.
                onResume();
                break;

            case 4:
                EventHelper.logFBEvent("RALRORIX_PREMIUM_PAYMENT_FAILED", paymentMode + " | " + "INVALID_ID");
                break;

            // The payment went through but the server did not record it; it is still finished as a
            // completed purchase.
            case 0:
                EventHelper.logFBEvent("RALRORIX_PREMIUM_PAYMENT_FAILED", paymentMode + " | " + "TRANSACTION_SUCCESS_NOT_INSERT_DB");
                if (!OfflineHelper.isDeviceActive()) {
                    OfflineHelper.addDevice(this);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("isPremiumCompleted", 0);
                PreferenceManager.setDefaultStreamQuality(true);
                setResult(RESULT_OK, intent);
                supportFinishAfterTransition();
                break;
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        // Razorpay calls this after a successful checkout. It posts the details stored by
        // startPayment or startRecurringPayment, plus the payment ID, to reDirectUrl. The loader
        // cannot be cancelled until a reply or an error arrives.
        try {
            EventHelper.logFBEvent("RALRORIX_PREMIUM_PAYMENT_SUCCESS", "RAZORPAY");
            showLoadingDialog(false);
            VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<>(reDirectUrl, JSONObject.class, true);
            volleyRequest.putParam("rguid", rguid);
            volleyRequest.putParam("currency", currency);
            volleyRequest.putParam("description", description);
            volleyRequest.putParam("method", method);
            volleyRequest.putParam("status", String.valueOf(true));
            volleyRequest.putParam("amount", amount);
            volleyRequest.putParam("transId", razorpayPaymentID);
            volleyRequest.listener((Response.Listener<JSONObject>) response -> {
                Logger.d("Razor pay response", response.toString());
                try {
                    hideLoadingDialog();
                    // The server's "msg" string becomes the state. For example, {"msg":"1"} leads
                    // to state 1 and finishes with success. A missing or non-numeric msg throws
                    // into the catch and is treated as state 2, which reloads the page.
                    subscriptionConformation("RAZORPAY", Integer.parseInt(response.getString("msg")));
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                    subscriptionConformation("RAZORPAY", 2);
                }
            });
            volleyRequest.errorListener(error -> {
                // On a network error the loader is hidden and no state is reported, so the current
                // page stays as it is.
                hideLoadingDialog();
                Logger.e("Razor pay error", error.toString());
            });

            RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_RAZOR_PAY_SUCCESS_REQUEST");
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    @Override
    public void onPaymentError(int i, String s) {
        Logger.e("onPaymentError", s);
    }


    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        // status: 0 success not inserted in DB | 1 success | 2 failed | 3 already premium | 4 invalid id
        @JavascriptInterface
        public void showSubscriptionMsg(String status) {
            // status must be a decimal integer string. For example, "1" finishes the activity as a
            // success.
            subscriptionConformation("WEB", Integer.parseInt(status));
        }

        @JavascriptInterface
        public void showRazorPay(String rguid, String email, String name, String description,
                                 String amount, String currency, String method, String reDirectUrl) {
            // Passes the page's arguments straight to startPayment, which stores them and opens
            // checkout.
            startPayment(rguid, email, name, description, amount, currency, method, reDirectUrl);
        }

        @JavascriptInterface
        public void showRazorPayRecurring(String rguid, String subscriptionId, String email, String name, String description,
                                          String amount, String currency, String method, String reDirectUrl) {
            // Same as showRazorPay, but for a Razorpay subscription identified by subscriptionId.
            startRecurringPayment(rguid, subscriptionId, email, name, description, amount, currency, method, reDirectUrl);
        }

        @JavascriptInterface
        public void initiatePaytmPurchase(String rguid, String mobile, String paymentIDBanner, String planCode,
                                          String status, String period, String platform, String paymentID,
                                          String api, String orderID, String txnamount, String priceCode) {
            showPaytm(rguid, mobile, paymentIDBanner, planCode, status, period, platform, paymentID, api, orderID, txnamount, priceCode);
        }

        @JavascriptInterface
        public void initiateGooglePurchase(String rguid, String email, String productId, String reDirectUrl) {
            initiatePurchaseFlow(rguid, email, productId, reDirectUrl);
        }

        @JavascriptInterface
        public void prepareGooglePurchase(String rguid, String email, String productId, String description, String reDirectUrl) {
            // Forwards the page's arguments to preparePurchaseFlow, which records the report URL
            // and may start the Google Play purchase.
            preparePurchaseFlow(rguid, email, productId, description, reDirectUrl);
        }
    }

    /**
     * Builds the same Razorpay options as startPayment, plus a subscription_id key.
     */
    private void startRecurringPayment(String rguid, String subscriptionId, String email, String name, String description, String amount, String currency, String paymentMethod, String reDirectUrl) {
        final Checkout checkout = new Checkout();
        checkout.setImage(R.mipmap.ic_launcher);

        try {
            JSONObject options = new JSONObject();
            {
                // The arguments are copied into fields because onPaymentSuccess receives only the
                // payment ID and must rebuild the server request from these.
                this.name = name;
                this.description = description;
                this.currency = currency;
                this.amount = amount;
                this.method = paymentMethod;
                this.reDirectUrl = reDirectUrl;
                this.rguid = rguid;
                this.email = email;
            }
            JSONObject prefill = new JSONObject();
            prefill.put("email", this.email);

            JSONObject extra = new JSONObject();
            extra.put("rguid", this.rguid);

            // Every method is switched off and then the chosen one switched on. For example,
            // "card" gives card true and netbanking and wallet false.
            JSONObject method = new JSONObject();
            method.put("card", false);
            method.put("netbanking", false);
            method.put("wallet", false);
            method.put("upi", false);
            method.put(this.method, true);
            method.put("upi", false);

            options.put("subscription_id", subscriptionId);
            options.put("name", this.name);
            options.put("description", this.description);
            options.put("currency", this.currency);
            options.put("amount", this.amount);
            options.put("prefill", prefill);
            // The rguid goes in notes so that it stays attached to the Razorpay payment.
            options.put("notes", extra);
            options.put("method", method);

            // Opens Razorpay's checkout screen over this activity; the outcome arrives in
            // onPaymentSuccess or onPaymentError.
            checkout.open(this, options);
            shouldLoadResume = false;
            Logger.d("Options", options.toString());
        } catch (Exception e) {
            // A JSON or checkout failure is only logged, and no checkout is shown.
            Logger.e("Error ", "in starting Razorpay Checkout");
        }
    }

    private void startPayment(String rguid, String email, String name, String description, String amount, String currency, String paymentMethod, String reDirectUrl) {
        final Checkout checkout = new Checkout();
        checkout.setImage(R.mipmap.ic_launcher);

        try {
            JSONObject options = new JSONObject();
            {
                this.name = name;
                this.description = description;
                this.currency = currency;
                this.amount = amount;
                this.method = paymentMethod;
                this.reDirectUrl = reDirectUrl;
                this.rguid = rguid;
                this.email = email;
            }
            JSONObject prefill = new JSONObject();
            // The chosen method overwrites its false entry. For example, "upi" leaves upi true and
            // card, netbanking and wallet false.
            JSONObject method = new JSONObject();
            method.put("card", false);
            method.put("netbanking", false);
            method.put("wallet", false);
            method.put("upi", false);
            method.put(this.method, true);
            prefill.put("email", this.email);

            JSONObject extra = new JSONObject();
            extra.put("rguid", this.rguid);

            options.put("name", this.name);
            options.put("description", this.description);
            options.put("currency", this.currency);
            options.put("amount", this.amount);
            options.put("prefill", prefill);
            options.put("notes", extra);
            options.put("method", method);
            // shouldLoadResume is cleared after opening so the page is not reloaded when checkout
            // returns.
            checkout.open(this, options);
            shouldLoadResume = false;
            Logger.d("Options", options.toString());
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    private void initiatePurchaseFlow(String rguid, String email, String productId, String reDirectUrl) {
        // Hands the product ID to BillingManager, which starts the Google Play purchase screen.
        mBillingManager.startPurchaseFlow(productId);
    }

    private void preparePurchaseFlow(String rguid, String email, String productId, String description, String reDirectUrl) {
        // Stored even when no purchase starts here, so a later sendPurchaseDataToServer posts to
        // this URL.
        this.reDirectUrl = reDirectUrl;
        try {
            // The purchase starts automatically only once, and only for non-IN locales. For
            // example, with a US locale the first call starts it and clears the flag, and later
            // calls only store reDirectUrl. With an IN locale the page must call
            // initiateGooglePurchase itself.
            if (initiateGooglePurchaseByDefault) {
                initiateGooglePurchaseByDefault = false;
                // Uses the guid and email saved in preferences rather than the values passed by
                // the page.
                initiatePurchaseFlow(PreferenceManager.getRalrorixGuid(), PreferenceManager.getUserEmail(), productId, this.reDirectUrl);
            }
        } catch (Exception exception) {
            showAlert("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Posts the Play purchase's SKU, order ID, token, and the saved guid as developerPayload to
     * reDirectUrl, which preparePurchaseFlow sets. The loader cannot be cancelled until the reply
     * arrives.
     */
    public void sendPurchaseDataToServer(Purchase purchas, BillingClient billingClient) {
        showLoadingDialog(false);
        VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<>(reDirectUrl, JSONObject.class, true);
        volleyRequest.putParam("subscriptionId", purchas.getSku());
        volleyRequest.putParam("orderId", purchas.getOrderId());
        volleyRequest.putParam("developerPayload", PreferenceManager.getRalrorixGuid());
        volleyRequest.putParam("token", purchas.getPurchaseToken());
        volleyRequest.listener((Response.Listener<JSONObject>) response -> {
            hideLoadingDialog();
            try {
                // Acknowledgement is requested only when the purchase is not yet acknowledged.
                if (!purchas.isAcknowledged()) {

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchas.getPurchaseToken())
                                    .setDeveloperPayload(purchas.getDeveloperPayload())
                                    .build();

                    // The server's msg is applied inside this callback, after acknowledgement
                    // finishes and whatever its response code.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        try {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Toast.makeText(PurchaseActivity.this, "Purchase Acknowledged", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            subscriptionConformation("GPAY", Integer.parseInt(response.getString("msg")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } catch (Exception e) {
                // A failure while building or sending the acknowledgement is treated as a failed
                // transaction, which reloads the page.
                subscriptionConformation("GPAY", 2);
                Logger.writeExceptionFile(e);
            }
        });
        volleyRequest.errorListener(error -> {
            // A network error only hides the loader; no state is passed to
            // subscriptionConformation.
            hideLoadingDialog();
            error.printStackTrace();
        });

        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_SAVE_IN_APP_PURCHASE_DETAILS");
    }

    // Paytm payments are not handled.
    private void showPaytm(String rguid, String mobile, String paymentIDBanner, String planCode, String status, String period, String platform, String paymentID, String api, String orderID, String txnamount, String priceCode) {
    }
}
