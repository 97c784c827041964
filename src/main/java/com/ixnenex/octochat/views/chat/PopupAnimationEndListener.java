/*
 * When the popup animation ends, clears the loading flag. It then detaches the popup from the
 * attachment container and that container from the main container, in that order.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.octochat.core.popup.PopupFactory;

final class PopupAnimationEndListener implements PopupFactory.PopupAnimationListener {
    final ChatView chatView;

    PopupAnimationEndListener(ChatView caller) {
        chatView = caller;
    }

    @Override
    public void onAnimationEnd() {
        chatView.isLoadingMessages = false;
        chatView.attachmentContainer.removeView(chatView.popup);
        chatView.container.removeView(chatView.attachmentContainer);
    }
}
