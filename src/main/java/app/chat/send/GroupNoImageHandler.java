/*
 * Once the group exists without a picture, sets its profile (title as nickname, description as
 * status, no image) and continues to NoImageProfileSavedCallback. A creation error goes straight
 * to the caller.
 */
package app.chat.send;

import com.ixnenex.library.models.Profile;

import app.callback.CompletionCallback;

class GroupNoImageHandler implements CompletionCallback {
    final GroupImageUploadListener listener;
    GroupNoImageHandler(GroupImageUploadListener listener)
    {
        this.listener = listener;
    }
    @Override
    public void onSuccess() {

        final Profile profile = new Profile();
        profile.setJid(listener.groupJid);
        profile.setImage(null);
        profile.setNickName(listener.chat.getTitle());
        profile.setStatus(listener.chat.getDescription());

        listener.groupManager.updateGroupInfo(profile, new NoImageProfileSavedCallback(this,profile));

    }

    @Override
    public void onError(int errorCode) {
        listener.callback.onError(errorCode);
    }
}
