/*
 * Relays the result of a message send to two listeners on the main thread. The first is the
 * ChatManager's shared, one-shot sendCallback; the second is the listener given at construction.
 * Both runs are posted through ChatActionController, and a failure also broadcasts a
 * FAILED_TO_SEND_MESSAGE event with the message id.
 */
package com.ixnenex.octochat.backend.managers;

import app.callback.CompletionCallback;
import app.event.ErrorResponse;
import app.events2.NotificationHub;
import app.listener.OutcomeListener;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;

class MessageSendCallback implements CompletionCallback {
   final ChatManager chatManager;
   final OutcomeListener listener;
   final Message message;

   MessageSendCallback(ChatManager chatManager,
                        OutcomeListener listener, Message message)
   {
      super();
      this.chatManager = chatManager;
      this.listener = listener;
      this.message = message;
   }

   @Override
   public void onError(final int error) {
      ChatActionController.getInstance().runOnMainThread(new Runnable() {
         @Override
         public void run() {
            // The shared callback is fired and then set to null, so it receives at most one
            // outcome until something sets it again.
            if (chatManager.sendCallback != null) {
               chatManager.sendCallback.onOutcome(false, null, new ErrorResponse(error));
               chatManager.sendCallback = null;
            }
            // This broadcast fires on every failure, whether or not either listener is set.
            NotificationHub.dispatch("FAILED_TO_SEND_MESSAGE", message.getMid());
            if (listener != null)
               listener.onOutcome(false, null, new ErrorResponse(error));
         }
      });
   }

   @Override
   public void onSuccess() {
      ChatActionController.getInstance().runOnMainThread(new Runnable() {
         @Override
         public void run() {
            if (chatManager.sendCallback != null) {
               chatManager.sendCallback.onOutcome(true, null, null);
               chatManager.sendCallback = null;
            }
            if (listener != null)
               listener.onOutcome(true, null, null);
         }
      });
   }
}
