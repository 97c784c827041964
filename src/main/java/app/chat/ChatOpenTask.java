/*
 * Runs on the main thread and sends a message-received event, built from the matched chat and the
 * callback's message, through the callback's handler.
 */
package app.chat;

import com.ixnenex.core.sample.model.AChat;

import app.service.message.ChatEvents;

class ChatOpenTask implements Runnable {
    final ChatLookupCallback callback;
    final AChat chat;

    ChatOpenTask(ChatLookupCallback callback, AChat chat) {
        this.callback = callback;
        this.chat = chat;
    }

    @Override
    public void run() {
        this.callback.handler.sendResponse(ChatEvents.messageReceived(chat, this.callback.message));
    }
}
