/*
 * Offers two choices after a crash: continue restarts the app at SplashActivity marked
 * CRASH_RESUME, while report opens the Instabug reporter, attaches the log file and restarts the
 * next time this screen resumes.
 */
package com.ralrorix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.instabug.bug.BugReporting;
import com.ralrorix.android.R;
import com.ralrorix.android.utils.Logger;

public class CrashReportActivity extends Activity implements View.OnClickListener {

    private boolean restartOnResume = false;

    public void restartApp() {
        Intent intent = new Intent(this, SplashActivity.class);
        // With CLEAR_TOP, an existing splash instance has the activities above it removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from", "CRASH_RESUME");
        finish();
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (restartOnResume) {
            restartApp();
            restartOnResume = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_report);

        findViewById(R.id.btn_report).setOnClickListener(this);
        findViewById(R.id.btn_continue).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_report:
                // The restart waits for onResume so the reporter can show first; onResume clears
                // the flag, so the restart fires once.
                restartOnResume = true;

                BugReporting.show(0);
                Logger.attachLogFile();

                break;
            case R.id.btn_continue:
                restartApp();
                break;
        }
    }
}
