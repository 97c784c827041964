/*
 * A media message that adds a file's URL, type and page count, with the pages kept as a String.
 * getMessageCopy makes a new instance, lets fillMediaBasics copy the shared message and media
 * fields, then copies the three file fields.
 */
package com.ixnenex.core.sample.model;

public class FileMessage extends MediaMessage {

    private String mFilePages;

    private String mFileType;

    private String mFileUrl;

    @Override
    public AMessage getMessageCopy() {

        FileMessage fileMessage = new FileMessage();
        // Must run on the new object first, so that the inherited fields are set before the
        // file-specific ones.
        this.fillMediaBasics(fileMessage);
        fileMessage.setFileUrl(mFileUrl);
        fileMessage.setFileType(mFileType);
        fileMessage.setFilePages(mFilePages);

        return fileMessage;
    }

    public String getFilePages() {
        return mFilePages;
    }

    public String getFileType() {
        return mFileType;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public void setFilePages(String mFilePages) {
        this.mFilePages = mFilePages;
    }

    public void setFileType(String mFileType) {
        this.mFileType = mFileType;
    }

    public void setFileUrl(String mFileUrl) {
        this.mFileUrl = mFileUrl;
    }
}
