/*
 * Shows a feedback dialog as soon as the activity is created. The positive button opens the
 * bug-reporting screen and attaches the log file. The negative button stores a flag so the rating
 * prompt is not shown again. Either button closes the activity.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.instabug.bug.BugReporting;
import com.ralrorix.android.R;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

public class AppRaterFeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ralrorix")
                .setMessage(App.getInstance().getResources().getString(R.string.feedback_message))
                .setCancelable(false)
                .setPositiveButton("Goto Feedback", (dialog, id) -> {
                    dialog.cancel();
                    BugReporting.show(1);
                    Logger.attachLogFile();
                    finish();
                })
                .setNegativeButton("No, Thanks", (dialog, id) -> {
                    PreferenceManager.setRatingDoNotShow(true);
                    dialog.cancel();
                    finish();
                });
        AlertDialog alert = builder.create();
        alert.show();
        // With setCancelable(false) above, the user must pick a button: a touch outside neither
        // dismisses the dialog nor finishes the activity.
        setFinishOnTouchOutside(false);
    }


}
