/*
 * Sets cbRegular checked and the other two unchecked, saves download quality 1 and refreshes
 * btnContinue through MyMethod, the same steps as OpenDownloadQualityListener12.
 */
package com.ralrorix.android.utils

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

internal class OpenDownloadQualityListener5(
    private val cbRegular: CheckBox,
    private val cbMedium: CheckBox,
    private val cbHigh: CheckBox,
    private val mContext: Context,
    private val btnContinue: TextView
) : View.OnClickListener {
    override fun onClick(view: View) {
        cbRegular.isChecked = true
        cbMedium.isChecked = false
        cbHigh.isChecked = false
        // The value is stored after the boxes change, so the preference and the visible selection
        // agree once onClick returns.
        PreferenceManager.setDownloadQuality(1)
        MyMethod.updateContinueButton(mContext, btnContinue)
    }
}
