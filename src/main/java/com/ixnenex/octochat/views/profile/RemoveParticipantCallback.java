package com.ixnenex.octochat.views.profile;

import analytics.EventTracker;

import app.callback.CompletionCallback;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatGroupView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.util.List;

/**
 * Utility class that implements a callback to reload the view
 * after a remove request executed on the backend service has completed.
 */
class RemoveParticipantCallback implements CompletionCallback {

    final RemoveParticipantPopupListener popupListener;
    final AChat chat;
    final List<Contact> contactList;

    /**
     * Called on the main thread, after a user who participated in a group
     * conversation was removed.
     *
     * @param chat the chat that was modified.
     * @param contact the contact that was removed.
     * @param contactList the list of all contacts removed from the chat.
     */
    private void onParticipantRemoved(AChat chat, Contact contact, List<Contact> contactList) {
        // A null chat skips the per-chat update and the analytics event but still hides the loader
        // and prunes vcards.
        if (chat != null) {
            popupListener.profileView.onChatUserRemoved(chat.getId(), contact);

            // The removed contact's phone is the tracked subject and the chat id the only
            // recipient.
            EventTracker.getInstance().trackEventWithChatType("VIEW_GROUP_REMOVE_PARTICIPANT_SUCCESS",contact.getPhoneNumber(),new String[]{popupListener.profileView.analyticsChatId},popupListener.profileView.chatModel.getChatRealType());

        }
        LoaderPopupView.getInstance().hide();

        ChatView chatView = ChatContactManager.getInstance().chatView;
        if (chatView instanceof ChatGroupView) {
            ChatGroupView groupView = (ChatGroupView) chatView;
            List<Vcard> vcards = groupView.getTaggingList();
            // Every contact in the request is pruned from the tagging list, not only the one shown
            // in the popup.
            for(Contact contactUser: contactList) {
                com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().removeVcard(vcards, contactUser); // remove vcard groupview
            }
        }
    }

    /**
     * Displays a popup to inform the user that the request has failed.
     *
     * @param errorCode the error code reported.
     * @param contact the contact that was removed from the group chat.
     */
    private void showRemoveError(int errorCode, Contact contact) {
        LoaderPopupView.getInstance().hide();
        // Status 20 gets a named message with the contact's display name substituted for "$user";
        // every other code gets the generic failure text.
        if (errorCode == 20) {
            App.instance.showAlertPopup(popupListener.profileView.localize("unable_to_remove_creator").replace("$user", ChatContactManager.getInstance().getDisplayNameById(contact.getId())));
        } else {
            App.instance.showAlertPopup(popupListener.profileView.localize("failed_to_remove_group_contact"));
        }
    }

    /**
     * Initializes this object.
     *
     * @param popupListener the host popup that contained the remove option.
     * @param chat the chat modified in the backend service.
     * @param contactList the list of contacts removed from the chat.
     */
    RemoveParticipantCallback(RemoveParticipantPopupListener popupListener, AChat chat, List<Contact> contactList) {
        this.popupListener = popupListener;
        this.chat = chat;
        this.contactList = contactList;
    }

    @Override
    public void onError(int statusCode) {
        // Both outcomes read the contact from the popup listener, not from the list passed in.
        popupListener.profileView.postToMainThread(()->showRemoveError(statusCode, popupListener.contact));
    }

    @Override
    public void onSuccess() {
        popupListener.profileView.postToMainThread(()->onParticipantRemoved(chat, popupListener.contact, contactList));
    }
}
