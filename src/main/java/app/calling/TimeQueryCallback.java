/*
 * Turns queryServer's outcome into a main-thread call on the TimeListener, formatting a successful
 * time in the requested zone.
 */
package app.calling;

import android.os.Handler;
import android.os.Looper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class TimeQueryCallback implements SntpClient.ResponseCallback {
    final SntpClient client;
    final SntpClient.TimeListener listener;
    final TimeZone zone;

    @Override
    public void onResponse(boolean flag) {
        if (flag) {
            long time = this.client.getNtpTimeMillis();
            // A zero time means no successful result was stored, so the listener gets all nulls,
            // as on failure.
            if (time == 0) {
                new Handler(Looper.getMainLooper()).post((Runnable) () -> listener.onResult(null, null, null));
                return;
            }
            SimpleDateFormat dateFormat = SntpClient.ISO_DATE_FORMAT;
            dateFormat.setTimeZone(zone);
            // Formatting and then parsing drops milliseconds: 12:00:00.750 becomes 12:00:00 in
            // both the string and the Date.
            String ds = dateFormat.format(time);
            try {
                Date date = dateFormat.parse(ds);
                new Handler(Looper.getMainLooper()).post((Runnable) () -> listener.onResult(ds, date, null));
            } catch (ParseException e2) {
                new Handler(Looper.getMainLooper()).post((Runnable) () -> listener.onResult(null, null, e2));
            }
        } else {
            // Failure reports all nulls here; the exception itself goes through ExceptionNotifier.
            new Handler(Looper.getMainLooper()).post((Runnable) () -> listener.onResult(null, null, null));
        }
    }

    TimeQueryCallback(SntpClient client, SntpClient.TimeListener listener, TimeZone zone) {
        this.client = client;
        this.listener = listener;
        this.zone = zone;
    }
}
