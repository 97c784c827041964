package app.sort;

import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.model.Message;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Utility class to sort message lists by date
 */
public class MessageSorter {
    
    /**
     * Compare two messages by date (ascending order - oldest first)
     * 
     * @param m1 First message
     * @param m2 Second message
     * @return negative if m1 before m2, positive if m1 after m2, 0 if equal
     */
    private static int compareByDate(AMessage m1, AMessage m2) {
        Date d1 = m1.getDate();
        Date d2 = m2.getDate();
        
        // Messages with a null date sort after all dated messages.
        if (d1 == null || d2 == null) {
            return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
        }
        
        // Ascending order: oldest first
        return Long.compare(d1.getTime(), d2.getTime());
    }
    
    /**
     * Compare two raw Message objects by msgTime
     * 
     * @param m1 First message
     * @param m2 Second message
     * @return negative if m1 before m2, positive if m1 after m2, 0 if equal
     */
    private static int compareByMsgTime(Message m1, Message m2) {
        String time1 = m1.getMsgTime();
        String time2 = m2.getMsgTime();
        
        if (time1 == null || time2 == null) {
            return time1 == time2 ? 0 : (time1 == null ? 1 : -1);
        }
        
        // Times are compared as numbers, so "999" sorts before "1000", unlike string order.
        // Non-numeric text throws NumberFormatException.
        long t1 = Long.parseLong(time1);
        long t2 = Long.parseLong(time2);
        
        // Ascending order: oldest first
        return Long.compare(t1, t2);
    }
    
    /**
     * Sort AMessage list by date (oldest first, newest last)
     * 
     * @param list List to sort (will be modified in place)
     */
    public void sortByDate(List<AMessage> list) {
        // Stable sort done in place; equal messages keep their relative order, undated ones go last.
        Collections.sort(list, (m1, m2) -> compareByDate(m1, m2));
    }
    
    /**
     * Sort raw Message list by msgTime (oldest first, newest last)
     * 
     * @param list List to sort (will be modified in place)
     */
    public void sortByMsgTime(List<Message> list) {
        // Same in-place stable sort, ordered by the numeric msgTime.
        Collections.sort(list, (m1, m2) -> compareByMsgTime(m1, m2));
    }
}
