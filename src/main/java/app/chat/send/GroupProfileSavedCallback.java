/*
 * Moves on to createGroupWithProfile whether or not the profile update worked, so a failed update
 * does not stop the participants from being added.
 */
package app.chat.send;

import com.ixnenex.library.models.Profile;

import app.callback.CompletionCallback;

class GroupProfileSavedCallback implements CompletionCallback {
    final GroupProfileCreator creator;
    final Profile profile;
    GroupProfileSavedCallback(GroupProfileCreator creator, Profile profile) {
        this.creator = creator;
        this.profile = profile;
    }
    @Override
    public void onSuccess() {
        creator.listener.chatController.createGroupWithProfile(creator.listener.chat, creator.listener.groupManager, creator.listener.groupJid, profile, creator.listener.callback);
    }

    @Override
    public void onError(int errorCode) {
        creator.listener.chatController.createGroupWithProfile(creator.listener.chat, creator.listener.groupManager, creator.listener.groupJid, profile, creator.listener.callback);
    }
}
