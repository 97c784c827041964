/*
 * Routes a choice from the incoming-message popover to the chat view. The option key and message
 * go to handleMenuAction first; only then are all item selections cleared and the popover
 * dismissed. The params JSON is never read.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.views.common.MessageOptionsView;

import org.json.JSONObject;

final class PopoverSelectionCallback implements MessageOptionsView.OptionSelectedListener {
    final ChatIncomingPopover popover;
    final Message message;

    @Override
    public void onOptionSelected(String optionKey, JSONObject params) {
        popover.chatView.handleMenuAction(optionKey, message);
        popover.chatView.messagesAdapter.unselectAllItems();
        popover.chatView.dismissPopOver();
    }

    PopoverSelectionCallback(ChatIncomingPopover caller, Message msg) {
        popover = caller;
        message = msg;
    }
}
