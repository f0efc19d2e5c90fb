package com.zaltefen.safe_speed_free.UI;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Mutable holder with red text for both states and no backgrounds by default.
 */
public class ButtonStyle {
	/* Text color for unselected button */
	public int textColor = Color.RED;
	/* Text color for selected button */
	public int selectedTextColor = Color.RED;
	/* Background for unselected button */
	public Drawable background = null;
	/* Background for pressed or selected button */
	public Drawable selectedBackground = null;
	public int arrowResId = 0;

	public ButtonStyle() {
	}

}
