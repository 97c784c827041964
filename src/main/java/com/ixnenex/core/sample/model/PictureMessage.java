/*
 * A media message that adds a picture URL and a base64 preview string. fillPictureBasics copies
 * the media fields through fillMediaBasics, then copies these two, and getMessageCopy applies it
 * to a new PictureMessage so that a copy keeps the subclass type and its fields.
 */
package com.ixnenex.core.sample.model;

import com.ixnenex.utils.Logger;

public class PictureMessage extends MediaMessage {
    private String mBase64Preview;
    private String mPictureUrl;
    public void fillPictureBasics(PictureMessage pictureMessage) {
        // A null target is ignored, as in fillMediaBasics.
        if (pictureMessage == null) {
            return;

        }
        fillMediaBasics(pictureMessage);
        pictureMessage.setBase64PreviewPicture(mBase64Preview);
        pictureMessage.setPictureUrl(mPictureUrl);
    }

    @Override
    public AMessage getMessageCopy() {
        PictureMessage pictureMessage = new PictureMessage();
        fillPictureBasics(pictureMessage);
        return pictureMessage;
    }
    public String getPictureUrl() {
        // Writes a debug log line with the URL each time the getter is called.
        Logger.debug("PICTUREURL", "url=" + mPictureUrl);
        return mPictureUrl;
    }
    public String getBase64PreviewPicture() {
        return mBase64Preview;
    }
    public void setBase64PreviewPicture(String mBase64Preview) {
        this.mBase64Preview = mBase64Preview;
    }
    public void setPictureUrl(String mPictureUrl) {
        this.mPictureUrl = mPictureUrl;
    }
}
