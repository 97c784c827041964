/*
 * Text chat message holding a main text, a separate Arabic text and the fields of a link preview:
 * address, title, description, image and the original link. All are nullable strings set and read
 * through plain accessors with no checks or defaults. The colour fields have no accessors here.
 */
package com.ixnenex.core.sample.model;

public class TextMessage extends AMessage {
    private String mArabicText;
    private String mText;
    private String mbgColor;
    private String mTextColor;
    private String mLinkAddress;
    private String mLinkTitle;
    private String mLinkDescription;
    private String mLinkImage;
    /**
     * Kept apart from mLinkAddress, so the preview address and the original link may hold
     * different values.
     */
    private String mOriginalLink;

    public String getArabicText() {
        return mArabicText;
    }

    public String getLinkAddress() {
        return mLinkAddress;
    }

    public String getLinkDescription() {
        return mLinkDescription;
    }

    public String getLinkImage() {
        return mLinkImage;
    }

    public String getLinkTitle() {
        return mLinkTitle;
    }

    public String getOriginalLink() {
        return mOriginalLink;
    }

    public String getText() {
        return mText;
    }

    public void setArabicText(String arabicText) {
        mArabicText = arabicText;
    }

    public void setLinkAddress(String linkAddress) {
        mLinkAddress = linkAddress;
    }

    public void setLinkDescription(String linkDescription) {
        mLinkDescription = linkDescription;
    }

    public void setLinkImage(String linkImage) {
        mLinkImage = linkImage;
    }

    public void setLinkTitle(String linkTitle) {
        mLinkTitle = linkTitle;
    }

    public void setOriginalLink(String originalLink) {
        mOriginalLink = originalLink;
    }

    public void setText(String text) {
        mText = text;
    }
}
