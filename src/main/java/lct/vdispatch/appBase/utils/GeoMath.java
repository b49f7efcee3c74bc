/*
 * Computes the haversine great-circle distance in miles using a 3958.8-mile earth radius.
 */
package lct.vdispatch.appBase.utils;

public class GeoMath {
    private static final double EARTH_RADIUS_MILES = 3958.8;

    /**
     * Great-circle (haversine) distance between two points in degrees, in statute miles.
     */
    public static double distanceInMiles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Math.min keeps rounding from pushing sqrt(a) past 1, where asin would return NaN.
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
