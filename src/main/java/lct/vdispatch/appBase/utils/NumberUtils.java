/*
 * Scales by 10^precision, rounds to the nearest long and scales back, so round(3.14159, 2) gives
 * 3.14.
 */
package lct.vdispatch.appBase.utils;

public class NumberUtils {
    public static double round(double value, int precision) {
        double scale = Math.pow(10, precision);
        return Math.round(value * scale) / scale;
    }
}
