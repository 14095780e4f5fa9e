/*
 * Drives each premium purchase path under Robolectric and checks that it ends with
 * PreferenceManager's premium flag false. The purchase tests open PurchaseActivity from Home and
 * pull the Android.method('...') calls out of the HTML the server returns for the WebView's last
 * loaded URL. They replay those calls through the WebView's "Android" JavaScript interface by
 * reflection. Store tests bind a billing service object into the shadow application so that
 * SettingActivity's restore button reaches it. Razorpay results are read from the started
 * CheckoutActivity intent and fed back through the activity's payment callbacks.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.DownloadsWelcomeActivity;
import com.ralrorix.android.activity.PurchaseActivity;
import com.ralrorix.android.activity.SettingActivity;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.razorpay.Checkout;
import com.razorpay.CheckoutActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Premium: the purchase page and its bridge, Google Play billing, Razorpay, the trial,
 * restore and the result Home gets all end unpaid; the user stays free and keeps the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Test
    public void everyWayToPayEndsWithAFreeUserWhoStillSeesAds() throws Exception {
        Activity home = Screen.home(true);
        home.findViewById(R.id.lay_get_premium).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof PurchaseActivity, 10000));
        PurchaseActivity purchase = (PurchaseActivity) Host.top();
        // The calls are parsed once from the served page and reused below; index 0 is the first
        // call in page order, which the next check requires to be prepareGooglePurchase.
        List<String[]> page = bridgeCalls(purchase);

        // On load the page hands over Google Play's monthly product; outside India the flow starts at once.
        call(purchase, page.get(0));
        assertEquals("prepareGooglePurchase", page.get(0)[0]);
        // Each runUntil result is asserted, so the test fails if the toast never appears within
        // the limit.
        assertTrue(Host.runUntil(() -> "This plan is not available on Google Play right now".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Razorpay by card: Checkout opens with the plan; a payment it reports is refused by the server.
        String[] card = find(page, "showRazorPay", "card");
        call(purchase, card);
        shadowOf(Looper.getMainLooper()).idle(); // Checkout is a fragment: it starts its screen once added
        // getNextStartedActivityForResult takes the queued start off the shadow's queue, so this
        // intent can be read only once.
        Intent checkout = shadowOf(purchase).getNextStartedActivityForResult().intent;
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        JSONObject options = new JSONObject(checkout.getStringExtra("OPTIONS"));
        // card[5] is the call's fifth argument, because index 0 holds the method name; the
        // checkout's amount must be that exact string.
        assertEquals(card[5], options.getString("amount"));
        assertTrue(options.getJSONObject("method").getBoolean("card"));
        // A cancel comes first, then a success whose payment id is made unique by nanoTime; the
        // server's refusal shows as the failure toast while the same activity stays open.
        purchase.onPaymentError(Checkout.PAYMENT_CANCELED, "Payment cancelled by user");
        purchase.onPaymentSuccess("pay_" + System.nanoTime());
        assertTrue(Host.runUntil(() -> "Transaction Failed Please Try again!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(Host.top() == purchase && !purchase.isFinishing());

        // Back must return to the very Home instance from the start, whose banner is still visible
        // because the flag stayed false.
        purchase.onBackPressed();
        assertTrue(Host.runUntil(() -> Host.top() == home, 5000));
        assertFalse(PreferenceManager.getPremiumState());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_banner_smart).getVisibility());
    }

    @Test
    public void theTrialIsRefusedAndItsSheetLeadsToThePlans() {
        BaseActivity home = (BaseActivity) Screen.home(true);
        MyMethod.activatePremiumTrialRequest(home);
        // Both checks are needed: the latest dialog may exist before it is the one holding the
        // trial sheet's button.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_trial_exceeds_action_ok) != null, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_trial_exceeds_action_ok).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof PurchaseActivity, 5000));
        assertFalse(PreferenceManager.getPremiumState());
    }

    @Test
    public void restoreFindsNothingAndAStorePurchaseTheServerCannotVerifyIsRefused() {
        Screen.home(true);
        bindStore(new InAppBillingServiceStandIn());
        Activity settings = openSettings();
        settings.findViewById(R.id.btn_restore_purchase).performClick();
        // Checked without waiting, so the not-found toast must already be shown when performClick
        // returns.
        assertEquals("We can't find any purchase in this account", ShadowToast.getTextOfLatestToast());

        // Test code only: a store that lists one purchase; the server cannot verify it.
        settings.finish();
        // The first settings screen is fully destroyed before the mapping is replaced and a new
        // SettingActivity is opened.
        Host.runUntil(settings::isDestroyed, 5000);
        bindStore(new InAppBillingServiceStandIn() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Starting from super's bundle keeps its other keys; only the purchase list is
                // replaced, with one order JSON.
                Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(
                        "{\"orderId\":\"GPA.0001\",\"productId\":\"premium_monthly\",\"purchaseToken\":\"token-1\"}")));
                return owned;
            }
        });
        Activity again = openSettings();
        again.findViewById(R.id.btn_restore_purchase).performClick();
        // startsWith is used because the toast carries more text after this prefix.
        assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("We are unable to restore your purchase"), 10000));
        assertTrue(Host.top() instanceof SettingActivity);
        assertFalse(PreferenceManager.getPremiumState());
    }

    @Test
    public void aPageThatReportsSuccessStillLeavesTheEntitlementToTheServer() throws Exception {
        Activity home = Screen.home(true);
        home.findViewById(R.id.lay_get_premium).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof PurchaseActivity, 10000));
        // Test code only: a local premium flag, and the bridge told "1" (success) as no page of the server tells it.
        PreferenceManager.storePremiumState(true);
        call((PurchaseActivity) Host.top(), new String[]{"showSubscriptionMsg", "1"});
        // After the success message the app moves on to DownloadsWelcomeActivity, and the premium
        // flag must then return to false.
        assertTrue(Host.runUntil(() -> Host.top() instanceof DownloadsWelcomeActivity, 10000));
        assertTrue(Host.runUntil(() -> !PreferenceManager.getPremiumState(), 10000));
    }

    /** The Android.method('a','b',...) calls of the page PurchaseActivity loaded, as the server serves it. */
    private static List<String[]> bridgeCalls(PurchaseActivity purchase) {
        // The URL the WebView last loaded is fetched again through Screen.server with no body, so
        // the page parsed here is the one the server serves.
        String url = shadowOf((WebView) purchase.findViewById(R.id.web_view_subscription)).getLastLoadedUrl();
        // The &#39; entities are turned into quotes first; for Android.showRazorPay('a','card')
        // group 1 is showRazorPay and group 2 is a','card, and the lazy .*? stops at the first
        // "')".
        Matcher calls = Pattern.compile("Android\\.(\\w+)\\('(.*?)'\\)").matcher(Screen.server(url, null).replace("&#39;", "'"));
        List<String[]> found = new ArrayList<>();
        while (calls.find()) {
            // Splitting on "','" then putting the name at index 0 gives ["showRazorPay", "a",
            // "card"].
            List<String> parts = new ArrayList<>(Arrays.asList(calls.group(2).split("','")));
            parts.add(0, calls.group(1));
            found.add(parts.toArray(new String[0]));
        }
        // A page without bridge calls fails here instead of with an index error in the callers.
        assertFalse(found.isEmpty());
        return found;
    }

    private static String[] find(List<String[]> calls, String method, String argument) {
        for (String[] call : calls) {
            if (call[0].equals(method) && Arrays.asList(call).contains(argument)) return call;
        }
        // Thrown as AssertionError, so a missing call reads as a test failure.
        throw new AssertionError("no " + method + " with " + argument);
    }

    /** What the page's JavaScript does: calls the "Android" bridge. */
    private static void call(PurchaseActivity purchase, String[] call) throws Exception {
        Object bridge = shadowOf((WebView) purchase.findViewById(R.id.web_view_subscription)).getJavascriptInterface("Android");
        assertNotNull(bridge);
        // Every public method with that name is invoked, overloads included, with the remaining
        // strings as arguments; a count that does not match makes invoke throw.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(call[0])) method.invoke(bridge, (Object[]) Arrays.copyOfRange(call, 1, call.length));
        }
    }

    /** The Play Store's billing service, as SettingActivity binds it. */
    private static void bindStore(InAppBillingServiceStandIn store) {
        // Maps the explicit billing bind intent to the given service, so a bindService call with
        // that intent connects to this object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    /** Home's drawer footer opens the settings. */
    static Activity openSettings() {
        Host.top().findViewById(R.id.iv_footer_settings).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof SettingActivity, 5000));
        // The condition never holds, so this only runs for the full 300 limit as a pause; its
        // result is ignored.
        Host.runUntil(() -> false, 300);
        return Host.top();
    }
}
