// Stand-in for the HMS Core SDK (not served): the device's country.
package com.huawei.hms.maps.foundation.utils;

import java.util.Locale;

public final class CountryCodeUtil {
    private CountryCodeUtil() {
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
