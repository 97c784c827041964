/*
 * Builds a new outgoing message for a chat user, flagged as sent by this side.
 */
package app.util;

import com.ixnenex.model.Message;

import java.util.Date;

public class MessageFactory {

    public static Message create(String id, String chatUser) {
        Message msg = new Message();
        // Current epoch milliseconds multiplied by 1000 and stored as a string, so 1500 ms becomes
        // "1500000".
        msg.setMsgTime(String.valueOf(new Date().getTime() * 1000L));
        msg.setMid(id);
        msg.setChatUser(chatUser);
        msg.setStatus("N");
        msg.setIsSender(Boolean.TRUE);
        return msg;
    }
}
