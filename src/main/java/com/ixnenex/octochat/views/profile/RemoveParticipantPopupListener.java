/*
 * Handles the confirmation popup for removing one group participant. onConfirm dismisses the
 * popups, shows a loader whose timeout handler shows a localized alert, and asks ChatManager to
 * update the current chat's participants with a one-item list. A RemoveParticipantCallback built
 * from this listener handles the result, reading its profile view and contact. onCancel dismisses
 * the popups and tracks a cancel event.
 */
package com.ixnenex.octochat.views.profile;

import analytics.EventTracker;

import app.chat.send.ChatController;
import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener used on participant remove option popup menu.
 */
class RemoveParticipantPopupListener implements PopupFactory.PopupListener2 {

    final ChatProfileView profileView;
    /**
     * The participant to remove; RemoveParticipantCallback reads it for its alerts and for the
     * removal update.
     */
    final Contact contact;

    /**
     * Initializes this object.
     *
     * @param profileView the profile view instance.
     * @param contact the contact marked for removal.
     */
    RemoveParticipantPopupListener(ChatProfileView profileView, Contact contact) {
        this.profileView = profileView;
        this.contact = contact;
    }

    /**
     * Called when the loader times out; hides it and shows
     * the timeout message to the user.
     *
     * @param contact the contact being removed.
     */
    private void showRemovingParticipant(Contact contact) {
        LoaderPopupView.getInstance().hide();
        // A null id puts an empty string into the "$contactName" placeholder.
        String username =  (contact.getId() != null) ? CommonUtils.normalizeContact(contact.getId()) : "";

        String loaderMessage = profileView.localize("remove_participant").replace("$contactName", username);
        // The profile view turns the localized text into its timeout message.
        loaderMessage = profileView.getLoaderTimeoutMessage(loaderMessage);

        App.instance.showAlertPopup(loaderMessage);
    }

    @Override
    public void onConfirm(PopupFactory.PopupItem item) {
        ChatActionController.getInstance().dismissPopups();

        List<Contact> mContactList = new ArrayList<>();
        final List<String> mContactIdList = new ArrayList<>();
        new ChatController();
        // With a null id nothing is sent and the error is only logged; the popups have already
        // been dismissed.
        if (contact.getId() != null) {
            mContactList.add(contact);

            mContactIdList.add(contact.getId());
            // The lambda runs only if the loader times out before it is hidden.
            LoaderPopupView.getInstance().showOnMainThread(()->showRemovingParticipant(contact));
            final AChat currentChat = profileView.chatModel.mChat;
            // The same one-item list is handed to the callback, which later removes the matching
            // vcards from the group view.
            ChatManager.getInstance().updateParticipants(currentChat,
                    mContactList,new RemoveParticipantCallback(RemoveParticipantPopupListener.this, currentChat,mContactList));
        } else {
            Logger2.error(ChatProfileView.TAG, "Contact ID is null!!!");
        }
    }

    @Override
    public void onCancel(PopupFactory.PopupItem item) {
        ChatActionController.getInstance().dismissPopups();
        // The cancel event is tracked with the contact's phone and the analytics chat id.
        EventTracker.getInstance().trackEventWithChatType("VIEW_GROUP_REMOVE_PARTICIPANT_CANCEL",contact.getPhoneNumber(),new String[]{profileView.analyticsChatId},profileView.chatModel.getChatRealType());
    }
}
