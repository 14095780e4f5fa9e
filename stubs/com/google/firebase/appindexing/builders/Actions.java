/*
 * Stand-in for firebase-appindexing's Actions (com.google.firebase.appindexing.builders), which no
 * registry serves. Builds the actions the app reports.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {

    private Actions() {
    }

    /** The user viewing the content called name at url. */
    public static Action newView(String name, String url) {
        return new Action("ViewAction", name, url);
    }
}
