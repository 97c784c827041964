/*
 * Static helpers that convert between Date, text and calendar fields, and turn time gaps into
 * display strings. Parsers return null on failure, mostly logging through DebugLog. Formatters
 * take a locale from an argument or from App.instance.isRtl(), choosing Arabic when the app is
 * right-to-left and English otherwise. Field getters and the add/with methods go through a
 * default-zone Calendar, and the add/with methods clone their input so the caller's Date is not
 * changed. formatRelativeTime and formatTimeLeft build their text from ThemeHelper string keys,
 * and withTime supplies the midnight dates for the calendar-day count in formatRelativeTime.
 */
package app.json;

import android.os.Build;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.util.CommonUtils;

import com.google.common.base.Preconditions;
import com.ixnenex.octochat.App;
import com.ixnenex.utils.TimeUtils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils2 {
    private static SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

    /**
     * Returns the hour on a 0–23 clock, read through a default-zone Calendar; null gives 0.
     */
    public static int getHourOfDay(Date date) {
        if (date == null) return 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * On API 26+ the text goes through ISO_INSTANT, which reads the trailing Z as UTC; a parse
     * error there is logged and falls through. Below 26, or after such an error, the fixed
     * millisecond pattern is used, where 'Z' is matched only as literal text and the fields are
     * read in the device's default zone.
     */
    public static Date parseIsoInstant(String input) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return Date.from(Instant.from(DateTimeFormatter.ISO_INSTANT.parse(input)));
        } catch (Exception e) {DebugLog.logError(e);}

        return parseWithPattern(input, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public static Long getCurrentMillis(String input) {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Whole-number text parses directly, so "42" gives 42. Decimal text is truncated toward zero,
     * so "42.9" gives 42 and "-3.5" gives -3. Text that JsonUtils accepts as neither gives -1.
     */
    public static long parseToLong(String timeLong) {
        if (JsonUtils.isLong(timeLong)) {
            return Long.parseLong(timeLong);
        } else if (JsonUtils.isDouble(timeLong)) {
            return Double.valueOf(timeLong).longValue();
        }
        return -1;
    }

    public static int getMinute(Date time) {
        if (time == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Returns the zero-based month (0 = January) as Calendar reports it; null gives 0.
     */
    public static int getMonth(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Month names come from the default locale's DateFormatSymbols and are indexed like
     * Calendar.MONTH, so getMonthName(getMonth(d)) names the month of d. An index outside 0–11
     * returns the literal "wrong".
     */
    public static String getMonthName(int month) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (month >= 0 && month <= 11) {
            return months[month];
        } else {
            return "wrong";
        }
    }

    /**
     * Only year, month and day are set, so hour, minute, second and millisecond keep the values
     * from the moment of the call rather than midnight.
     */
    public static Date getYearStart(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return calendar.getTime();
    }

    public static Date getWeekStart(Date currentDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting (value − 1) days lands
        // on the Sunday of the same week: a Wednesday (4) goes back 3 days. The time of day is
        // kept.
        cal.add(Calendar.DAY_OF_WEEK, -(cal.get(Calendar.DAY_OF_WEEK) - 1));

        return cal.getTime();
    }

    public static String formatDayWithOrdinal(Date date) {
        // The ordinal suffix is placed in the pattern as quoted literal text, so day 22 formats as
        // "22nd" followed by the short English month name and the year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d'" + getOrdinalSuffix(date) + "' MMM yyyy", Locale.ENGLISH);
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        return dateFormat.format(date);
    }

    public static String getTimeAgo(Date dateInput, Date now, Locale locale) {
        // Arabic text is chosen only when the locale's language is exactly "ar"; a null locale
        // gives English.
        return formatRelativeTime(dateInput, now, locale != null && "ar".equals(locale.getLanguage()));
    }

    /**
     * Measures the gap two ways: daysDiff counts calendar midnights between the dates, while
     * seconds, minutes, hours and days come from elapsed milliseconds. The calendar count replaces
     * the elapsed one only after more than 23 hours. So 23:00 yesterday seen at 01:00 reads
     * "two_hours_ago", and 30 hours that cross two midnights read "two_days_ago".
     */
    public static String formatRelativeTime(Date dateInput, Date now, boolean isAr) {
        Date onlyDate = withTime(dateInput, 0, 0, 0);
        Date nowOnlyDate = withTime(now, 0, 0, 0);
        // Dividing by 86,400,000 and rounding instead of truncating still counts a 23- or 25-hour
        // daylight-saving day as one day. It also absorbs the leftover milliseconds that withTime
        // keeps.
        long daysDiff = Math.round((nowOnlyDate.getTime() - onlyDate.getTime()) / 8.64E07);
        long diffMilis = now.getTime() - dateInput.getTime();
        long seconds = diffMilis / 1000;
        long minutes = seconds / 60;
        long hours = seconds / 3600;
        long days = seconds / (24 * 3600);

        if (hours > 23 && daysDiff > 0) {
            days = daysDiff;
        }
        SimpleDateFormat dateFormatter;
        Locale locale = Locale.ENGLISH;
        String lang = "en";
        try {
            if (isAr) {
                locale = Locale.forLanguageTag("ar");
                lang = "ar";
            }
            // If building the formatter throws, the formatter stays null and the date branches
            // below fall through.
            dateFormatter = new SimpleDateFormat("dd MMM, yyyy", locale);
        } catch (Exception e) {
            DebugLog.logError(e);
            dateFormatter = null;
        }
        // A future date is shown as an absolute date. Without a formatter, its negative counts
        // fall through every branch below to "just_now".
        if (diffMilis < 0) {
            if (dateFormatter != null) {
                // The comma in "dd MMM, yyyy" is replaced by the language's "coma_sign" string.
                return dateFormatter.format(dateInput).replace(",", ThemeHelper.getStringFormat("coma_sign", lang));
            }
        }
        // Eight or more days give the absolute date, or an empty string when no formatter could be
        // built.
        if (days > 7) {
            if (dateFormatter != null) {
                return dateFormatter.format(dateInput).replace(",", ThemeHelper.getStringFormat("coma_sign", lang));
            }

            return "";
        } else {
            // Counts above 2 fill the $days placeholder with a locale-formatted number; exactly 2
            // and exactly 1 have their own strings.
            if (days > 2) {
                String timeLocalized = CommonUtils.formatLongWithLocale(days, locale);
                return ThemeHelper.getStringFormat("days_ago", lang).replace("$days", timeLocalized);
            } else if (days == 2) {
                return ThemeHelper.getStringFormat("two_days_ago", lang);
            } else if (days == 1) {
                return ThemeHelper.getStringFormat("yesterday", lang);
            } else {
                // Each unit below a day follows the same ladder. Values 1 and 2 have their own
                // keys, 3–10 use the plain plural key, and 11 or more use the "ar_"-prefixed key,
                // with the number formatted by CommonUtils.formatLongWithLocale. Only the largest
                // nonzero unit is reported, so 2 h 40 min gives "two_hours_ago".
                if (hours > 0) {
                    if (hours == 1) {
                        return ThemeHelper.getStringFormat("an_hour_ago", lang);
                    } else if (hours == 2) {
                        return ThemeHelper.getStringFormat("two_hours_ago", lang);
                    } else if (hours <= 10) {
                        String timeLocalized = CommonUtils.formatLongWithLocale(hours, locale);
                        return ThemeHelper.getStringFormat("hours_ago", lang).replace("$hrs", timeLocalized);
                    } else {
                        String timeLocalized = CommonUtils.formatLongWithLocale(hours, locale);
                        return ThemeHelper.getStringFormat("ar_hours_ago", lang).replace("$hrs", timeLocalized);
                    }
                } else if (minutes > 0) {
                    if (minutes == 1) {
                        return ThemeHelper.getStringFormat("one_minute_ago", lang);
                    } else if (minutes == 2) {
                        return ThemeHelper.getStringFormat("two_minutes_ago", lang);
                    } else if (minutes <= 10) {
                        String timeLocalized = CommonUtils.formatLongWithLocale(minutes, locale);
                        return ThemeHelper.getStringFormat("minutes_ago", lang).replace("$minutes", timeLocalized);
                    } else {
                        String timeLocalized = CommonUtils.formatLongWithLocale(minutes, locale);
                        return ThemeHelper.getStringFormat("ar_minutes_ago", lang).replace("$minutes", timeLocalized);
                    }
                } else if (seconds > 0) {
                    if (seconds == 1) {
                        return ThemeHelper.getStringFormat("second_ago", lang);
                    } else if (seconds == 2) {
                        return ThemeHelper.getStringFormat("two_seconds_ago", lang);
                    } else if (seconds <= 10) {
                        String timeLocalized = CommonUtils.formatLongWithLocale(seconds, locale);
                        return ThemeHelper.getStringFormat("seconds_ago", lang).replace("$scnds", timeLocalized);
                    } else {
                        String timeLocalized = CommonUtils.formatLongWithLocale(seconds, locale);
                        return ThemeHelper.getStringFormat("ar_seconds_ago", lang).replace("$scnds", timeLocalized);
                    }
                } else {
                    // Reached for gaps under one second, including zero.
                    return ThemeHelper.getStringFormat("just_now", lang);
                }
            }
        }
    }

    public static int getYear(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Both strings are parsed with "yyyy-MM-dd HH:mm:ss" in the default zone; a parse failure is
     * logged and becomes null.
     */
    public static boolean isMoreThanTwoHoursApart(String dateAsString1, String dateAsString2) {
        Date date1 = parseWithPattern(dateAsString1, "yyyy-MM-dd HH:mm:ss");
        Date date2 = parseWithPattern(dateAsString2, "yyyy-MM-dd HH:mm:ss");
        // True only when date2 is more than 2 hours after date1; order matters, so a negative gap
        // gives false. A null date1 or a null date2 gives false.
        return date1 != null && date2 != null && date2.getTime() - date1.getTime() > 2 * 60 * 60 * 1000;
    }

    /**
     * Compares only the YEAR field in the default zone, so the last second of one year and the
     * first second of the next do not match.
     */
    public static boolean isSameYear(Date date1, Date date2) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date1);
        int year1 = calendar.get(Calendar.YEAR);

        calendar.setTime(date2);
        int year2 = calendar.get(Calendar.YEAR);

        return (year1 == year2);
    }

    public static Date fromMillis(long milis) {
        Date date = new Date();
        date.setTime(milis);
        return date;
    }

    /**
     * Clears minutes, seconds and milliseconds in the default zone; null input returns null.
     */
    public static Date truncateToHour(Date input) {
        if (null == input)
            return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);

        // Cloning keeps the input's runtime class and leaves the caller's Date unchanged; only the
        // clone's time is then replaced.
        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    /**
     * Worked example: 3725 gives hours 1, remainder 125, min 2 and sec 5, so the result is
     * "01:02:05"; 65 gives "01:05" with no hour part. Each number goes through
     * CommonUtils.formatInt, and padding comes from a separately formatted 0 placed in front.
     */
    public static String formatDuration(int durationSeconds) {
        int hours = durationSeconds / 3600;
        int remainder = durationSeconds - hours * 3600;
        int min = remainder / 60;
        remainder = remainder - min * 60;
        int sec = remainder;

        String strDuration;
        if (min <= 9) {
            strDuration = CommonUtils.formatInt(0) + CommonUtils.formatInt(min);
        } else {
            strDuration = "" + CommonUtils.formatInt(min);
        }
        strDuration += ":";
        if (sec <= 9) {
            strDuration += CommonUtils.formatInt(0) + CommonUtils.formatInt(sec);
        } else {
            strDuration += CommonUtils.formatInt(sec);
        }
        if (hours > 0) {
            if (hours <= 9) {
                strDuration = CommonUtils.formatInt(0) + CommonUtils.formatInt(hours) + ":" + strDuration;
            } else {
                strDuration = CommonUtils.formatInt(hours) + ":" + strDuration;
            }
        }

        return strDuration;
    }

    /**
     * Locale order: the explicit argument first, otherwise Arabic when App.instance reports
     * right-to-left, otherwise English. A null date or pattern, or any exception such as an
     * invalid pattern, gives an empty string.
     */
    public static String formatDate(Date time, String pattern, Locale locale) {
        if (time != null && pattern != null) {
            try {
                Locale userLocale = Locale.ENGLISH;
                if (locale != null) {
                    userLocale = locale;
                } else {
                    if (App.instance.isRtl()) {
                        userLocale = Locale.forLanguageTag("ar");
                    }
                }
                SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern, userLocale);
                return dateFormatter.format(time);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        return "";
    }

    /**
     * Output is always in UTC. On API 24+ the XXX zone prints "Z" for UTC. Older versions use Z,
     * which prints "+0000", and parseIsoDate reads both forms back.
     */
    public static String formatIso8601(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat dateFormatter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
        } else {
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        }
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormatter.format(date);
    }

    /**
     * Calendar.add carries overflow across month and year boundaries, so adding 1 day to the last
     * day of a month moves into the next month.
     */
    public static Date addDays(Date input, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        calendar.add(Calendar.DAY_OF_MONTH, days);

        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    /**
     * When the target month is shorter, the day is clamped: the 31st plus one month becomes the
     * last day of a 30-day month.
     */
    public static Date addMonths(Date input, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        calendar.add(Calendar.MONTH, months);

        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    public static Date addSeconds(Date input, int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        calendar.add(Calendar.SECOND, seconds);

        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    /**
     * Adding years to 29 February in a non-leap target year clamps the result to 28 February.
     */
    public static Date addYears(Date input, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        calendar.add(Calendar.YEAR, years);

        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    /**
     * Expects the 14-digit year-to-second form, read in the default zone. Null or empty text
     * returns null without logging; unparseable text is logged.
     */
    public static Date parseCompact(String dateAsString) {
        if (dateAsString == null || dateAsString.isEmpty()) return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        try {
            return dateFormat.parse(dateAsString);
        } catch (ParseException e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * Calendar.set(year, month, day, hour, min, sec) does not touch MILLISECOND, so the result
     * keeps the input's milliseconds. withTime(d, 0, 0, 0) is therefore midnight plus those
     * milliseconds.
     */
    public static Date withTime(Date input, int hour, int min, int sec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, hour, min, sec);

        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    /**
     * The default Calendar is lenient, so an out-of-range day rolls over: 31 in a 30-day month
     * becomes the 1st of the next month, and 0 becomes the last day of the previous month.
     */
    public static Date withDayOfMonth(Date input, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    public static Date addHours(Date input, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        // Adding to HOUR moves the time by whole hours, the same as HOUR_OF_DAY would.
        calendar.add(Calendar.HOUR, hours);

        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    public static Date addMillis(Date input, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        calendar.add(Calendar.MILLISECOND, millis);

        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    public static Date addSecondsToDate(Date input, int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        calendar.add(Calendar.SECOND, seconds);

        Date ret = (Date) input.clone();
        ret.setTime(calendar.getTimeInMillis());
        return ret;
    }

    /**
     * Uses the same right-to-left locale rule as formatDate, with a fixed "dd MMM yyyy" pattern.
     */
    public static String formatShortDate(Date date) {
        Locale userLocale = Locale.ENGLISH;
        if (App.instance.isRtl()) {
            userLocale = Locale.forLanguageTag("ar");
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", userLocale);
        return dateFormatter.format(date);
    }

    /**
     * Uses a 24-hour clock; null gives "".
     */
    public static String formatClockTime(Date date) {
        if (date == null) {
            return "";
        }
        Locale userLocale = Locale.ENGLISH;
        if (App.instance.isRtl()) {
            userLocale = Locale.forLanguageTag("ar");
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm", userLocale);
        return dateFormatter.format(date);
    }

    public static String formatWithPattern(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        Locale userLocale = Locale.ENGLISH;
        if (App.instance.isRtl()) {
            userLocale = Locale.forLanguageTag("ar");
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern, userLocale);
        return dateFormatter.format(date);
    }

    /**
     * Returns null when every attempt fails; on older versions only the second attempt logs its
     * failure.
     */
    public static Date parseIsoDate(String date) {
        Date result;
        // Uses >= 24 like formatIso8601; older versions accept a literal 'Z' read as UTC or a
        // numeric "+0000" style zone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = parseWithPattern(date, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } else {
            result = null;
            if (date != null) {
                // Setting UTC matters because the quoted 'Z' is matched as plain text and carries
                // no offset; without it the fields would be read in the device zone.
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    result = utcFormat.parse(date);
                } catch (ParseException e) {
                    result = null;
                }
            }
            // The fallback reads a numeric offset such as "+0300".
            if (result == null) {
                result = parseWithPattern(date, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            }
        }
        return result;
    }

    /**
     * Non-lenient parsing rejects out-of-range fields such as month 13 or day 32 instead of
     * rolling them over. The result is midnight in the default zone, and any exception is logged
     * and gives null.
     */
    public static Date parseDateOnly(String date) {
        Date result;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        dateFormatter.setLenient(false);
        try {
            result = dateFormatter.parse(date);
        } catch (Exception e) {
            result = null;
            DebugLog.logError(e);
        }
        return result;
    }

    /**
     * The shared parser uses the English locale, the default zone and default leniency. Null text
     * returns null, and a ParseException is logged and returns null.
     */
    public static Date parseWithPattern(String dateAsString, String pattern) {
        if (dateAsString == null) return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        try {
            return dateFormat.parse(dateAsString);
        } catch (ParseException e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * A null or empty pattern falls back to the ISO form with a numeric offset. Any exception
     * thrown while parsing is logged and gives null.
     */
    public static Date parseDateLenient(String dateAsString, String pattern) {
        String dateFormat = pattern == null || pattern.isEmpty() ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : pattern;
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Date result = null;
        try {
            result = dateFormatter.parse(dateAsString);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return result;
    }

    public static int getDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getDayNumber(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Days 11, 12 and 13 take "th" before the last-digit rule, so 11 gives "th", 21 "st", 22 "nd",
     * 23 "rd" and 30 "th". The precondition throws IllegalArgumentException for a day outside
     * 1–31.
     */
    public static String getOrdinalSuffix(Date date1) {
        int date = getDayNumber(date1);
        Preconditions.checkArgument(date >= 1 && date <= 31, "illegal day of month: " + date);
        if (date >= 11 && date <= 13) {
            return "th";
        }
        switch (date % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Negative input gives "00:00:00". Each field is its unit modulo the next larger one, and
     * hours are taken modulo 24. So 3,725,000 ms gives "01:02:05", and 65,000 ms gives "01:05"
     * because the hour part is dropped below one hour.
     */
    public static String formatElapsedClock(long elapsedTimeMilis){
        if(elapsedTimeMilis < 0){
            return "00:00:00";
        }
        long hours = TimeUnit.MILLISECONDS.toHours(elapsedTimeMilis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTimeMilis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTimeMilis) % 60;

        if(hours < 1){
            return String.format("%02d:%02d", minutes, seconds);
        }

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Builds the prefix followed by " N unit" pieces. A null prefix uses the "ends_in" string, and
     * a null fromDate uses the current time. When the expiry is not positive or not after
     * fromDate, only the prefix is returned. For 1 day 3 h 5 min left the result is the prefix
     * plus " 1 day 3 hours 5 minutes"; zero-valued hour or minute parts are skipped.
     */
    public static String formatTimeLeft(Date expiryDate, Date fromDate, String prefix, boolean forceHoursAfterDay) {
        if (expiryDate == null) return "";

        if(null == prefix)
            prefix = ThemeHelper.getString("ends_in");

        if(null == fromDate) {
            fromDate = new Date();
        }

        String result = prefix;
        long timeLeft = expiryDate.getTime();

        long nowTimeMillis = fromDate.getTime();
        if (timeLeft > 0 && timeLeft > nowTimeMillis) {
            long timeLeftSec = (timeLeft - nowTimeMillis) / 1000;
            long timeLeftMins = timeLeftSec / 60;
            long timeLeftHours = timeLeftMins / 60;
            // Days are whole days: 36 hours gives 1 day, 35 gives 1. The remaining hours come
            // from timeLeftHours % 24.
            long timeLeftDays = timeLeftHours / 24;
            // Integer division makes this true from 120 days on; those gaps use
            // TimeUtils.getRelativeTimeWithUnit instead of the day/hour/minute breakdown.
            if (timeLeftDays / 30 >= 4) {
                String relativeTime = TimeUtils.getRelativeTimeWithUnit(expiryDate.getTime() * 1000, fromDate.getTime(), 1L);
                return result.concat(" ").concat(relativeTime);
            } else {
                if (timeLeftDays > 0) {
                    if (timeLeftDays == 1)
                        result = result.concat(" " +
                                CommonUtils.formatInt(1) + " " + ThemeHelper.getString("day"));
                    else
                        result = result.concat(" " + CommonUtils.formatLong(timeLeftDays) + " " + ThemeHelper.getString("days"));

                    // With forceHoursAfterDay set, a gap of a day or more stops after the day
                    // count; gaps under a day still show hours and minutes.
                    if(forceHoursAfterDay){
                        return result;
                    }
                }
                // Hours and minutes are remainders within the day and within the hour, so 27 h 5
                // min left gives 3 and 5.
                long hours = timeLeftHours%24;
                if (hours > 0) {
                    String hrs = ThemeHelper.getString("hours");
                    if (timeLeftHours == 1) {
                        hrs = ThemeHelper.getString("hour");
                    }
                    result = result.concat(" " + CommonUtils.formatLong(hours) + " " + hrs);
                }
                long minutes = timeLeftMins%60;
                if (minutes > 0) {
                    String mins = ThemeHelper.getString("minutes");
                    if (timeLeftMins == 1) {
                        mins = ThemeHelper.getString("minute");
                    }
                    result = result.concat(" " + CommonUtils.formatLong(minutes) + " " + mins);
                }
            }
        }

        return result;
    }

    /**
     * Setting DAY_OF_WEEK picks Saturday in the same calendar week, whose start follows the
     * default locale's first day of the week; the time of day is kept.
     */
    public static Date getSaturdayOfWeek(Date currentDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

        return cal.getTime();
    }

    /**
     * The month is zero-based as in Calendar, and any unlisted key gives the day of month. A null
     * key makes the String switch throw NullPointerException.
     */
    public static int getDateField(Date date, String which) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        switch (which) {
            case "day":
                return calendar.get(Calendar.DAY_OF_MONTH);
            case "month":
                return calendar.get(Calendar.MONTH);
            case "year":
                return calendar.get(Calendar.YEAR);
            default:
                return calendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    public static String nowIso8601() {
        return formatIso8601(new Date());
    }

    public static String formatSlashDate(Date date) {
        return formatDateLocalized(date, "dd/MM/yyyy");
    }

    /**
     * Passing a null locale lets formatDate apply its right-to-left Arabic rule.
     */
    public static String formatDateLocalized(Date date, String pattern) {
        return formatDate(date, pattern, null);
    }

    /**
     * Fixes the locale to English instead of the right-to-left rule, so the output matches the
     * pattern and locale that parseCompact reads.
     */
    public static String formatCompact(Date date) {
        if (date == null) {
            return "";
        }
        return formatDate(date, "yyyyMMddHHmmss", Locale.ENGLISH);
    }

    /**
     * The order of the arguments does not change the result; both must be non-null.
     */
    public static long absoluteDifferenceMillis(Date date1, Date date2) {
        return Math.abs(date2.getTime() - date1.getTime());
    }

    /**
     * Uses parseDateLenient's default ISO pattern with a numeric offset, the form formatIso8601
     * writes below API 24.
     */
    public static Date parseDate(String date) {
        return parseDateLenient(date, null);
    }
}
