/*
 * Callback with two methods: one receives a Message, the other an int index.
 */
package app.listener;

import com.ixnenex.model.Message;

public interface MessageIndexListener {
    void onMessage(Message message);
    void onPosition(int index);
}
