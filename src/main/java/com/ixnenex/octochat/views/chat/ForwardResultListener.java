/*
 * Callback used when forwarding a channel message: once its media is loaded, the message is shared
 * to the chosen list through ChatActionController, and if nothing loads, a localized
 * download-failure alert is shown using the owning view's localize.
 */
package com.ixnenex.octochat.views.chat;

import app.listener.MessageActionListener;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;

import java.util.List;

class ForwardResultListener implements MessageActionListener {
    final ImageMessageView messageView;
    final List list;

    ForwardResultListener(ImageMessageView messageView, List list) {
        this.messageView = messageView;
        this.list = list;
    }

    @Override
    public void onMessageChanged(Message message, boolean emptyData) {
        ChatActionController.getInstance().shareMessageTo(message, list);
    }

    @Override
    public void onEmpty() {
        App.instance.showAlertPopup(messageView.localize("download_picture_failed"));
    }
}
