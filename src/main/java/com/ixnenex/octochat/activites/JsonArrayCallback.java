package com.ixnenex.octochat.activites;

import com.ixnenex.octochat.views.chat.ChatMediaPreviewView;

import java.util.List;

import org.json.JSONArray;

/**
 * Callback for media preview with JSON array from preview view.
 * Passes the array on to send the shared media to the contacts.
 */
class JsonArrayCallback implements ChatMediaPreviewView.OnMediaChangedListener {

    private final ChatActionController parent;
    private final List contacts;

    JsonArrayCallback(ChatActionController parent, List contacts) {
        this.parent = parent;
        this.contacts = contacts;
    }

    @Override
    public void onMediaChanged(JSONArray jsonArray) {
        // Every media change resends the whole current array to all captured contacts.
        parent.sendSharedMedia(contacts, jsonArray);
    }
}
