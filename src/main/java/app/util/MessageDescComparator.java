/*
 * Orders messages newest first by creation date; messages with a missing date compare as equal and
 * a warning is logged.
 */
package app.util;

import com.ixnenex.octochat.model.Message;

import java.util.Comparator;
import java.util.Date;

public class MessageDescComparator implements Comparator<Message> {

    private static final String TAG = MessageDescComparator.class.getSimpleName();

    @Override
    public int compare(Message msg1, Message msg2) {
        int result = 0;
        Date msg1creationDate = msg1.getCreatedAt();
        Date msg2creationDate = msg2.getCreatedAt();

        // Swapping the operands reverses the order: a later msg2 gives a positive result, which
        // places msg2 first.
        if(msg1creationDate != null && msg2creationDate != null)
            result = msg2creationDate.compareTo(msg1creationDate);
        else{
            Logger2.error(TAG,"WARNING!!!! Message with null dates!");
        }
        return result;
    }

}
