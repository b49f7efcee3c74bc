package lct.vdispatch.appBase.utils;

import android.location.Address;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AddressUtil {
    /**
     * One line: the address lines joined with ", ", or, without lines, the feature name, street,
     * locality, admin area and country that are known.
     */
    public static String createFormattedAddressFromAddress(Address a) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            add(parts, a.getAddressLine(i));
        }
        if (parts.isEmpty()) {
            add(parts, a.getFeatureName());
            add(parts, a.getThoroughfare());
            add(parts, a.getLocality());
            add(parts, a.getAdminArea());
            add(parts, a.getCountryName());
        }
        return TextUtils.join(", ", parts);
    }

    private static void add(List<String> parts, String part) {
        if (!TextUtils.isEmpty(part) && !parts.contains(part)) {
            parts.add(part);
        }
    }
}
