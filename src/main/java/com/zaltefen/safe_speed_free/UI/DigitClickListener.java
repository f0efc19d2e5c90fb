/*
 * Callback for a tap on one LCD digit, numbered from the left starting at 1.
 */
package com.zaltefen.safe_speed_free.UI;

import android.view.View;

public interface DigitClickListener {

	public void onDigitClick(View view, int digit);
}
