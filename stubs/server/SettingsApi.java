/*
 * Stand-in for the app's backend: the pages the settings screen opens in a Chrome tab,
 * from the catalog's "pages" (the about page also says what the catalog holds):
 *   getPrivacyPolicy       www/privacy_policy_app.php
 *   getTermsAndCondition   www/termscondition_app.php
 *   getAboutUs             www/about_us_app.php
 *   getContactUs           www/contact_us_app.php
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class SettingsApi {

    private SettingsApi() {
    }

    public static void register() {
        Api.route(Hosts.WWW, "privacy_policy_app.php", req -> page("privacy", ""));
        Api.route(Hosts.WWW, "termscondition_app.php", req -> page("terms", ""));
        Api.route(Hosts.WWW, "about_us_app.php", req -> page("about", catalogSummary()));
        Api.route(Hosts.WWW, "contact_us_app.php", req -> {
            String email = Catalog.str(Catalog.object("pages").getAsJsonObject("contact"), "email");
            return page("contact", "<p><a href=\"mailto:" + email + "\">" + email + "</a></p>");
        });
    }

    /** The page's title and paragraphs, then extra HTML. */
    static Reply page(String name, String extra) {
        JsonObject page = Catalog.object("pages").getAsJsonObject(name);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(Catalog.str(page, "title"))).append("</title></head><body><h1>")
                .append(escape(Catalog.str(page, "title"))).append("</h1>");
        for (JsonElement paragraph : page.getAsJsonArray("text")) {
            html.append("<p>").append(escape(paragraph.getAsString())).append("</p>");
        }
        html.append(extra).append("</body></html>");
        return html(html.toString());
    }

    /** "<n> songs, <n> albums and <n> talk programmes in <languages>." */
    private static String catalogSummary() {
        List<String> languages = new ArrayList<>();
        for (JsonObject language : Catalog.rows("languages")) languages.add(Catalog.str(language, "name"));
        return "<p>" + Catalog.rows("songs").size() + " songs, " + Catalog.rows("albums").size() + " albums and "
                + Catalog.rows("programs").size() + " talk programmes in " + escape(String.join(", ", languages)) + ".</p>";
    }

    static Reply html(String html) {
        return Reply.bytes("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
