/*
 * Turns an LCD view's children, in order, into a string, so tests can compare a display with text
 * such as " 72" or "07:05".
 */
package com.zaltefen.safe_speed_free.UI;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Reads what an LCD display shows: digits, ' ' for a blank digit, '-' for the error sign, '.' and ':'. */
public final class Lcd {
    private Lcd() {
    }

    public static String shown(View lcd) {
        StringBuilder text = new StringBuilder();
        ViewGroup group = (ViewGroup) lcd;
        for (int i = 0; i < group.getChildCount(); i++) {
            View digit = group.getChildAt(i);
            // A currentValue of -1 is blank, 0 to 9 is that digit, and any other value is the
            // error sign. Any ImageView child adds '.' whatever it shows, and children of other
            // types add nothing. The view must be a ViewGroup, or the cast throws.
            if (digit instanceof SevenSegmentView) {
                int value = ((SevenSegmentView) digit).currentValue;
                text.append(value == -1 ? ' ' : value >= 0 && value <= 9 ? (char) ('0' + value) : '-');
            } else if (digit instanceof ImageView) {
                text.append('.');
            } else if (digit instanceof TwoDots) {
                text.append(':');
            }
        }
        return text.toString();
    }
}
