/*
 * Handles the delete-chat confirmation alert and holds the cell, chat and phone number that
 * DeleteChatCallback later reads. Confirm shows the loader, loads the chat's messages, fires a
 * chat-opened event, removes the alert and starts the deletion; cancel removes the alert and logs
 * a cancel event.
 */
package com.ixnenex.octochat.core.cells.chat;

import analytics.EventTracker;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MessageHelper;

class DeleteChatPopupListener implements PopupFactory.PopupListener2 {

    final ChatCell2 cell;
    final AChat chat;
    final String phoneNumber;

    DeleteChatPopupListener(ChatCell2 cell_, AChat chat_, String phone) {
        this.cell = cell_;
        this.chat = chat_;
        this.phoneNumber = phone;
    }

    /**
     * Passed to the loader: hides it and shows the timeout message built from the localized delete
     * title.
     */
    private void showDeleteTimeout() {
        LoaderPopupView.getInstance().hide();
        String title = cell.localize("delete_chat");
        String msg = cell.getLoaderTimeoutMessage(title);
        App.instance.showAlertPopup(msg);
    }
    @Override
    public void onConfirm(PopupFactory.PopupItem alertPopupItem) {
        LoaderPopupView.getInstance().showOnMainThread(() -> showDeleteTimeout());
        ChatManager.getInstance().loadChatMessages(chat, false);
        FireEventsManager.getInstance().onChatOpened(cell.chat);
        PopupOverlay.getInstance().removePopup(alertPopupItem);
        // The outcome arrives in DeleteChatCallback, which reads this listener's fields.
        ChatManager.getInstance().deleteChat(chat, new DeleteChatCallback(this));
    }

    @Override
    public void onCancel(PopupFactory.PopupItem alertPopupItem) {
        PopupOverlay.getInstance().removePopup(alertPopupItem);
        EventTracker.getInstance().trackEventWithChatType("CHATS_DELETE_CHAT_CANCEL", phoneNumber, null, MessageHelper.getChatTypeName(chat));
    }
}
