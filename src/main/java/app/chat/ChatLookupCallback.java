/*
 * Finds the loaded chat whose id, with its domain stripped, equals the message's chat user with
 * its domain stripped. It hands that chat to a main-thread task that reports the received message.
 */
package app.chat;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.model.Message;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageHelper;

import app.account.ChatLoader;

import java.util.List;

class ChatLookupCallback implements ChatLoader.ChatsCallback {
    final XmppMessageHandler handler;
    final Message message;
    ChatLookupCallback(XmppMessageHandler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void onChatsLoaded(List<AChat> list) {
        // The first match wins and ends the scan. Chats whose stripped id is null are skipped, and
        // if nothing matches nothing is reported.
        for (AChat aChat : list) {
            String id = MessageHelper.stripDomain(aChat.getId());
            if (id != null && id.equals(MessageHelper.stripDomain(this.message.getChatUser()))) {
                MainThread.INSTANCE.run(new ChatOpenTask(this, aChat));
                return;
            }
        }
    }
}
