package com.ixnenex.octochat.views.profile;

import analytics.EventTracker;

import app.callback.CompletionCallback;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatGroupView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MainThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that implements a callback to reload the chat view
 * after participants have been added to a group.
 */
class GroupParticipantsAddCallback implements CompletionCallback {

    final ChatProfileView profileView;
    final List<Contact> contacts;

    /**
     * Called on the main thread, displays an alert that informs
     * the user that the contacts could not be added to the group chat.
     */
    private void showAddError() {
        LoaderPopupView.getInstance().hide();
        App.instance.showAlertPopup(profileView.localize("failed_to_add_group_contact"));
    }

    /**
     * Called on the main thread, after a list of users were added
     * to a group conversation.
     *
     * @param contacts the contacts that were added to the chat.
     */
    private void addGroupParticipants(List<Contact> contacts) {
        // Refresh runs before the loader is hidden, so the spinner stays up until the chat reload
        // has been requested.
        profileView.refreshChatAfterJoin(profileView.chatModel.getId(), null);
        LoaderPopupView.getInstance().hide();

        ChatView chatView = ChatContactManager.getInstance().chatView;
        // Tagging lists and analytics are only updated when the open chat view is a group view;
        // otherwise only the refresh happens.
        if (chatView instanceof ChatGroupView) {
            ChatGroupView groupView = (ChatGroupView) chatView;

            List<Vcard> vcardList = groupView.getTaggingList();

            //send one add group participants event listing all participants
            List<String> allRecepientIds = new ArrayList<>();
            // The chat id goes first, so the tracked array is always one longer than the non-null
            // contacts, e.g. 3 contacts give 4 ids.
            allRecepientIds.add(profileView.analyticsChatId);
            for (Contact contact : contacts) {
                // The vcard is added before the null check, so a null contact still reaches the
                // vcard manager but contributes no phone.
                com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().addVcard(vcardList, contact);
                if (contact != null) {
                    String phone = contact.getPhoneNumber();
                    allRecepientIds.add(phone);
                }
            }
            EventTracker.getInstance().trackEventWithChatType("VIEW_GROUP_ADD_PARICIPANTS",profileView.analyticsPhone,allRecepientIds.toArray(new String[0]),profileView.chatModel.getChatRealType());
        }
    }

    /**
     * @param profileView the host view.
     * @param contacts the list of contacts added to the chat.
     */
    GroupParticipantsAddCallback(ChatProfileView profileView, List<Contact> contacts) {
        this.profileView = profileView;
        this.contacts = contacts;
    }

    @Override
    public void onError(int statusCode) {
        // Completion may arrive off the main thread; UI work is always posted to it.
        MainThread.INSTANCE.run(()->showAddError());
    }

    @Override
    public void onSuccess() {
        MainThread.INSTANCE.run(()->addGroupParticipants(contacts));
    }
}
