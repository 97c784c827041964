/*
 * Returns the array from b2.b_2.c(i) after calling b2.b_2.e(true). Any Exception from either call
 * is logged under the tag "o" and produces an empty array instead.
 */
package com.huawei.hms.support.api.safetydetect.default_;

import android.util.Log;

public class o_2 {
    private static final String a;

    static {
        a = "o";
    }

    public static byte[] a(int i) {
        try {
            b2.b_2.e(true);
            return b2.b_2.c(i);
        } catch (Exception e) {
            Log.e(a, "generateSecureRandom: exception : " + e.getMessage());
            return new byte[0];
        }
    }
}
