/*
 * Holds shared constant values: a map zoom level, two payment method strings, a minute count and a
 * version number.
 */
package lct.vdispatch.appBase.utils;

public class Const {
    public static final float MAP_DEFAULT_ZOOM = 15f;

    public static final String PAYMENT_METHOD_STRIPE = "stripe";
    public static final String PAYMENT_METHOD_CASH = "cash";

    public static final int MIN_MINUTES_BOOK_LATER = 15;

    public static final int APP_VERSION = 1;
}
