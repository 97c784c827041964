// Stand-in for worldCountryData (not served): countries from the shipped countries.csv (alpha-2,alpha-3,name); every flag is one placeholder drawable.
package com.blongho.country_data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class World {
    static final int PLACEHOLDER_FLAG = android.R.drawable.ic_dialog_map;
    private static final Map<String, Country> COUNTRIES = new HashMap<>();

    private World() {
    }

    public static synchronized void init(Context context) {
        if (!COUNTRIES.isEmpty()) {
            return;
        }
        try (InputStream in = World.class.getResourceAsStream("countries.csv")) {
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",", 3);
                if (parts.length == 3) {
                    Country country = new Country(parts[0], parts[1], parts[2], PLACEHOLDER_FLAG);
                    COUNTRIES.put(parts[0].toLowerCase(Locale.ROOT), country);
                    COUNTRIES.put(parts[1].toLowerCase(Locale.ROOT), country);
                }
            }
        } catch (IOException e) {
            COUNTRIES.clear();
        }
    }

    public static synchronized Country getCountryFrom(String code) {
        if (code == null) {
            return null;
        }
        init(null);
        return COUNTRIES.get(code.trim().toLowerCase(Locale.ROOT));
    }

    public static int getFlagOf(String code) {
        Country country = getCountryFrom(code);
        return country == null ? PLACEHOLDER_FLAG : country.getFlagResource();
    }
}
