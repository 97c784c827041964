/*
 * Completion handler for a chat deletion started from the delete confirmation. It reads the cell,
 * chat and phone number from the DeleteChatPopupListener that created it and posts both outcomes
 * through that cell's postToMainThread. Success drops the chat from the manager's pending chats,
 * hides the loader, reloads chats to refresh the list and badge, and logs a success event; failure
 * hides the loader and shows a localized error alert.
 */
package com.ixnenex.octochat.core.cells.chat;

import analytics.EventTracker;

import app.callback.CompletionCallback;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MessageHelper;

import java.util.List;

class DeleteChatCallback implements CompletionCallback {

    final DeleteChatPopupListener popupListener;

    DeleteChatCallback(DeleteChatPopupListener popupListener_) {
        this.popupListener = popupListener_;
    }

    /**
     * Posts the reloaded list, then sets the chats badge to the manager's pending chat count.
     */
    private static void refreshChatList(List list) {
        ChatActionController.getInstance().postChatList(list);
        int count = ChatManager.getInstance().getPendingChatCount();
        ChatActionController.getInstance().updateNavigationBadge("chats", count);
    }
    private static void onDeleteSucceeded(AChat chat, String phone) {
        ChatManager chatManager = ChatManager.getInstance();
        chatManager.removePendingChat(chat.getId());
        LoaderPopupView.getInstance().hide();
        chatManager.loadChats(list -> refreshChatList(list));
        EventTracker.getInstance().trackEventWithChatType("CHATS_DELETE_CHAT_SUCCESS", phone, null, MessageHelper.getChatTypeName(chat));
    }

    private void showDeleteError() {
        LoaderPopupView.getInstance().hide();
        String msg = popupListener.cell.localize("delete_chat_error");
        App.instance.showAlertPopup(msg);
    }

    @Override
    public void onError(int errorCode) {
        // The error code is ignored; the loader is hidden when the error shows.
        popupListener.cell.postToMainThread(() -> showDeleteError());
    }

    @Override
    public void onSuccess() {
        final ChatCell2 cell = popupListener.cell;
        final AChat chat = popupListener.chat;
        final String phone = popupListener.phoneNumber;
        cell.postToMainThread(() -> onDeleteSucceeded(chat, phone));
    }
}
