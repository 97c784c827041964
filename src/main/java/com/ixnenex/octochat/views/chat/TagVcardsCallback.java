/*
 * Receives the group's participant vcards, hides the shared loader popup and hands the list to the
 * group view's mention suggestion list.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.util.List;

import app.listener.VcardListListener;

class TagVcardsCallback implements VcardListListener {

    TagVcardsCallback(ChatGroupView chatGroupView) {
        this.chatGroupView = chatGroupView;
    }

    final ChatGroupView chatGroupView;

    @Override
    public void onVcardsLoaded(List<Vcard> vCards) {
        LoaderPopupView.getInstance().hide();
        chatGroupView.taggingView.setVCards(vCards);
    }
}
