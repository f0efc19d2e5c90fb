/*
 * Builds the LCD views directly from the application context with no attributes, sets values on
 * them and compares what Lcd.shown reads, with no activity involved.
 */
package com.zaltefen.safe_speed_free.UI;

import static com.zaltefen.safe_speed_free.UI.Lcd.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** How the LCD views split a value into digits, blank leading zeros and show errors. */
@RunWith(RobolectricTestRunner.class)
public class LcdViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void threeAndTwoDigitDisplays() {
        ThreeDigitsLCD three = new ThreeDigitsLCD(context, null);
        // Leading zeros are blank but a lone 0 still shows. Values too wide for three digits
        // (1000) or below zero (-3) show dashes in every digit.
        int[] values = {47, 5, 105, 0, 1000, -3};
        String[] expected = {" 47", "  5", "105", "  0", "---", "---"};
        for (int i = 0; i < values.length; i++) {
            three.setValue(values[i]);
            assertEquals(expected[i], shown(three));
        }
        TwoDigitsLCD two = new TwoDigitsLCD(context, null);
        // The two-digit display keeps its leading zero, so 7 shows "07", and 100 is too wide and
        // shows dashes.
        two.setValue(7);
        assertEquals("07", shown(two));
        two.setValue(100);
        assertEquals("--", shown(two));
    }

    @Test
    public void fourDigitDisplayInWholeAndDecimalMode() {
        FourDigitsLCD four = new FourDigitsLCD(context, null);
        four.setValue(305);
        assertEquals(" 305", shown(four));
        four.setValue(10000);
        assertEquals("----", shown(four));
        // In decimal mode one digit follows the point, so 5.25 rounds to 5.3 and 12.04 to 12.0.
        // 99.5 blanks the digits and leaves only the point rather than showing dashes.
        four.setDecimalMode(true);
        four.setValue(5.25f);
        assertEquals(" 5.3", shown(four));
        four.setValue(12.04f);
        assertEquals("12.0", shown(four));
        four.setValue(99.5f);
        assertEquals("  . ", shown(four));
    }

    @Test
    public void clockIsZeroPaddedAndBlanksBadValues() {
        LCDClock clock = new LCDClock(context, null);
        clock.setTime(7, 5);
        assertEquals("07:05", shown(clock));
        // An hour of -1 or minutes of 100 blank both halves, while the colon still reads as ':'.
        clock.setTime(-1, 100);
        assertEquals("  :  ", shown(clock));

        // the clock lights its colon; another colon stays unlit
        TwoDots colon = new TwoDots(context, null);
        assertArrayEquals(new boolean[]{false, false}, (boolean[]) ReflectionHelpers.getField(colon, "activeSegments"));
    }
}
