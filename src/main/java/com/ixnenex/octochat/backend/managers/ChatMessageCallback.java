/*
 * Wraps a caller's message-sent listener so that each sent message is first recorded in its chat
 * through ChatActionController and only then passed on. The chat and the wrapped listener are
 * fixed at construction.
 */
package com.ixnenex.octochat.backend.managers;

import app.chat.send.ChatController;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;

class ChatMessageCallback implements ChatController.MessageSentListener {
   final ChatManager chatManager;
   final AChat chat;
   final ChatController.MessageSentListener listener;

   ChatMessageCallback(ChatManager chatManager,
                      AChat aChat, ChatController.MessageSentListener messageSentListener) {
      super();
      this.chatManager = chatManager;
      this.chat = aChat;
      this.listener = messageSentListener;

   }

   @Override
   public void onMessageSent(Message message) {
      // The message is added to the chat before the wrapped listener runs, so that listener
      // already sees the message in the chat; a null listener leaves only this step.
      ChatActionController.getInstance().addMessageToChat(chat, message);
      if ( listener != null )
         listener.onMessageSent(message);
   }
}
