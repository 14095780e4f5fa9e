/*
 * Stand-in for firebase-auth's FirebaseUser (com.google.firebase.auth), which no registry serves.
 * A signed-in user, known by the uid of the custom token it signed in with.
 */
package com.google.firebase.auth;

public final class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
