package app.sort;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Message;

import app.error.DebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Utility class to sort chat lists by last message date
 */
public class ChatSorter {
    
    /**
     * Parse date string to Date object using default format
     */
    public static Date parseDate(String dateString) {
        // An empty string returns null without trying the parse, so it is not logged.
        if (!dateString.isEmpty()) {
            String formato = "yyyy-MM-dd HH:mm:ss";
            Date dt = parseWithFormat(dateString, formato);
            if (dt != null) {
                // Returns a new Date holding the same instant as the parsed value.
                return new Date(dt.getTime());
            }
        }
        return null;
    }
    
    /**
     * Parse date string using a specific format
     */
    public static Date parseWithFormat(String dateString, String format) {
        if (dateString == null) return null;
        
        // SimpleDateFormat is not thread-safe, so a new one is built on every call. Locale.ENGLISH
        // keeps parsing the same whatever the device locale is.
        SimpleDateFormat fecha = new SimpleDateFormat(format, Locale.ENGLISH);
        try {
            return fecha.parse(dateString);
        } catch (ParseException e) {
            // A parse failure is logged and becomes null, so callers treat the chat as having no
            // date.
            DebugLog.logError(e);
            return null;
        }
    }
    
    /**
     * Compare two chats by their last message date
     * Order: most recent first, chats without a date at the end
     * 
     * @param c1 First chat
     * @param c2 Second chat
     * @return negative if c1 before c2, positive if c1 after c2, 0 if equal
     */
    private static int compareChats(AChat c1, AChat c2) {
        // A null chat compares equal to anything, so it stays where it is.
        if (c1 == null || c2 == null) return 0;
        
        // Get last db message
        Message m1 = c1.getLastDbMessage();
        Message m2 = c2.getLastDbMessage();
        
        Date d1 = null;
        Date d2 = null;
        
        // Skip security messages
        if (m1 != null && !"chat_security_message".equals(m1.getMsgType())) {
            // getMsgTime() returns microseconds as string
            String msgTime = m1.getMsgTime();
            // A missing time counts as "0", the epoch. The chat still counts as dated and sorts
            // after every real date.
            if (msgTime == null || msgTime.isEmpty()) {
                msgTime = "0";
            }
            // Convert microseconds to milliseconds and create new Date
            long millis = Long.parseLong(msgTime) / 1000L;
            // Integer division drops the sub-millisecond part, e.g. 1700000000123456 µs / 1000 =
            // 1700000000123 ms. A non-numeric msgTime throws NumberFormatException out of the
            // sort.
            d1 = new Date(millis);
        }
        
        if (m2 != null && !"chat_security_message".equals(m2.getMsgType())) {
            // getMsgTime() returns microseconds as string
            String msgTime = m2.getMsgTime();
            if (msgTime == null || msgTime.isEmpty()) {
                msgTime = "0";
            }
            // Convert microseconds to milliseconds and create new Date
            long millis = Long.parseLong(msgTime) / 1000L;
            d2 = new Date(millis);
        }
        
        // If no date but is GroupChat, use creation date
        if (d1 == null && c1 instanceof GroupChat) {
            // A group chat with no usable last message falls back to its creation date, read as
            // yyyy-MM-dd HH:mm:ss. If that does not parse, the date stays null.
            String info1 = c1.getChatCreationDate();
            if (info1 != null && !info1.isEmpty()) {
                d1 = parseDate(info1);
            }
        }
        
        if (d2 == null && c2 instanceof GroupChat) {
            String info2 = c2.getChatCreationDate();
            if (info2 != null && !info2.isEmpty()) {
                d2 = parseDate(info2);
            }
        }
        
        // If both have a date, compare them
        if (d1 != null && d2 != null) {
            // A positive difference means c2 is newer, which gives descending (newest first)
            // order.
            long diff = d2.getTime() - d1.getTime();
            if (diff > 0) {
                return 1;  // c2 is more recent, goes first
            } else if (diff < 0) {
                return -1; // c1 is more recent, goes first
            } else {
                return 0;
            }
        }
        
        // If only one has a date, the one with a date goes first
        // The one without a date goes to the end
        if (d1 != null && d2 == null) {
            // Dated chats sort before undated ones.
            return -1; // c1 has a date, goes first
        }
        
        if (d1 == null && d2 != null) {
            return 1;  // c2 has a date, goes first
        }
        
        // Neither has a date, keep original order
        return 0;
    }
    
    /**
     * Sort chat list by last message date (most recent first)
     * Chats without messages go to the end
     * 
     * @param chats List to sort (will be modified in place)
     */
    public void sortChats(List<AChat> chats) {
        if (chats == null) return;

        // Collections.sort is stable, so chats that compare equal keep their input order. The list
        // is sorted in place.
        Collections.sort(chats, (c1, c2) -> compareChats(c1, c2));
    }
}
