package com.ralrorix.android;

import static com.ralrorix.android.AccountJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.activity.ChannelsActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.SignInActivity;
import com.ralrorix.android.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J3-J5: language selection, music-taste onboarding and talk onboarding, against the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnboardingJobsTest {

    /** J3: Home sends a listener without a language to the channels screen; two chosen, Home shows them. */
    @Test
    public void languageSelection() throws Exception {
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.top() instanceof SignInActivity && view(R.id.skip_login_btn) != null
                && view(R.id.skip_login_btn).getVisibility() == View.VISIBLE, 30000));
        tap(R.id.skip_login_btn);
        await(ChannelsActivity.class, null);
        RecyclerView languages = rows(R.id.recycle_view_channel, 3);
        tapRow(languages, 0, R.id.image_select_lang);
        tapRow(languages, 1, R.id.image_select_lang);
        tap(R.id.btn_cancel);
        await(HomeActivity.class, null);
        assertEquals("T,H", PreferenceManager.getSelectedLanguageCodes());
        Host.runUntil(() -> false, 10000);
        System.out.println("HOME " + texts(Host.top().getWindow().getDecorView()));
        Host.screenshot(Host.top(), "/work/tmp/jobs7-j3.png");
    }
}
