/*
 * Callback taking a Message with a changed flag, plus a no-argument onEmpty.
 */
package app.listener;

import com.ixnenex.model.Message;

public interface MessageActionListener {
    void onMessageChanged(Message message, boolean changed);
    void onEmpty();
}
