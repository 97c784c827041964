/*
 * Completion callback for the single-chat delete started by DeleteChatConfirmListener; both
 * outcomes are posted to the list view's main thread. On success it tracks the deleted id, hides
 * the loader, and removes the stored position from chats and, when in range, from allChats. It
 * then notifies the adapter and reloads chats through DeleteChatRefreshCallback. On error it hides
 * the loader and shows an alert.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import analytics.EventTracker;

import app.callback.CompletionCallback;

class DeleteChatRequestCallback implements CompletionCallback
    {

        final DeleteChatConfirmListener confirmListener;

        DeleteChatRequestCallback(DeleteChatConfirmListener confirmListener)
        {
            this.confirmListener = confirmListener;
        }

        @Override
        public void onError(int errorCode)
        {
            confirmListener.listView.postToMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showDeleteError();
                }
            });
        }

        @Override
        public void onSuccess()
        {
            final BroadcastChatListView listView = confirmListener.listView;
            final AChat chat = confirmListener.chat;
            final int position = confirmListener.position;
            listView.postToMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    removeChatLocally(chat, position);
                }
            });
        }


        /**
         * position must still index this chat in chats, since remove(int) throws when it is out of
         * range.
         */
        private void removeChatLocally(AChat chat, int position)
        {
            // Tracks only the part of the id before "@".
            EventTracker.getInstance().trackEventWithParams("CLICK_CHATS_DELETE_BROADCAST", new String[]{chat.getId().split("@")[0]});

            LoaderPopupView.getInstance().hide();

            confirmListener.listView.chats.remove(position);
            // allChats is checked against the index before removal, since it can be null or
            // shorter than chats.
            if (confirmListener.listView.allChats != null && position < confirmListener.listView.allChats.size())
            {
                confirmListener.listView.allChats.remove(position);
            }

            confirmListener.listView.adapter.notifyItemRemoved(position);

            ChatManager.getInstance().loadChats(new DeleteChatRefreshCallback(this));
        }

        private void showDeleteError()
        {
            LoaderPopupView.getInstance().hide();
            App.instance.showAlertPopup(confirmListener.listView.localize("delete_chat_error"));
        }
    }
