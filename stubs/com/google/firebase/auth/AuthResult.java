/*
 * Stand-in for firebase-auth's AuthResult (com.google.firebase.auth), which no registry serves.
 * The result of a successful sign-in: the signed-in user.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
