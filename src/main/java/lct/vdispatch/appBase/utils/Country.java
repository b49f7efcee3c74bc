package lct.vdispatch.appBase.utils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lct.vdispatch.appBase.R;

/**
 * A phone region: ISO code ("US"), dial code ("+1") and display name. Serializable, as it is
 * passed in an Intent extra.
 */
public class Country implements Serializable {
    private String code;
    private String dialCode;
    private String name;

    /**
     * Every region libphonenumber supports, sorted by name, so dial codes match
     * Utils.isValidPhoneNumber.
     */
    public static List<Country> getAll() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> list = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            Country country = new Country();
            country.code = region;
            country.dialCode = "+" + util.getCountryCodeForRegion(region);
            country.name = new Locale("", region).getDisplayCountry();
            list.add(country);
        }
        Collections.sort(list, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return list;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public String getName() {
        return name;
    }

    /**
     * No flag art exists: every country shows the same placeholder flag.
     */
    public int getDrawableId() {
        return R.drawable.flag;
    }
}
