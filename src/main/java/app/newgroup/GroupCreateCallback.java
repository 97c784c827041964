/*
 * Completion callback for GroupManager.fetchGroup once a new group exists. On success it stores
 * the creation date as "yyyy-MM-dd HH:mm:ss" for the recent-chat entry, has the owning view post
 * the creation message and open the chat, and logs an analytics event. On error it still posts the
 * message and clears the view's creating flag.
 */
package app.newgroup;

import analytics.EventTracker;

import app.callback.CompletionCallback;

import app.contacts3.DatabaseHub;

import app.json.DateUtils2;

import com.ixnenex.core.sample.model.GroupChat;

import java.util.Date;

class GroupCreateCallback implements CompletionCallback {
    final GroupCreateView owner;
    final String groupId;
    final Date createdDate;
    final GroupChat chat;

     GroupCreateCallback(GroupCreateView parent, String id, Date createdDate, GroupChat chat) {
        owner = parent;
        groupId = id;
        this.createdDate = createdDate;
         this.chat = chat;

    }

    @Override
    public void onSuccess() {
        DatabaseHub.recentChatManager.updateCreationDate(
                groupId,
                DateUtils2.formatDateLocalized(createdDate,
                        "yyyy-MM-dd HH:mm:ss"));

        owner.sendGroupCreatedMessage(chat);
        // Sends only the text before the first '@' of the id, so "g1@host" gives "g1", plus the
        // participant count as a string.
        EventTracker.getInstance().trackEventWithParams("CLICK_CHATS_CREATE_NEW_GROUP",
                        new String[] {groupId.split("@")[0],
                                String.valueOf(owner.participants.size())});
    }

    @Override
    public void onError(int responseCode) {
        owner.sendGroupCreatedMessage(chat);
        owner.creating = false;
    }
}
