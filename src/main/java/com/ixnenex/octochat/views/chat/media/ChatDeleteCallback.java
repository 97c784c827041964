/*
 * Listener that SharedMediaView.deleteChatMessage hands to ChatManager.deleteMessage for each
 * message deleted for the current user; it keeps its owning view.
 */
package com.ixnenex.octochat.views.chat.media;

import app.event.CoreResult;
import app.event.ErrorResponse;

import app.listener.OutcomeListener;

class ChatDeleteCallback implements OutcomeListener {
    final SharedMediaView owner;

    ChatDeleteCallback(SharedMediaView owner) {
        this.owner = owner;
    }

    @Override
    public void onOutcome(boolean success, CoreResult result, ErrorResponse error) {

    }
}
