/*
 * Starts the stand-in for the app's backend (stubs/server) for the tests: surefire runs this
 * listener in its own JVM and class loader, outside Robolectric's sandboxes, before the first test;
 * the app under test reaches the server over HTTPS only (see BackendServer for the JVM options).
 */
package server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        BackendServer.start();
    }
}
