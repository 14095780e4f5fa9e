/*
 * Stand-in for org.apache.http.client.HttpClient of the platform's org.apache.http.legacy library,
 * which Robolectric's android-all lacks. Volley's newRequestQueue names it only in its branch for
 * API < 9, which never runs; the JVM's verifier loads the type while checking that method (ART's
 * does not), so the type has to exist. Nothing calls it.
 */
package org.apache.http.client;

public interface HttpClient {
}
