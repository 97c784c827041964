/*
 * Converts between Date objects, formatted strings and microsecond timestamps kept as strings or
 * longs. Parsing and formatting use SimpleDateFormat with Locale.ENGLISH, so month and day names
 * don't depend on the device language, and each call builds its own formatter. Microseconds are
 * derived as milliseconds times 1000, and the relative-time helpers divide by 1000 to go back.
 * parseTimestampMicros uses java.time on API 26 and later and falls back to createIsoFormat below
 * that.
 */
package com.ixnenex.utils;

import android.os.Build;
import android.text.format.DateUtils;

import com.ixnenex.core.Core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.error.DebugLog;
import app.json.JsonUtils;

public class DateHelper {
    /**
     * Keeps the calendar day of date in the default time zone and replaces hour, minute and
     * second. Calendar.set leaves the milliseconds field as it was, so the result keeps date's
     * millisecond part. Cloning keeps the runtime type of the input.
     */
    public static Date setTimeOfDay(Date date, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DATE), hour, minute, second);

        Date returnDate = (Date) date.clone();

        returnDate.setTime(calendar.getTimeInMillis());

        return returnDate;
    }
    /**
     * Returns null when the text does not match format.
     */
    public static Date parseDate(String dateToParse, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        Date date = null;

        try {
            date = dateFormat.parse(dateToParse);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return date;
    }

    /**
     * Parses the text as UTC, then switches the same formatter to the device zone before
     * formatting. Example: with "HH:mm", "12:00" on a device at UTC+2 becomes "14:00". Returns
     * null on a parse error.
     */
    public static String convertUtcToLocal(String dateToConvert, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String localDateString = null;
        try {
            Date date = dateFormat.parse(dateToConvert);
            dateFormat.setTimeZone(TimeZone.getDefault());
            localDateString = dateFormat.format(date);
        } catch (ParseException e) {
            DebugLog.logError(e);
        }

        return localDateString;
    }
    /**
     * Returns microseconds since the epoch. On API 26+ the text must be an ISO instant, and a
     * parse failure throws to the caller; below API 26 failures are logged and -1 is returned.
     */
    public static long parseTimestampMicros(String text) {
        long timestampMicros = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter dtf = DateTimeFormatter.ISO_INSTANT;
            TemporalAccessor accessor = dtf.parse(text);
            Instant instant = Instant.from(accessor);

            long millis = instant.toEpochMilli();
            Date date = new Date(millis);

            Logger.debug("aha_msg_date", "received string date=" + text);
            Logger.debug("aha_msg_date", "converted date=" + date.toString());


            timestampMicros = millis * 1000;
        } else {
            SimpleDateFormat dateFormat = createIsoFormat();
            try {
                // Needed because older versions' createIsoFormat matches 'Z' literally, so without
                // this the time would be read in the device zone.
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = dateFormat.parse(text);
                if (date != null) {
                    timestampMicros = date.getTime() * 1000;
                }
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        return timestampMicros;
    }
    /**
     * Numeric input is read as microseconds: it is cut to milliseconds, the NTP offset is added,
     * and the result is scaled back. Example: "1000999" with offset 50 gives 1000 + 50 = 1050 ms
     * and returns "1050000", dropping the sub-millisecond digits. Non-numeric input is returned
     * unchanged.
     */
    public static String normalizeTimestamp(String time){
        if(JsonUtils.isNumeric(time)){
            long millis = Long.parseLong(time);
            long ntpTimeDiff = Core.INSTANCE.getNTPTimeDiff();
            millis = ntpTimeDiff + (millis / 1000);
            Date toDate = new Date(millis);
            millis = toDate.getTime();
            time = String.valueOf(millis * 1000);
        }
        return time;
    }
    public static String getStartOfDayTimestamp() {
        // Uses 00:00:01 today in the device zone, keeping the current millisecond part through
        // setTimeOfDay, and returns it in microseconds.
        Date todayMidnight = setTimeOfDay(new Date(), 0, 0, 1);
        return String.valueOf(todayMidnight.getTime() * 1000);
    }
    public static SimpleDateFormat createIsoFormat() {
        SimpleDateFormat dateFormat;
        // From API 24 the XXX pattern accepts offsets such as +02:00 or Z; earlier versions accept
        // only a literal Z.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        }
        return dateFormat;
    }
    public static String formatDateTime(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return dateFormat.format(date);
    }
    /**
     * Returns "" for null input or an invalid pattern rather than throwing.
     */
    public static String formatDate(Date date, String format){
        if (date == null || format == null){
            return "";
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
            return formatter.format(date);
        } catch (Exception e){
            DebugLog.logError(e);
            return "";
        }
    }
    public static String getCurrentTimestampMicros() {
        return String.valueOf(System.currentTimeMillis() * 1000);
    }
    /**
     * Compact 14-digit form running from year to second with no separators.
     */
    public static Date parseCompactDate(String input){
        String format = "yyyyMMddHHmmss";
        return parseDate(input, format);
    }
    public static String formatCompactDate(Date date){
        String format = "yyyyMMddHHmmss";
        return formatDate(date, format);
    }

    /**
     * lastMessageTime is in microseconds and is divided down to milliseconds; currentTime must
     * already be in milliseconds. The resolution is one second.
     */
    public static String getRelativeTime(long lastMessageTime, long currentTime){
        String timeStr = DateUtils.getRelativeTimeSpanString(lastMessageTime / 1000,
                currentTime, DateUtils.SECOND_IN_MILLIS).toString();
        return timeStr;
    }
    /**
     * Same conversion, but the caller picks the minimum resolution in milliseconds, e.g.
     * DateUtils.MINUTE_IN_MILLIS.
     */
    public static String getRelativeTimeWithUnit(long lastMessageTime, long currentTime, long millis){
        String timeStr = DateUtils.getRelativeTimeSpanString(lastMessageTime / 1000,
                currentTime, millis).toString();
        return timeStr;
    }
}
