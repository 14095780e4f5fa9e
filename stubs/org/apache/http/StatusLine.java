/*
 * Stand-in for org.apache.http.StatusLine of the platform's org.apache.http.legacy library, which
 * Robolectric's android-all lacks. Volley's BaseHttpStack names it only in its deprecated bridge to
 * the old HttpStack interface, which BasicNetwork never calls; the JVM's verifier loads the type
 * while checking that class (ART's does not), so the type has to exist. Nothing calls it.
 */
package org.apache.http;

public interface StatusLine {
}
