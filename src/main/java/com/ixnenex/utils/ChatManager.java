/*
 * Holds one in-memory map of chats keyed by chat id, shared through the enum singleton. init
 * replaces the map, and addChats calls init when no map exists yet or merges otherwise, so a later
 * chat with the same id replaces the earlier one.
 */
package com.ixnenex.utils;

import androidx.annotation.Nullable;

import com.ixnenex.core.sample.model.AChat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum ChatManager {
    INSTANCE;

    private Map<String, AChat> mChats;

    public void addChats(List<AChat> chats) {

        if (mChats == null) {
            init(chats);
            return;
        }

        for (AChat chat : chats) {
            addChat(chat);
        }
    }

    public AChat getChatFromId(String id) {

        if (mChats == null) {
            return null;
        }

        return mChats.get(id);
    }

    public void init(@Nullable List<AChat> chats) {
        mChats = new HashMap<>();

        if (chats == null) {
            return;
        }

        for (AChat chat : chats) {
            addChat(chat);
        }
    }

    /**
     * Needs the map from init or addChats first.
     */
    public void addChat(AChat chat) {
        mChats.put(chat.getId(), chat);
    }

    public void resetContacts() {
        if (mChats == null) {
            return;
        }
        mChats.clear();
    }

}
