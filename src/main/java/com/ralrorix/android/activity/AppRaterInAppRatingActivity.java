/*
 * Runs the Play in-app review flow over the layout_no_network screen. requestReviewFlow fetches a
 * ReviewInfo, which is then passed to launchReviewFlow. A toast reports "Done" when the flow
 * completes or "Failed" when the review info could not be obtained.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.ralrorix.android.R;
import com.ralrorix.android.utils.ToastHelper;

public class AppRaterInAppRatingActivity extends AppCompatActivity {
    Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_no_network);


        ReviewManager manager = ReviewManagerFactory.create(mContext);

        Task<ReviewInfo> request = manager.requestReviewFlow();

        // launchReviewFlow is called only from this callback, because it needs the ReviewInfo that
        // this request returns.
        request.addOnCompleteListener(task -> {

            if (task.isSuccessful()) {

                ReviewInfo reviewInfo = task.getResult();

                Task<Void> flow = manager.launchReviewFlow(AppRaterInAppRatingActivity.this, reviewInfo);

                // The completion listener toasts the same text whatever the flow's outcome.
                flow.addOnCompleteListener(flowTask -> ToastHelper.showShort(mContext,"Done"));

            } else {

                ToastHelper.showShort(mContext,"Failed");

            }

        });


    }
}
