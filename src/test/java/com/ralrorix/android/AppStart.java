package com.ralrorix.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does (the manifest's Application, then its launcher activity,
 * then every activity the app starts) against the backend stand-in, prints the activity that shows
 * once none starts or finishes for 10 s, and saves its screen to target/start.png (or
 * -Dstart.png=path). Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity shown = Host.launch();
        for (Activity next; (next = Host.follow(10000)) != null; ) {
            shown = next;
        }
        System.out.println("Showing: " + shown.getClass().getName());
        System.out.println("Screen: " + Host.screenshot(shown, System.getProperty("start.png", "target/start.png")));
    }
}
