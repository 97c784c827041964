/*
 * Gets network time through one SNTP exchange over UDP and reports it as a formatted string and a
 * Date. requestTimeAsync starts a thread that builds a client and calls requestTime, which runs
 * queryServer on the AsyncTask executor. queryServer stores the computed time and tells
 * TimeQueryCallback whether it succeeded. That callback formats the result and posts it to the
 * TimeListener on the main thread. Failures also post the exception through ExceptionNotifier. The
 * stored results are written only by a successful query.
 */
package app.calling;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SntpClient {
    /**
     * Second precision with a numeric zone offset; TimeQueryCallback changes its zone on each use,
     * which affects every user of this static instance.
     */
    public static final SimpleDateFormat ISO_DATE_FORMAT;

    /**
     * Package-private so ExceptionNotifier can reach it.
     */
    TimeListener listener;
    /**
     * Stays 0 until a query succeeds, which TimeQueryCallback treats as no result.
     */
    private long ntpTimeMillis;
    private long responseTicks;
    private long roundTripTime;

    static {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        ISO_DATE_FORMAT = format;
    }

    SntpClient(TimeListener listener) {
        this.listener = listener;
    }

    public static void requestTimeAsync(TimeZone timeZone, TimeListener listener) {
        new Thread((Runnable) () -> {
            SntpClient client = new SntpClient(listener);
            // 0x4E20 is 20000 ms, used as the socket read timeout; the query itself runs one hop
            // further, on the AsyncTask executor.
            client.requestTime("time.android.com", 0x4E20, new TimeQueryCallback(client, listener, timeZone));
        }).start();
    }

    private void queryServer(int soTimeout, String host, ResponseCallback success_callback) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(soTimeout);
            InetAddress address = InetAddress.getByName(host);
            // A 48-byte NTP packet sent to port 123; the same buffer is reused to receive the
            // reply.
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
            // LI = 0, version = 3, mode = 3 (client)
            buffer[0] = 27;
            // Wall-clock time goes into the packet, while elapsedRealtime measures the exchange,
            // so a clock change during the wait does not skew the duration.
            long requestTicks = System.currentTimeMillis();
            long requestTime = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTicks);
            socket.send(request);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long requestTicks2 = requestTime;
            long responseTicks = SystemClock.elapsedRealtime();
            // Local wall time at reception: the start time plus the elapsed monotonic duration.
            long responseTime = requestTicks + (responseTicks - requestTicks2);
            // Offset 24 holds the server's echo of the transmit timestamp written at offset 40
            // before sending.
            long originTime = readTimestamp(buffer, 24);
            long receiveTimeStamp = readTimestamp(buffer, 32);
            long transmitTimeStamp = readTimestamp(buffer, 40);
            long roundTripTime = (responseTicks - requestTicks2) - (transmitTimeStamp - receiveTimeStamp);
            // Example: sent at 1000, the server receives at 1500 and sends at 1510, and the reply
            // comes after 30 ms, so responseTime is 1030. The offset sum is
            // (1510-1030)+(1500-1000)=980, half is 490, so ntpTimeMillis is 1520; the round trip
            // is 30-10=20.
            long clockOffset = (transmitTimeStamp - responseTime) + (receiveTimeStamp - originTime);
            this.ntpTimeMillis = responseTime + (clockOffset / 2);
            this.responseTicks = responseTicks;
            this.roundTripTime = roundTripTime;
        } catch (Exception e) {
            // On failure the exception is posted to the listener on the main thread and the
            // callback still gets false; the stored fields keep their old values.
            new Handler(Looper.getMainLooper()).post(new ExceptionNotifier(this, e));
            success_callback.onResponse(false);
            return;
        } finally {
            // Runs after the failure callback but before the success callback at the end.
            if (socket != null) {
                socket.close();
            }
        }
        success_callback.onResponse(true);
    }

    /**
     * Reads four bytes big-endian as an unsigned 32-bit value; each high-bit byte is mapped back
     * to 128..255, e.g. byte -1 becomes 255, so four such bytes give 4294967295 rather than -1.
     */
    private long readUnsignedInt(byte[] data, int offset) {
        int b_0 = data[offset];
        if ((b_0 & 0x80) == 0x80) {
            b_0 = 128 + (b_0 & 0x7F);
        }
        int b_1 = data[offset + 1];
        if ((b_1 & 0x80) == 0x80) {
            b_1 = 128 + (b_1 & 0x7F);
        }
        int b_2 = data[offset + 2];
        if ((b_2 & 0x80) == 0x80) {
            b_2 = 128 + (b_2 & 0x7F);
        }
        int b_3 = data[offset + 3];
        if ((b_3 & 0x80) == 0x80) {
            b_3 = 128 + (b_3 & 0x7F);
        }
        return ((long) b_0 << 24) + ((long) b_1 << 16) + ((long) b_2 << 8) + ((long) b_3);
    }

    // 2208988800 seconds lie between the NTP epoch (1900) and the Unix epoch (1970)
    private long readTimestamp(byte[] data, int offset) {
        // Seconds since 1900 become Unix milliseconds, and the 32-bit fraction is scaled by
        // 1000/2^32; e.g. fraction 0x80000000 adds 500 ms.
        return ((readUnsignedInt(data, offset) - 2208988800L) * 1000) + ((readUnsignedInt(data, offset + 4) * 1000) / 4294967296L);
    }

    /**
     * Writes an NTP timestamp at offset as 4 big-endian bytes of seconds since 1900 and the top 3
     * bytes of the fraction, then one random byte. Example: 500 ms gives fraction 0x80000000, so
     * the bytes are 0x80, 0x00, 0x00.
     */
    private void writeTimestamp(byte[] data, int offset, long time) {
        long seconds = time / 1000;
        long milliseconds = time - (1000 * seconds);
        long seconds2 = seconds + 2208988800L;
        int offset2 = offset + 1;
        // Casting to byte keeps only the low 8 bits of each shifted value.
        data[offset] = (byte) ((int) (seconds2 >> 24));
        int offset3 = offset2 + 1;
        data[offset2] = (byte) ((int) (seconds2 >> 16));
        int offset4 = offset3 + 1;
        data[offset3] = (byte) ((int) (seconds2 >> 8));
        int offset5 = offset4 + 1;
        data[offset4] = (byte) ((int) (seconds2 >> 0));
        long fraction = (milliseconds * 4294967296L) / 1000;
        int offset6 = offset5 + 1;
        data[offset5] = (byte) ((int) (fraction >> 24));
        int offset7 = offset6 + 1;
        data[offset6] = (byte) ((int) (fraction >> 16));
        data[offset7] = (byte) ((int) (fraction >> 8));
        data[offset7 + 1] = (byte) ((int) (Math.random() * 255.0d));
    }

    public long getNtpTimeMillis() {
        return this.ntpTimeMillis;
    }

    /**
     * Returns at once; the query and the callback run on an AsyncTask executor thread.
     */
    public void requestTime(String ntpServerUrl, int timeout, ResponseCallback success_callback) {
        AsyncTask.execute((Runnable) () -> queryServer(timeout, ntpServerUrl, success_callback));
    }

    public interface ResponseCallback {
        void onResponse(boolean success);
    }

    public interface TimeListener {
        void onResult(String time, Date date, Exception error);
    }
}
