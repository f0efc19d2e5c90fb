/*
 * Switch that tints its thumb and track each time setChecked runs. The checked state uses the
 * colors from setCheckedColors, a green thumb and gray track by default, and the unchecked state
 * uses light and dark gray. The tint is a MULTIPLY color filter on the existing drawables and is
 * applied only on API 16 and above.
 */
package com.zaltefen.safe_speed_free.UI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

@SuppressWarnings("CanBeFinal")
public class SafeSwitch extends Switch {

    private int checkedThumbColor = Color.GREEN;
    private int checkedTrackColor = Color.GRAY;


    public SafeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        applyColorFilters(checked);
    }

    /**
     * New colors take effect only at the next setChecked call.
     */
    public void setCheckedColors(int thumbColor, int trackColor) {
        checkedThumbColor = thumbColor;
        checkedTrackColor = trackColor;
    }

    private void applyColorFilters(boolean checked) {
        // getThumbDrawable and getTrackDrawable exist only from API 16, so older releases keep the
        // untinted look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int thumbColor;
            int trackColor;
            if (checked) {
                thumbColor = checkedThumbColor;
                trackColor = checkedTrackColor;
            } else {
                thumbColor = Color.LTGRAY;
                trackColor = Color.DKGRAY;
            }
            // A NullPointerException raised while filtering is printed and the remaining tint is
            // skipped.
            try {
                if (getThumbDrawable() != null) {
                    // MULTIPLY scales each drawable pixel by the color, so the result depends on
                    // the base drawable's own shading.
                    getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                }
                if (getTrackDrawable() != null) {
                    getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }
}
