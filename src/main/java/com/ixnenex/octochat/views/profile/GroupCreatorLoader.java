package com.ixnenex.octochat.views.profile;

import app.callback.CompletionCallback;
import app.contacts3.DatabaseHub;


/**
 * Utility class that fetches the profile data of the group creator,
 * and updates the subheader label of the chat/profile view to display
 * the creator's name and the group creation date.
 * <p>
 * Data is fetched using a callback.
 */
class GroupCreatorLoader implements CompletionCallback {

    final ChatProfileView profileView;
    final String subtitle;

    @Override
    public void onSuccess() {
        // The returned string is used as the id whose profile is fetched; null or empty skips the
        // fetch and leaves the label as it is.
        String creatorMessageId = DatabaseHub.recentChatManager.getChatCreator(profileView.chatModel.getId());

        if (creatorMessageId != null && !creatorMessageId.isEmpty()) {
            com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().fetchProfile(creatorMessageId,new CreatorLabelCallback(GroupCreatorLoader.this));
        }
    }

    /**
     * Initializes this object.
     *
     * @param profileView the view that displays the group information that will be
     *                    updated after this operation completed successfully.
     * @param subtitle the string that displays the group creation date.
     */
    GroupCreatorLoader(ChatProfileView profileView, String subtitle) {
        this.profileView = profileView;
        this.subtitle = subtitle;
    }

    @Override
    public void onError(int i) {

    }
}
