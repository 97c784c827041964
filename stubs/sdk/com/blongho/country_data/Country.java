// Stand-in for worldCountryData (not served): one country of the shipped countries.csv.
package com.blongho.country_data;

public class Country {
    private final String alpha2;
    private final String alpha3;
    private final String name;
    private final int flagResource;

    Country(String alpha2, String alpha3, String name, int flagResource) {
        this.alpha2 = alpha2;
        this.alpha3 = alpha3;
        this.name = name;
        this.flagResource = flagResource;
    }

    public String getAlpha2() {
        return alpha2;
    }

    public String getAlpha3() {
        return alpha3;
    }

    public String getName() {
        return name;
    }

    public int getFlagResource() {
        return flagResource;
    }
}
