package com.zaltefen.safe_speed_free;

public class CalcWrapper {
    static {
        // The native methods below need the "comp" library, which this static block loads when the
        // class first loads.
        System.loadLibrary("comp");
    }

    public static float weightToKgOrLb(float value, int units) {
        // For units == 0 the value is returned unchanged. Otherwise it is multiplied by 0.453592,
        // so 10 gives 4.53592.
        return units == 0 ? value : 0.453592f * value;
    }

    public static float weightGramsToOz(float grams, int units) {
        return units == 0 ? grams : grams / 28.3f;
    }

    /**
     * The result is cut toward zero, not rounded. For example, 10 m/s gives 36 when units == 0,
     * otherwise 22.
     */
    public static int mpsToKmhOrMph(float val, int units) {
        if (units == 0) {
            return (int) (val * 3.6d);
        }
        return (int) (val * 2.236936292d);
    }

    public static int meterToYardOrMeter(float val, int units) {
        if (units == 0) {
            return (int) val;
        }
        return (int) (val / 0.9144d);
    }

    public static int kmToMileOrKm(float val, int units) {
        if (units == 0) {
            return (int) val;
        }
        return (int) (val * 0.6213711922d);
    }

    public static int toMpsFromKmhOrMph(float val, int units) {
        if (units == 0) {
            return (int) (val / 3.6d);
        }
        return (int) (val * 0.44704d);
    }

    public static native float calcFullBrakeWay(float speed, float deceleration, float reactionTime, float activationTime);

    public static native float calcBT(float speed, float deceleration);
}
