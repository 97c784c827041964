/*
 * On a failed channel update it puts back the link held before the change, reaching the channel
 * through the LinkSaveCallback's editor; a success changes nothing.
 */
package com.ixnenex.octochat.views.channels;

class LinkRevertCallback implements ChannelEditor.SaveCallback {

    final LinkSaveCallback outer;
    final String link;

    LinkRevertCallback(LinkSaveCallback outer, String link) {
        this.outer = outer;
        this.link = link;
    }

    @Override
    public void onResult(boolean success) {
        if (!success) {
            outer.editor.channel.setLink(link);
        }
    }


}
