package com.ixnenex.octochat.views.chat;

import app.callback.TimestampCallback;

final class NavigationCallback implements TimestampCallback {
    final ChatView chatView;

    NavigationCallback(ChatView caller) {
        chatView = caller;
    }

    @Override
    public void onTimeReceived(long timestamp) {
        chatView.updateOnlineStatus(timestamp, false);
    }

    @Override
    public void onError(int result) {
        // Only one-to-one chats react to this error
        if (chatView.chatModel == null || (!chatView.chatModel.isGroup() &&
                !chatView.chatModel.isBroadcast() && !chatView.chatModel.isBot())) {
            // Error code 14 hides the chat status in the nav bar; other codes are ignored.
            if (result == 14 && chatView.mNavigationView != null) {
                chatView.mNavigationView.setChatStatusHidden(true);
            }
        }
    }
}
