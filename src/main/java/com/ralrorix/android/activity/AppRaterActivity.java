/*
 * Asks the user for a star rating in a dialog and routes them by score. A rating above 3 opens the
 * Play Store and sets a preference so the prompt is not shown again. Any lower rating sends a
 * feedback email that includes the typed text and the rating. Cancelling the dialog or submitting
 * it finishes the activity.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrorix.android.R;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;

public class AppRaterActivity extends AppCompatActivity {
    Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = this.getLayoutInflater().inflate(R.layout.activity_app_rater, null);
        builder.setView(view);
        builder.setCancelable(true);
        // Back or an outside tap cancels the dialog. This listener then closes the activity, so it
        // never stays open behind a missing dialog.
        builder.setOnCancelListener(dialogInterface -> finish());
        final AlertDialog dialog = builder.create();


        final RatingBar ratingBar=(RatingBar) view.findViewById(R.id.ratingBar);
        final EditText feedbackText = (EditText) view.findViewById(R.id.etFeedback);
        TextView submitButton = (TextView) view.findViewById(R.id.btnSubmit);

        // The feedback field appears only for ratings of 3 or lower, which are the ratings that
        // send an email. For example, 4 hides it and 3 shows it.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {

            if (bar.getRating()>3){
                feedbackText.setVisibility(View.GONE);
            }else {
                feedbackText.setVisibility(View.VISIBLE);
            }

        });


        submitButton.setOnClickListener(v -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Uses the same threshold as the visibility listener. Only the high-rating path sets
            // the do-not-show flag, so a low rating can lead to the prompt appearing again.
            if (ratingBar.getRating()>3) {
                IntentHelper.openPlayStore(mContext);
                this.finish();
                PreferenceManager.setRatingDoNotShow(true);
            } else {
                Helper.sendFeedbackEmail(mContext,feedbackText.getText().toString(),ratingBar.getRating());
                this.finish();
            }
        });

        dialog.show();

    }
}
