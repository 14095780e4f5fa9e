/*
 * Bottom sheet that lets the user pick a sleep timer of 15, 30, 45, 60, 90 or 120 minutes,
 * highlights the chosen one and schedules a broadcast for that time through AlarmManager.
 * timerDuration starts from the value saved in PreferenceManager and is written back on every
 * choice, with 0 standing for no timer. Each button calls setTimer, which toggles the duration,
 * saves it and redraws the buttons with updateViews. It then sets or cancels the alarm and shows a
 * toast with the stop time in 12-hour form.
 */
package com.ralrorix.android.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralrorix.android.R;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SleepTimerFragment extends BottomSheetDialogFragment {
    private static final String TAG = SleepTimerFragment.class.getSimpleName();

    private TextView timer15, timer30, timer45, timer60, timer90, timer120;
    /**
     * Read once when the fragment object is created; only the six listed values highlight a
     * button, and 0 highlights none.
     */
    int timerDuration = PreferenceManager.getSleepTimerDuration();
    View mRootView;

    /**
     * Logs a feature-use event on every call, before the fragment exists; the arguments Bundle is
     * left empty.
     */
    public static SleepTimerFragment newInstance() {
        EventHelper.eventFeatureUsed("Sleep timer");

        SleepTimerFragment fragment = new SleepTimerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SleepTimerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.bottom_sheet_sleep_timer, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before prepareObjects, because updateViews dereferences all six TextViews.
        initObjects(view);
        prepareObjects();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    void initObjects(View view) {
        timer15 = view.findViewById(R.id.timer_15);
        timer30 = view.findViewById(R.id.timer_30);
        timer45 = view.findViewById(R.id.timer_45);
        timer60 = view.findViewById(R.id.timer_60);
        timer90 = view.findViewById(R.id.timer_90);
        timer120 = view.findViewById(R.id.timer_120);
    }

    void prepareObjects() {
        // Draws the saved selection before the listeners go on, so the sheet opens showing the
        // current timer.
        updateViews();

        timer15.setOnClickListener(v -> setTimer(15));
        timer30.setOnClickListener(v -> setTimer(30));
        timer45.setOnClickListener(v -> setTimer(45));
        timer60.setOnClickListener(v -> setTimer(60));
        timer90.setOnClickListener(v -> setTimer(90));
        timer120.setOnClickListener(v -> setTimer(120));
    }

    /**
     * Resets all six buttons to the outlined look with button_bg text, then fills the one whose
     * minutes equal timerDuration. For 0 or any unlisted value none is filled.
     */
    private void updateViews() {
        timer15.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_stroke));
        timer30.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_stroke));
        timer45.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_stroke));
        timer60.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_stroke));
        timer90.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_stroke));
        timer120.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_stroke));

        timer15.setTextColor(getResources().getColor(R.color.button_bg));
        timer30.setTextColor(getResources().getColor(R.color.button_bg));
        timer45.setTextColor(getResources().getColor(R.color.button_bg));
        timer60.setTextColor(getResources().getColor(R.color.button_bg));
        timer90.setTextColor(getResources().getColor(R.color.button_bg));
        timer120.setTextColor(getResources().getColor(R.color.button_bg));

        switch (timerDuration) {
            case 15:
                timer15.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_fill));
                timer15.setTextColor(getResources().getColor(R.color.white));
                break;

            case 30:
                timer30.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_fill));
                timer30.setTextColor(getResources().getColor(R.color.white));
                break;

            case 45:
                timer45.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_fill));
                timer45.setTextColor(getResources().getColor(R.color.white));
                break;

            case 60:
                timer60.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_fill));
                timer60.setTextColor(getResources().getColor(R.color.white));
                break;

            case 90:
                timer90.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_fill));
                timer90.setTextColor(getResources().getColor(R.color.white));
                break;

            case 120:
                timer120.setBackground(getResources().getDrawable(R.drawable.shape_card_btn_bg_fill));
                timer120.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }


    /**
     * Set Timer with duration in minutes
     *
     * @param durationMinutes Duration for timer in minutes
     */
    private void setTimer(int durationMinutes) {
        // Setting and cancelling build the same action and request code, so this PendingIntent
        // matches the one scheduled earlier, even from a newly opened sheet, and cancel or a new
        // set replaces it.
        Intent intent = new Intent("com.ralrorix.android.sleeptimer");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getInstance(), 200495, intent, 0);

        // Tapping the active duration turns the timer off. With 30 saved, tapping 30 gives 0 and
        // cancels, while tapping 45 replaces it with 45 and reschedules.
        if (timerDuration == durationMinutes) {
            timerDuration = 0;
        } else {
            timerDuration = durationMinutes;
        }
        // Saved and redrawn before the AlarmManager lookup, so both happen even if the service
        // comes back null.
        PreferenceManager.setSleepTimerDuration(timerDuration);
        updateViews();

        AlarmManager alarmManager = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            if (timerDuration == 0) {
                alarmManager.cancel(pendingIntent);
                ToastHelper.showLong(App.getInstance(), "Sleep Timer canceled!");
            } else {
                // The stop time is the wall clock now plus durationMinutes, and RTC_WAKEUP wakes
                // the device for it; at 22:50 with 30 the alarm is for 23:20.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, durationMinutes);
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

                // Minutes are not zero-padded here, e.g. "15:5" for 15:05. The lenient "H:mm"
                // parse still reads this as 15:05, and "h:mm a" then shows "3:05 PM". h counts
                // hours 1–12, so 12:30 is shown as "12:30 PM".
                String _24HourTime = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
                SimpleDateFormat _24HourSDF = new SimpleDateFormat("H:mm", Locale.getDefault());
                // Both formats use the device locale, so the AM/PM marker follows it.
                SimpleDateFormat _12HourSDF = new SimpleDateFormat("h:mm a", Locale.getDefault());
                try {
                    // The parsed Date carries only the hour and minute, which is all the 12-hour
                    // format needs.
                    Date _24HourDt = _24HourSDF.parse(_24HourTime);
                    String _12HourTime = _12HourSDF.format(_24HourDt);
                    ToastHelper.showLong(App.getInstance(), String.format("Your music will stop at %s", _12HourTime));


                } catch (ParseException e) {
                    // On a parse failure the alarm stays set, but no toast is shown.
                    e.printStackTrace();
                }
            }
        }
    }
}
