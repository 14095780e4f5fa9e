/*
 * Stand-in for the app's backend: sign-up and sign-in (JOBS J8) and the licence answers (J52, §7).
 *   registerUserAPI             svc/register_app.php                 sign up (or in, for a known social account)
 *   getSignInAuthenticationV3   svc/valid_v3.php                     email and password sign-in
 *   forgotPassword              www/userchk.php (Submit=reset)       a reset for a known email
 *   getFeaturesUpdate           svc/json_php/featuresupdate.php      the feature slides
 *   activatePremiumTrial        svc/cc_pay/trial_register_update.php refused: istrial 0
 *   (restore purchase)          api.melodia.example/svc/cc_pay/google_payment_callback_sdk.php   refused
 * The "data" param of the first two is utils/EncryptionHelper's: Base64 of AES/CBC/PKCS5Padding
 * with its key and IV over the JSON the app builds. Every user is free: no answer grants premium
 * or a trial.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AccountApi {

    /** utils/EncryptionHelper's key and IV. */
    private static final byte[] SIGN_KEY = "RalrorixSignKey1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SIGN_IV = "RalrorixSignIv01".getBytes(StandardCharsets.US_ASCII);

    private AccountApi() {
    }

    public static void register() {
        Api.route(Hosts.SERVICE, "svc/register_app.php", AccountApi::signUp);
        Api.route(Hosts.SERVICE, "svc/valid_v3.php", AccountApi::signIn);
        Api.route(Hosts.WWW, "userchk.php", "Submit", "reset", AccountApi::resetPassword);
        Api.route(Hosts.SERVICE, "svc/json_php/featuresupdate.php", AccountApi::features);
        Api.route(Hosts.SERVICE, "svc/cc_pay/trial_register_update.php", AccountApi::trial);
        Api.route(Hosts.PAYMENTS, "svc/cc_pay/google_payment_callback_sdk.php", AccountApi::purchaseCallback);
    }

    /**
     * SignInActivity.processSignUpResponse: status "1" with status_code "1" for a new account, "0"
     * for an app account signing up again with its password, "2" for a known social account;
     * otherwise status "0" and msg.
     */
    private static Reply signUp(Req req) {
        JsonObject data = decrypt(req.param("data"));
        if (data == null) return Reply.fail("The sign-up data could not be read");
        String email = Catalog.str(data, "email").trim();
        String source = Catalog.str(data, "frm");
        boolean app = source.equalsIgnoreCase("RALRORIX");
        if (!email.contains("@")) return Reply.fail("A valid email is required");
        if (app && Catalog.str(data, "password").length() < 6) return Reply.fail("The password needs at least 6 characters");

        Users.User user = Users.byEmail(email);
        String code;
        if (user == null) {
            user = Users.create();
            user.email = email;
            user.password = app ? Catalog.str(data, "password") : "";
            user.username = Catalog.str(data, "username");
            user.name = Catalog.str(data, "name");
            user.gender = Catalog.str(data, "gender");
            user.country = Catalog.str(data, "country");
            user.dob = Catalog.str(data, "dob");
            user.profileImg = Catalog.str(data, "profileImg");
            user.zip = Catalog.str(data, "zip");
            user.source = source;
            user.sourceId = Catalog.str(data, "frm_id");
            code = "1";
        } else if (app) {
            if (user.password.isEmpty() || !user.password.equals(Catalog.str(data, "password"))) {
                return Reply.fail("This email is already registered");
            }
            code = "0";
        } else {
            code = "2";
        }
        JsonObject json = Reply.status("1", code.equals("1") ? "Registered" : "Signed in");
        json.addProperty("status_code", code);
        json.add("user", StartApi.profile(user));
        json.add("subscription", Shapes.freeSubscription());
        json.add("device_detail", StartApi.devices(user));
        return Reply.json(json);
    }

    /** SignInFragment: status "1" and the user-preference-v2 body, or status "0" and msg. */
    private static Reply signIn(Req req) {
        JsonObject data = decrypt(req.param("data"));
        if (data == null) return Reply.fail("The sign-in data could not be read");
        Users.User user = Users.byEmail(Catalog.str(data, "email").trim());
        if (user == null) return Reply.fail("No account with this email");
        if (user.password.isEmpty()) return Reply.fail("This account signs in with " + user.source);
        if (!user.password.equals(Catalog.str(data, "password"))) return Reply.fail("Incorrect password");
        JsonObject json = StartApi.preferences(user, req);
        json.addProperty("status", "1");
        json.addProperty("msg", "Signed in");
        return Reply.json(json);
    }

    /** ForgotPasswordFragment shows its message on any 2xx; an unknown email is a 404. */
    private static Reply resetPassword(Req req) {
        Users.User user = Users.byEmail(req.param("email"));
        if (user == null) return Reply.notFound("No account with the email " + req.param("email"));
        return Reply.text("A password reset link was sent to " + user.email);
    }

    /** The slides RegistrationHomeSlideFragment and FeatureSlideFragment read: title, image, description. */
    private static Reply features(Req req) {
        JsonArray features = new JsonArray();
        for (JsonObject row : Catalog.rows("features")) {
            JsonObject json = new JsonObject();
            json.addProperty("title", Catalog.str(row, "title"));
            json.addProperty("image", Shapes.image("feature", Catalog.str(row, "id"), 600));
            json.addProperty("description", Catalog.str(row, "description"));
            features.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("features", features);
        return Reply.json(json);
    }

    /** MyMethod.activatePremiumTrialRequest: istrial 0 is the refusal (trialExceedsBottomView). */
    private static Reply trial(Req req) {
        JsonObject json = new JsonObject();
        json.addProperty("istrial", 0);
        json.addProperty("msg", Users.byGuid(req.param("rguid")) == null ? "No user with this rguid"
                : "No trial is available for this account");
        return Reply.json(json);
    }

    /**
     * SettingActivity.subscriptionConformation reads msg as a result code: "4" (invalid) when the
     * payload names no user, else "2" (failed): no purchase is verified here.
     */
    private static Reply purchaseCallback(Req req) {
        JsonObject json = new JsonObject();
        json.addProperty("msg", Users.byGuid(req.param("developerPayload")) == null ? "4" : "2");
        return Reply.json(json);
    }

    /** The JSON inside an EncryptionHelper "data" param, or null when it is not one. */
    static JsonObject decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SIGN_KEY, "AES"), new IvParameterSpec(SIGN_IV));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(data));
            return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
