package com.ixnenex.utils;

public class TimeUtils extends DateHelper {

    public static String getCurrentTime() {
        return getCurrentTimestampMicros();
    }
}
