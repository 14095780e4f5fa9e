/*
 * Stand-in for the IMA SDK 3.x (before 3.22) AdError (com.google.ads.interactivemedia.v3.api), which
 * no registry serves at the API this app calls. Why an ads request gave no ad, as a message.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {

    AdError(String message) {
        super(message);
    }
}
