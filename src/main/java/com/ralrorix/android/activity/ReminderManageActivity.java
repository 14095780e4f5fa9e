/*
 * Shows three reminder rows, each a switch and a time label, and writes every change straight to
 * PreferenceManager. onCreate calls initObjects to find the six views, then prepareObjects to fill
 * them and attach their listeners. This order matters because prepareObjects dereferences every
 * field. A switch toggle stores its new state at once. Tapping a time label opens a picker on the
 * stored time, and a confirmed pick writes that reminder's hour and minute and then redraws all
 * three labels. The activity itself only reads and writes these preferences.
 */
package com.ralrorix.android.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ralrorix.android.R;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.Calendar;

/**
 * The sleep, work and wake-up music reminders of the settings screen: each can be switched on or
 * off and given a time of day. Everything is kept in PreferenceManager (sleep on at 22:00 by
 * default, work at 8:00 and wake-up at 10:00 off).
 */
public class ReminderManageActivity extends BaseActivity {

    private static final String TAG = ReminderManageActivity.class.getSimpleName();
    /**
     * Tells pickTime's callback which reminder's pair of hour and minute preferences to write.
     */
    private static final int SLEEP = 0, WORK = 1, WAKEUP = 2;

    /**
     * Each switch pairs with the time label of the same reminder; both sets are assigned in
     * initObjects.
     */
    private SwitchCompat switchSleepReminder, switchWorkReminder, switchWakeupReminder;
    private TextView tvSleepReminderTime, tvWorkReminderTime, tvWakeupReminderTime;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_reminder_manage;
    }

    @Override
    protected int getNavigationMenuItemId() {
        // 0 stands for no navigation menu item.
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        // Needs initObjects first, since it uses all six view fields.
        prepareObjects();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    void initObjects() {
        switchSleepReminder = findViewById(R.id.switch_sleep_reminder);
        switchWorkReminder = findViewById(R.id.switch_work_reminder);
        switchWakeupReminder = findViewById(R.id.switch_wakeup_reminder);
        tvSleepReminderTime = findViewById(R.id.tv_sleep_reminder_time);
        tvWorkReminderTime = findViewById(R.id.tv_work_reminder_time);
        tvWakeupReminderTime = findViewById(R.id.tv_wakeup_reminder_time);
    }

    void prepareObjects() {
        setToolbarWithTitle(R.string.reminders, R.drawable.ic_close_small, false);
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());

        // States are set before the listeners are attached, so loading the stored values does not
        // write them back.
        switchSleepReminder.setChecked(PreferenceManager.isSleepReminderEnabled());
        switchWorkReminder.setChecked(PreferenceManager.isWorkReminderEnabled());
        switchWakeupReminder.setChecked(PreferenceManager.isWakeupReminderEnabled());
        showTimes();

        // Each toggle saves immediately; there is no separate save step, and leaving the screen
        // keeps every change.
        switchSleepReminder.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.setSleepReminderEnabled(isChecked));
        switchWorkReminder.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.setWorkReminderEnabled(isChecked));
        switchWakeupReminder.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.setWakeupReminderEnabled(isChecked));

        // The stored values are read when the label is tapped, so the picker opens on the latest
        // saved time, for example 22 and 0 for the default sleep reminder.
        tvSleepReminderTime.setOnClickListener(v -> pickTime(SLEEP, PreferenceManager.getSleepReminderHour(), PreferenceManager.getSleepReminderMin()));
        tvWorkReminderTime.setOnClickListener(v -> pickTime(WORK, PreferenceManager.getWorkReminderHour(), PreferenceManager.getWorkReminderMin()));
        tvWakeupReminderTime.setOnClickListener(v -> pickTime(WAKEUP, PreferenceManager.getWakeupReminderHour(), PreferenceManager.getWakeupReminderMin()));
    }

    private void showTimes() {
        // Redraws all three labels from preferences, so the screen always shows what is stored.
        tvSleepReminderTime.setText(formatTime(PreferenceManager.getSleepReminderHour(), PreferenceManager.getSleepReminderMin()));
        tvWorkReminderTime.setText(formatTime(PreferenceManager.getWorkReminderHour(), PreferenceManager.getWorkReminderMin()));
        tvWakeupReminderTime.setText(formatTime(PreferenceManager.getWakeupReminderHour(), PreferenceManager.getWakeupReminderMin()));
    }

    /**
     * For example hour 22 and minute 0 show as "10:00 PM".
     */
    private CharSequence formatTime(int hour, int minute) {
        // Only the hour and minute are set on today's calendar; the other fields do not appear in
        // the pattern.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // The pattern is always 12-hour with AM/PM, whatever the device setting; for example, hour
        // 8 and minute 5 give "8:05 AM".
        return DateFormat.format("h:mm aa", calendar);
    }

    /**
     * Opens a time picker on the reminder's current time and stores the time picked.
     */
    private void pickTime(int reminder, int hour, int minute) {
        // The listener runs only when the user confirms a time; cancelling the dialog leaves the
        // preferences unchanged.
        new TimePickerDialog(mContext, (view, hourOfDay, pickedMinute) -> {
            // A reminder value other than SLEEP, WORK or WAKEUP matches no case, so nothing is
            // stored, but the labels are still redrawn.
            switch (reminder) {
                case SLEEP:
                    PreferenceManager.setSleepReminderHour(hourOfDay);
                    PreferenceManager.setSleepReminderMin(pickedMinute);
                    break;
                case WORK:
                    PreferenceManager.setWorkReminderHour(hourOfDay);
                    PreferenceManager.setWorkReminderMin(pickedMinute);
                    break;
                case WAKEUP:
                    PreferenceManager.setWakeupReminderHour(hourOfDay);
                    PreferenceManager.setWakeupReminderMin(pickedMinute);
                    break;
            }
            // Refreshes all three labels, though only the picked reminder changed.
            showTimes();
        }, hour, minute, DateFormat.is24HourFormat(mContext)).show();
    }
}
