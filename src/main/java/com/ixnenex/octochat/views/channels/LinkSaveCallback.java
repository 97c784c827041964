/*
 * Handles the answer to a link verify request started by ChannelEditor.saveLink, and moves that
 * work onto the main thread because it touches the channel and the UI. Here status 0 means
 * refusal: the loader is hidden and the server's message is shown. Any other status sets the new
 * link and, with sync on, sends a "LINK" update whose LinkRevertCallback keeps the old link. A
 * null response shows a failed_to_change_link alert.
 */
package com.ixnenex.octochat.views.channels;

import com.ixnenex.model.Channel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

import app.listener.JsonObjectListener;

class LinkSaveCallback implements JsonObjectListener {

    final ChannelEditor editor;
    final String link;

    LinkSaveCallback(ChannelEditor editor, String link) {
        this.editor = editor;
        this.link = link;
    }

    @Override
    public void onJsonObject(JSONObject obj) {
        LinkSaveCallback self = this;
        editor.postToMainThread(
                () -> self.applyLinkResponse(obj, link)
        );
    }

    private void applyLinkResponse(JSONObject obj, String link) {
        if (obj != null) {

            if (obj.optInt("status") == 0) {
                LoaderPopupView.getInstance().hide();
                App.instance.showAlertPopup(obj.optString("message"));
            } else {

                Channel channel = editor.channel;
                if (channel != null) {

                    // Read before setLink so LinkRevertCallback can restore it if the update
                    // fails.
                    String previous = channel.getLink();
                    channel.setLink(link);
                    LoaderPopupView.getInstance().hide();

                    if (editor.syncEnabled) {
                        String action = "LINK";
                        editor.sendChannelUpdate(action,
                                new LinkRevertCallback(this, previous));
                    } else {
                        editor.setNavigationFlag(true);
                    }
                }
            }
        } else {
            App.instance.showAlertPopup(
                    editor.localize("failed_to_change_link"));
            LoaderPopupView.getInstance().hide();
        }
    }
}
