/*
 * Once the group exists, sets its profile with the uploaded image URL, title and description, then
 * continues to GroupProfileSavedCallback. A creation error goes straight to the caller.
 */
package app.chat.send;

import com.ixnenex.library.models.Profile;

import app.callback.CompletionCallback;

class GroupProfileCreator implements CompletionCallback {
    final GroupImageUploadListener listener;
    final String imageUrl;
    GroupProfileCreator(GroupImageUploadListener listener, String imageUrl) {
        this.listener = listener;
        this.imageUrl = imageUrl;
    }
    @Override
    public void onSuccess() {

        final Profile profile = new Profile();
        profile.setJid(listener.groupJid);
        profile.setImage(imageUrl);
        profile.setNickName(listener.chat.getTitle());
        profile.setStatus(listener.chat.getDescription());

        listener.groupManager.updateGroupInfo(profile, new GroupProfileSavedCallback(this,profile));
    }

    @Override
    public void onError(int errCode) {
        listener.callback.onError(errCode);
    }
}
