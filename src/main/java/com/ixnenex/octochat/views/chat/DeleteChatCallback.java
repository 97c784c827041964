/*
 * Completes a chat deletion started by the DELETE_CHAT event in ChatBaseView. Both outcomes are
 * posted to the main thread. Success removes the chat locally under the TextItem's text id and
 * logs it with the chat id; failure shows a localized alert and logs the error with the chat id.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;

import analytics.EventTracker;

import app.callback.CompletionCallback;

import app.event.TextItem;

class DeleteChatCallback implements CompletionCallback {
    final ChatBaseView baseView;
    final TextItem textItem;
    final AChat chat;

    @Override
    public void onSuccess() {
        baseView.postToMainThread(() -> recordDeleted(textItem, chat));
    }

    private void showDeleteError(AChat chat) {
        App.instance.showAlertPopup(baseView.localize("delete_chat_error"));
        EventTracker.getInstance().trackEventWithParams("DELETE_CHAT_ERROR", new String[]{chat.getId()});
    }

    @Override
    public void onError(int code) {
        baseView.postToMainThread(() -> showDeleteError(chat));
    }

    DeleteChatCallback(ChatBaseView base, TextItem textItem, AChat chat) {
        baseView = base;
        this.textItem = textItem;
        this.chat = chat;
    }

    private static void recordDeleted(TextItem textItem, AChat chat) {
        ChatManager.getInstance().removeChatById(textItem.getText());
        EventTracker.getInstance().trackEventWithParams("DELETE_CHAT_SUCCESS", new String[]{chat.getId()});
    }
}
