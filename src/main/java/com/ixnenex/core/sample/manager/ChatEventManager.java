/*
 * Fans chat-related responses from the shared bus out to in-app listeners. onResponse matches the
 * envelope's request action, checks that its event has the expected result type, unpacks it and
 * calls a private receive method, which loops over every registered ChatEventListener. Chat
 * creation also goes to one extra notification listener after the regular ones. init must run once
 * to register with the bus.
 */
package com.ixnenex.core.sample.manager;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;

import java.util.ArrayList;
import java.util.List;

import bus.ResponseListener;

import app.event.PersonInfo;
import app.event.ChatItem;
import app.event.ContactItem;
import app.event.CoreResult;

import app.service.message.ServiceEnvelope;

public enum ChatEventManager {
    INSTANCE;

    private static final String TAG = ChatEventManager.class.getName();
    /**
     * Plain ArrayList rules apply here. Duplicates are kept and notified twice, and null entries
     * are skipped at dispatch. A listener that registers or unregisters from inside a callback
     * makes the for-each throw ConcurrentModificationException.
     */
    private List<ChatEventListener> mListeners = new ArrayList<>();
    /**
     * Single slot: each setter call replaces the previous notification listener, and passing null
     * turns it off.
     */
    private ChatCreationNeedsNotificationListener mOCCNNListener = null;

    public interface ChatEventListener {

        public void onChatCreationReceived(AChat a_chat);

        public void onChatInformationChangeReceived(String chatId, String newGrandchatName, String cardToken, String subject, String iconId, boolean aes128Encryption);

        public void onChatUserAdded(String chatId, Contact user);

        public void onChatUserRemoved(String chatId, Contact user);

        public void onChatAdminChanged(String chatId, Contact user);

    }

    public interface ChatCreationNeedsNotificationListener {

        public void onChatCreationNeedsNotification(AChat a_chat);
    }

    private void receiveChatAdminChanged(String a_chatId, Contact a_user) {

        for (ChatEventListener l_listener : mListeners) {
            if (l_listener != null) {
                l_listener.onChatAdminChanged(a_chatId, a_user);
            }
        }
    }

    private void receiveChatUserRemoved(String a_chatId, Contact a_user) {

        for (ChatEventListener l_listener : mListeners) {
            if (l_listener != null) {
                l_listener.onChatUserRemoved(a_chatId, a_user);
            }
        }
    }

    private void receiveChatUserAdded(String a_chatId, Contact a_user) {

        for (ChatEventListener l_listener : mListeners) {
            if (l_listener != null) {
                l_listener.onChatUserAdded(a_chatId, a_user);
            }
        }
    }

    /**
     * Passes its six arguments unchanged and in the same order to each listener's
     * onChatInformationChangeReceived.
     */
    private void receiveChatInformationChanged(
            String newGrandchatName, String cardToken, String subject, String iconId, String aes128Encryption, boolean aLaCommande) {

        for (ChatEventListener l_listener : mListeners) {
            if (l_listener != null) {
                l_listener.onChatInformationChangeReceived(
                        newGrandchatName, cardToken, subject, iconId, aes128Encryption, aLaCommande);
            }
        }
    }

    private void receiveNewChat(AChat a_chat) {

        for (ChatEventListener l_listener : mListeners) {
            if (l_listener != null) {
                l_listener.onChatCreationReceived(a_chat);
            }
        }

        // Runs after every ChatEventListener has seen the new chat.
        if (mOCCNNListener != null) {
            mOCCNNListener.onChatCreationNeedsNotification(a_chat);
        }
    }

    @ResponseListener
    public void onResponse(ServiceEnvelope a_response) {

        // An action that matches no branch, or an event of the wrong type for its branch, is
        // ignored without notifying anyone.
        if ("groupCreationReceived".equals(a_response.request.action)) {

            CoreResult l_coreResult = a_response.event;
            if (l_coreResult instanceof ChatItem) {

                ChatItem l_chatItem = (ChatItem) l_coreResult;
                receiveNewChat(l_chatItem.getChat());
            }

        } else if ("groupInformationChanged".equals(a_response.request.action)
                || "contactProfileChanged".equals(a_response.request.action)) {

            // Group information changes and contact profile changes share this path, and both must
            // carry a PersonInfo.
            CoreResult l_coreResult = a_response.event;
            if (l_coreResult instanceof PersonInfo) {

                PersonInfo l_personInfo = (PersonInfo) l_coreResult;
                // The PersonInfo fields map in order onto the listener arguments: getFirstName
                // fills the first one and isVerified the boolean.
                receiveChatInformationChanged(
                        l_personInfo.getFirstName(),
                        l_personInfo.getLastName(),
                        l_personInfo.getPhone(),
                        l_personInfo.getEmail(),
                        l_personInfo.getNickname(),
                        l_personInfo.isVerified());
            }
        } else if ("groupUserAdded".equals(a_response.request.action)) {

            CoreResult l_coreResult = a_response.event;
            if (l_coreResult instanceof ContactItem) {

                ContactItem l_contactItem = (ContactItem) l_coreResult;
                // The item's name is passed as the chat id and its contact as the user, and the
                // removed and admin branches below use the same mapping.
                receiveChatUserAdded(l_contactItem.getName(), l_contactItem.getContact());
            }
        } else if ("groupUserRemoved".equals(a_response.request.action)) {

            CoreResult l_coreResult = a_response.event;
            if (l_coreResult instanceof ContactItem) {

                ContactItem l_contactItem = (ContactItem) l_coreResult;
                receiveChatUserRemoved(l_contactItem.getName(), l_contactItem.getContact());
            }
        } else if ("groupAdminChanged".equals(a_response.request.action)) {

            CoreResult l_coreResult = a_response.event;
            if (l_coreResult instanceof ContactItem) {

                ContactItem l_contactItem = (ContactItem) l_coreResult;
                receiveChatAdminChanged(l_contactItem.getName(), l_contactItem.getContact());
            }
        }
    }

    public void init() {

        // onResponse only receives bus posts after this registration.
        BusSingleton.INSTANCE.register(this);
    }

    public void register(ChatEventListener a_listener) {
        mListeners.add(a_listener);
    }

    public void setOnChatCreationNeedsNotificationListener(ChatCreationNeedsNotificationListener a_OCCNNListener) {
        mOCCNNListener = a_OCCNNListener;
    }

    public void unregister(ChatEventListener a_listener) {
        // remove drops only the first equal entry, so a listener registered twice stays registered
        // once.
        mListeners.remove(a_listener);
    }
}
