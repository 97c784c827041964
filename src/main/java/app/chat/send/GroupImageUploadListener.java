/*
 * Receives the result of the group-picture upload and creates the group under the already
 * generated jid either way. After an upload, GroupProfileCreator carries on with the uploaded URL;
 * after an upload error, GroupNoImageHandler carries on without a picture. Its fields are read
 * directly by those later steps.
 */
package app.chat.send;

import com.ixnenex.core.sample.model.GroupChat;

import app.call2.GroupManager;

import app.callback.DetailsCallback;
import app.callback.StringResultCallback;

class GroupImageUploadListener implements DetailsCallback {
    final ChatController chatController;
    final GroupManager groupManager;
    final String groupJid;
    final GroupChat chat;
    final StringResultCallback callback;
    GroupImageUploadListener(ChatController chatController, GroupManager groupManager, String groupJid, GroupChat chat, StringResultCallback callback) {
        this.chatController = chatController;
        this.groupManager = groupManager;
        this.groupJid = groupJid;
        this.chat = chat;
        this.callback = callback;
    }


    @Override
    public void onIdReceived(String string) {

    }

    @Override
    public void onDetailsLoaded(String imageUrl, String imageLocalPath, String imageUrlHighQuality, int byteSize) {

        groupManager.createGroup(groupJid, new GroupProfileCreator(this,imageUrl));
    }

    @Override
    public void onError(int errCode) {
        //Try create group without image set

        groupManager.createGroup(groupJid, new GroupNoImageHandler(this));
    }
}
