/*
 * Counts the answers to the receipts sent by sendMessagesStatus in the array shared by all of
 * them. The caller's callback fires once, with onSuccess, when the array holds as many ids as the
 * batch had entries. A failed receipt counts the same as a success and is only logged.
 */
package app.chat.send;

import com.ixnenex.utils.Logger;

import app.callback.CompletionCallback;

import org.json.JSONArray;

class StatusSendCallback implements CompletionCallback {
    final ChatController chatController;
    final JSONArray messagesArray;
    final String messageId;
    final int size;
     final CompletionCallback callback;

    StatusSendCallback(ChatController chatController,JSONArray messagesArray,String messageId,int size,CompletionCallback callback)
    {
        this.chatController = chatController;
        this.messagesArray = messagesArray;
        this.messageId = messageId;
        this.size = size;
        this.callback = callback;


    }


    @Override
    public void onSuccess() {


        messagesArray.put(messageId);
        // The target equals the batch size, including entries that sent no receipt. Example: two
        // entries both answered → length 2 → onSuccess.
        if (messagesArray.length() == size) {
            callback.onSuccess();
        }
    }

    @Override
    public void onError(int errorCode) {

        messagesArray.put(messageId);
        if (messagesArray.length() == size) {
            callback.onSuccess();
        }

        Logger.logError(ChatController.TAG, "sendMessagesStatus error in:" + messageId);
    }
}
