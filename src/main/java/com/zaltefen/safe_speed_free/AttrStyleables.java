/*
 * Holds the int arrays that views pass to obtainStyledAttributes, so a TypedArray index maps to
 * the attribute at that array position; SevenSegmentView reads LCD at positions 1 and 2 for its
 * off and on colours.
 */
package com.zaltefen.safe_speed_free;

/**
 * Attribute arrays for obtainStyledAttributes, with the attributes declared in res/values/attrs.xml.
 * Callers read the values by position, and each array lists its attribute ids in ascending order,
 * as obtainStyledAttributes needs.
 */
public final class AttrStyleables {

    /**
     * Readers use fixed positions, so inserting an id shifts every later index and each reader
     * must change with it.
     */
    public static final class styleable {
        /**
         * 0 outline colour, 1 off colour, 2 on colour, 3 max progress, 4 digit margin.
         */
        public static final int[] LCD = {
                R.attr.lcdOutlineColor, R.attr.lcdOffColor, R.attr.lcdOnColor,
                R.attr.lcdMaxProgress, R.attr.lcdDigitMargin
        };
    }

    public static final class LcdStyleable {
        /**
         * 0 font path inside the assets.
         */
        public static final int[] LCDTextView = { R.attr.lcdFontPath };

        /**
         * 0 outline colour, 1 off colour, 2 on colour, 3 max progress, 4 progress.
         */
        public static final int[] LCDProgressBar = {
                R.attr.lcdOutlineColor, R.attr.lcdOffColor, R.attr.lcdOnColor,
                R.attr.lcdMaxProgress, R.attr.lcdProgress
        };
    }
}
