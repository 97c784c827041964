/*
 * Handles the confirmation popup for deleting a single chat. On confirm it shows a loader with a
 * timeout alert, loads the chat's messages, reports the chat as opened, dismisses popups, and
 * calls ChatManager.deleteChat. The request callback reads listView, chat and position from this
 * listener; on cancel it only dismisses popups and tracks the event.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import analytics.EventTracker;

class DeleteChatConfirmListener implements PopupFactory.PopupListener2
    {
        final BroadcastChatListView listView;
        final AChat chat;
        /**
         * Index of the chat in listView.chats when the dialog was built; it is used to remove the
         * row on success.
         */
        final int position;

        DeleteChatConfirmListener(BroadcastChatListView listView, AChat chat, int position)
        {
            this.listView = listView;
            this.chat = chat;
            this.position = position;
        }

        @Override
        public void onConfirm(PopupFactory.PopupItem button)
        {
            // On timeout the loader is hidden and an alert built from the "delete_chat" text is
            // shown.
            LoaderPopupView.getInstance().showOnMainThread(new LoaderPopupView.DismissCallback()
            {
                @Override
                public void onTimeout()
                {
                    showDeleteTimeout();
                }
            });

            // The message load and the chat-opened event run before the delete request is issued.
            ChatManager.getInstance().loadChatMessages(chat, false);
            FireEventsManager.getInstance().onChatOpened(chat);
            ChatActionController.getInstance().dismissPopups();
            ChatManager.getInstance().deleteChat(chat, new DeleteChatRequestCallback(this));

        }

        @Override
        public void onCancel(PopupFactory.PopupItem button)
        {
            ChatActionController.getInstance().dismissPopups();
            EventTracker.getInstance().trackEvent("DELETE_CHAT_CANCEL");
        }

        private void showDeleteTimeout()
        {
            LoaderPopupView.getInstance().hide();

            String toastData = listView.localize("delete_chat");

            String error = listView.getLoaderTimeoutMessage(toastData);
            App.instance.showAlertPopup(error);
        }
    }
