package com.ixnenex.octochat.views.profile;

import app.json.DateUtils2;
import app.listener.VcardListener;
import app.util.CommonUtils;

import com.ixnenex.model.Vcard;

import java.util.Date;

/**
 * Utility class that implements a callback to update the subheader label of
 * the chat/profile view, after the group creator's profile data is available.
 */
class CreatorLabelCallback implements VcardListener {

    final GroupCreatorLoader loader;

    /**
     * Called on the main thread, displays the group creator's name
     * followed by the group creation date.
     *
     * @param groupCreationDate the formatted creation date.
     */
    private void updateCreatorLabel(String groupCreationDate) {
        String groupCreator = loader.profileView.chatModel.getGroupCreator();

        // An empty subtitle falls back to the stored creation date; a null subtitle would throw
        // here.
        if (groupCreationDate.isEmpty()) {
            Date creationDate = loader.profileView.chatModel.getGroupCreationDate();
            if (creationDate != null) {
                groupCreationDate = DateUtils2.formatDateLocalized(creationDate ,"dd MMMM yyyy");
            }
            else {
                groupCreationDate = "";
            }
        }
        // Without a known creator the label is left unchanged.
        if (groupCreator != null) {
            // In RTL layouts an LTR mark keeps the creator name from being reordered next to the
            // localized text.
            if (loader.profileView.isRtlLayout())
                groupCreator = CommonUtils.addLtrMark(groupCreator);

            String label;
            if (!groupCreationDate.isEmpty()) {
                // Builds "creator on date", e.g. "Ann on 05 March 2021"; without a date only the
                // name is shown.
                label = groupCreator.concat(" " + loader.profileView.localize("on") + " ").concat(groupCreationDate);
            }
            else {
                label = groupCreator;
            }
            loader.profileView.profileHeader.setSubFirstLabelText(label);
        }
    }

    /**
     * Initializes this object.
     *
     * @param loader the loader that initiated this callback.
     */
    CreatorLabelCallback(GroupCreatorLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onVcard(Vcard vcard) {
        // The vcard itself is ignored; the label is rebuilt from the chat model and the subtitle
        // given to the loader.
        loader.profileView.postToMainThread(()->updateCreatorLabel(loader.subtitle));
    }
}
