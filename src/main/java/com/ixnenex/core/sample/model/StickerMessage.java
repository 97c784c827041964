/*
 * A picture message that also carries a package ID; getMessageCopy reuses the parent's picture
 * fill and then adds the ID.
 */
package com.ixnenex.core.sample.model;

public class StickerMessage extends PictureMessage {
    private String mPackageID;

    @Override
    public AMessage getMessageCopy() {
        StickerMessage stickerMessage = new StickerMessage();
        // Copies the inherited picture fields; the next line is needed or the copy would lose its
        // package ID.
        fillPictureBasics(stickerMessage);
        stickerMessage.setPackageID(mPackageID);
        return stickerMessage;
    }

    public String getPackageID() {
        return mPackageID;
    }

    public void setPackageID(String packageID) {
        mPackageID = packageID;
    }
}
