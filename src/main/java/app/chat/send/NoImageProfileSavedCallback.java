/*
 * Same as GroupProfileSavedCallback for the no-picture path: either result of the profile update
 * leads to createGroupWithProfile with the prepared profile.
 */
package app.chat.send;

import com.ixnenex.library.models.Profile;

import app.callback.CompletionCallback;

class NoImageProfileSavedCallback implements CompletionCallback {
    final GroupNoImageHandler handler;
    final Profile profile;
    NoImageProfileSavedCallback(GroupNoImageHandler handler, Profile profile) {
        this.handler = handler;
        this.profile = profile;
    }
    @Override
    public void onError(int errorCode) {
        handler.listener.chatController.createGroupWithProfile(handler.listener.chat, handler.listener.groupManager, handler.listener.groupJid, profile, handler.listener.callback);
    }

    @Override
    public void onSuccess() {
        handler.listener.chatController.createGroupWithProfile(handler.listener.chat, handler.listener.groupManager, handler.listener.groupJid, profile, handler.listener.callback);
    }
}
