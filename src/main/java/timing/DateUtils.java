package timing;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar-day helpers in the device time zone.
 */
public class DateUtils {

    /**
     * Midnight at the start of the given day, to the millisecond.
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
