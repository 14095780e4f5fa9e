/*
 * Shows the name of the screen's density bucket, worked out from the display metrics' density
 * scale.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrorix.android.R;

public class DensityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_density);

        TextView textView = findViewById(R.id.textView);
        textView.setText(getDensityName(DensityActivity.this));
    }

    /**
     * Thresholds are checked from highest down and the first match wins: a scale of 2.625 gives
     * xhdpi, and 0.75 gives ldpi.
     */
    private static String getDensityName(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }
}
