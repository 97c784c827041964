/*
 * Orders messages oldest first by creation date, for use in sorting.
 */
package app.util;

import com.ixnenex.octochat.model.Message;

import java.util.Comparator;
import java.util.Date;

/**
 *  Comparator class for message type. Compares messages based on Creation date in ascending order.
 */
public class MessageAscComparator implements Comparator<Message> {

    private static final String TAG = MessageAscComparator.class.getSimpleName();
    @Override
    public int compare(Message msg1, Message msg2) {
        int result = 0;
        Date msg1creationDate = msg1.getCreatedAt();
        Date msg2creationDate = msg2.getCreatedAt();

        // If either date is null, the two messages compare as equal and a warning is logged when
        // logging is enabled. A null message itself throws a NullPointerException.
        if(msg1creationDate != null && msg2creationDate != null)
            result = msg1creationDate.compareTo(msg2creationDate);
        else{
            Logger2.error(TAG,"WARNING!!!! Message with null dates!");
        }
        return result;
    }
}
