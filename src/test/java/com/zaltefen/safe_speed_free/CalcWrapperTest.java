/*
 * Calls CalcWrapper's static conversions and braking formulas with fixed inputs, using unit
 * argument 0 for metric and 1 for imperial, and compares the results with hand-worked values.
 */
package com.zaltefen.safe_speed_free;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unit conversions and the native braking formulas (library comp). */
@RunWith(RobolectricTestRunner.class)
public class CalcWrapperTest {

    @Test
    public void conversionsTruncateToTheDisplayUnit() {
        assertEquals(36, CalcWrapper.mpsToKmhOrMph(10f, 0));
        // 10 m/s is 22.37 mph, and the int result drops the fraction.
        assertEquals(22, CalcWrapper.mpsToKmhOrMph(10f, 1));
        // 100 m is 109.36 yards, so 109; below, 99.9 m truncates to 99.
        assertEquals(109, CalcWrapper.meterToYardOrMeter(100f, 1));
        assertEquals(99, CalcWrapper.meterToYardOrMeter(99.9f, 0));
        assertEquals(62, CalcWrapper.kmToMileOrKm(100f, 1));
        // 100 km/h is 27.78 m/s and 100 mph is 44.70 m/s, both truncated.
        assertEquals(27, CalcWrapper.toMpsFromKmhOrMph(100f, 0));
        assertEquals(44, CalcWrapper.toMpsFromKmhOrMph(100f, 1));
        assertEquals(4.53592f, CalcWrapper.weightToKgOrLb(10f, 1), 1e-5f);
        assertEquals(10f, CalcWrapper.weightToKgOrLb(10f, 0), 0f);
        assertEquals(10f, CalcWrapper.weightGramsToOz(283f, 1), 1e-4f);
    }

    @Test
    public void nativeBrakingDistanceAndTime() {
        // speed * (reaction + activation) + speed^2 / (2 * deceleration)
        assertEquals(41f, CalcWrapper.calcFullBrakeWay(20f, 8f, 0.5f, 0.3f), 1e-4f);
        // The case above works out as 20 × (0.5 + 0.3) + 400/16 = 16 + 25 = 41; here, with no
        // delays, only 900/10 = 90 remains.
        assertEquals(90f, CalcWrapper.calcFullBrakeWay(30f, 5f, 0f, 0f), 1e-4f);
        // A huge deceleration makes the braking term vanish, leaving 10 × (0.6 + 0.4) = 10.
        assertEquals(10f, CalcWrapper.calcFullBrakeWay(10f, 1e9f, 0.6f, 0.4f), 1e-4f);
        // Braking time is speed over deceleration: 20/8 = 2.5 s.
        assertEquals(2.5f, CalcWrapper.calcBT(20f, 8f), 0f);
    }
}
