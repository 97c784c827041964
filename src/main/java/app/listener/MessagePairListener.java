/*
 * Single-method callback receiving two Message objects bundled in an android.util.Pair.
 */
package app.listener;

import android.util.Pair;

import com.ixnenex.octochat.model.Message;

public interface MessagePairListener {
    void onMessagePair(Pair<Message, Message> messagePair);
}
