/*
 * Treats every pair of messages as equal, so a stable sort such as Collections.sort keeps their
 * existing order.
 */
package app.util;

import com.ixnenex.model.Message;

import java.util.Comparator;

public class NoOpMessageComparator implements Comparator<Message> {
    @Override
    public int compare(Message o1, Message o2) {
        return 0;
    }
}
