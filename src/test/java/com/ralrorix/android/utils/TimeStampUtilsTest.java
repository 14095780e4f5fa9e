/*
 * Checks the elapsed-time text that TimeStampUtils gives for moments before now: within the day,
 * about a day, weeks and a month, plus the minutes form of the two-argument call.
 */
package com.ralrorix.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The elapsed-time text that inbox rows and comments show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimeStampUtilsTest {

    @Test
    public void elapsedTimeStepsThroughDaysWeeksAndMonths() {
        // The one-argument call takes epoch seconds, so now is the current milliseconds divided by
        // 1000. The final two-argument call is given milliseconds, (now - 300) * 1000, with true.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("Today", TimeStampUtils.printTimeDifferenceFromSeconds(now - 3600));
        assertEquals("1 day ago", TimeStampUtils.printTimeDifferenceFromSeconds(now - 90000));
        // 90000 seconds, which is 25 hours, reads as 1 day. 15 days reads as 2 weeks, and 30 days
        // as 1 month.
        assertEquals("2 weeks ago", TimeStampUtils.printTimeDifferenceFromSeconds(now - 15 * 86400));
        assertEquals("1 month ago", TimeStampUtils.printTimeDifferenceFromSeconds(now - 30 * 86400));
        assertEquals("5 minutes ago", TimeStampUtils.printTimeDifferenceFromSeconds((now - 300) * 1000, true));
    }
}
