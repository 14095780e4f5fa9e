package com.ralrorix.android.interfaces;

import android.content.DialogInterface;

/**
 * The button pressed in a dialog shown by AlertHelper: which is 1 for positive, -1 for negative and
 * 0 for neutral, reported with the request code the dialog was shown with.
 */
public interface AlertDialogListener {

    void onAlertDialogInteraction(int requestCode, int which, DialogInterface dialog);
}
