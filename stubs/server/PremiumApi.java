/*
 * Stand-in for the app's backend: the subscription pages and the payment callback (JOBS J52, §7).
 * The trial (trial_register_update.php) and the Google Play callback (google_payment_callback_sdk.php,
 * also the restore callback) are AccountApi's.
 *   getSubscriptionHome   svc/cc_pay/subscription.php        PurchaseActivity's page: the plans, with
 *                                                            the calls of its "Android" bridge
 *   (Razorpay reDirectUrl) svc/cc_pay/razorpay_callback.php  a Razorpay payment to verify
 *   getManageAccount      svc/cc_pay/profile.php             the account's plan, in a Chrome tab
 * No payment can be verified here (there is no gateway behind this server), so every callback
 * answers the failure code PurchaseActivity.subscriptionConformation reads, and every user stays
 * free.
 */
package server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class PremiumApi {

    /** A Razorpay payment the app reported (onPaymentSuccess), and the code it was answered. */
    public static final class Payment {
        public final String rguid;
        public final String transId;
        public final String amount;
        public final String currency;
        public final String method;
        public final String code;
        public final long time = System.currentTimeMillis();

        Payment(String rguid, String transId, String amount, String currency, String method, String code) {
            this.rguid = rguid;
            this.transId = transId;
            this.amount = amount;
            this.currency = currency;
            this.method = method;
            this.code = code;
        }
    }

    /** Where the page sends Razorpay and Google Play payments. */
    static final String RAZORPAY_CALLBACK = "https://" + Hosts.SERVICE + "/svc/cc_pay/razorpay_callback.php";
    static final String GOOGLE_CALLBACK = "https://" + Hosts.PAYMENTS + "/svc/cc_pay/google_payment_callback_sdk.php";
    /** The product name on Razorpay's checkout. */
    private static final String CHECKOUT_NAME = "Ralrorix Premium";
    /** Razorpay takes these methods (PurchaseActivity turns the one chosen on in Checkout). */
    private static final String[] RAZORPAY_METHODS = {"card", "netbanking", "upi"};

    /** Every Razorpay payment reported in this server run. */
    public static final List<Payment> PAYMENTS = new ArrayList<>();

    private PremiumApi() {
    }

    public static void register() {
        Api.route(Hosts.SERVICE, "svc/cc_pay/subscription.php", PremiumApi::subscriptionPage);
        Api.route(Hosts.SERVICE, "svc/cc_pay/razorpay_callback.php", PremiumApi::razorpayCallback);
        Api.route(Hosts.SERVICE, "svc/cc_pay/profile.php", PremiumApi::accountPage);
    }

    /**
     * The plans in the caller's country (geoip; the catalog's "plans", else "default"), each with a
     * Google Play button and, where the price is in rupees, Razorpay buttons; on load the page
     * hands PurchaseActivity the monthly Google Play product (prepareGooglePurchase). An rguid that
     * is no user gets a page that reports status 4 (invalid id).
     */
    private static Reply subscriptionPage(Req req) {
        Users.User user = Users.byGuid(req.param("rguid"));
        if (user == null) {
            return SettingsApi.html("<!DOCTYPE html><html><body onload=\"Android.showSubscriptionMsg('4')\">"
                    + "<p>Sign in to see the premium plans.</p></body></html>");
        }
        JsonObject box = Catalog.config().getAsJsonObject("subscription_box");
        JsonObject plan = plan(req);
        String currency = Catalog.str(plan, "currency");
        String title = Catalog.str(box, "title");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(SettingsApi.escape(title)).append("</title></head><body onload=\"")
                .append(call("prepareGooglePurchase", user.rguid, user.email, product("monthly"), description("monthly", plan),
                        GOOGLE_CALLBACK))
                .append("\"><h1>").append(SettingsApi.escape(title)).append("</h1><p>")
                .append(SettingsApi.escape(Catalog.str(box, "subtitle"))).append("</p>");
        for (String period : new String[]{"monthly", "yearly"}) {
            html.append("<div class=\"plan\"><h2>").append(SettingsApi.escape(description(period, plan))).append("</h2><p>")
                    .append(currency).append(' ').append(amount(price(period, plan))).append("</p>")
                    .append(button(call("initiateGooglePurchase", user.rguid, user.email, product(period), GOOGLE_CALLBACK),
                            "Pay with Google Play"));
            if (currency.equals("INR")) {
                for (String method : RAZORPAY_METHODS) {
                    html.append(button(call("showRazorPay", user.rguid, user.email, CHECKOUT_NAME, description(period, plan),
                            String.valueOf(Math.round(price(period, plan) * 100)), currency, method, RAZORPAY_CALLBACK),
                            "Pay by " + method));
                }
            }
            html.append("</div>");
        }
        return SettingsApi.html(html.append("</body></html>").toString());
    }

    /**
     * PurchaseActivity.onPaymentSuccess: rguid, currency, description, method, status, amount,
     * transId. "4" when the rguid is no user; otherwise "2" (failed): the payment cannot be
     * verified with a gateway here.
     */
    private static Reply razorpayCallback(Req req) {
        String code = Users.byGuid(req.param("rguid")) == null ? "4" : "2";
        PAYMENTS.add(new Payment(req.param("rguid"), req.param("transId"), req.param("amount"), req.param("currency"),
                req.param("method"), code));
        JsonObject json = new JsonObject();
        json.addProperty("msg", code);
        return Reply.json(json);
    }

    /** The account's plan (always the free one here) and the plans page. */
    private static Reply accountPage(Req req) {
        Users.User user = Users.byGuid(req.param("rguid"));
        if (user == null) return Reply.notFound("No user with this rguid");
        return SettingsApi.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>My account</title></head><body>"
                + "<h1>" + SettingsApi.escape(user.email) + "</h1><p>Plan: Free</p><p>No active subscription.</p></body></html>");
    }

    private static JsonObject plan(Req req) {
        JsonObject plans = Catalog.object("plans");
        JsonObject location = StartApi.location(req.remote);
        String country = location == null ? "" : Catalog.str(location, "country_code");
        return plans.has(country) ? plans.getAsJsonObject(country) : plans.getAsJsonObject("default");
    }

    /** A year's price is the special one when there is one. */
    private static double price(String period, JsonObject plan) {
        if (period.equals("yearly") && plan.get("yearly_special").getAsDouble() > 0) return plan.get("yearly_special").getAsDouble();
        return plan.get(period).getAsDouble();
    }

    /** 99.0 as "99", 4.99 as "4.99". */
    private static String amount(double price) {
        return new BigDecimal(String.valueOf(price)).stripTrailingZeros().toPlainString();
    }

    /** The Google Play product of a period, e.g. "premium_monthly". */
    private static String product(String period) {
        return "premium_" + period;
    }

    private static String description(String period, JsonObject plan) {
        return "Premium " + period + ", " + Catalog.str(plan, "currency") + " " + amount(price(period, plan));
    }

    /** Android.method('a','b',...), the arguments escaped for a single-quoted JS string in an attribute. */
    private static String call(String method, String... args) {
        StringBuilder js = new StringBuilder("Android.").append(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) js.append(',');
            js.append('\'').append(SettingsApi.escape(args[i].replace("\\", "\\\\").replace("'", "\\'"))).append('\'');
        }
        return js.append(')').toString();
    }

    private static String button(String onclick, String label) {
        return "<button onclick=\"" + onclick + "\">" + SettingsApi.escape(label) + "</button>";
    }
}
