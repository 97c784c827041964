/*
 * Base for messages with attached media, holding caption, file details, local and server paths, a
 * thumbnail, and flags and counters for transfer state. fillMediaBasics copies a chosen set of
 * these fields onto another MediaMessage after the inherited AMessage fields, and getMessageCopy
 * and the subclasses' copy methods are built on it. Subclasses add their own fields, then chain
 * down to this method.
 */
package com.ixnenex.core.sample.model;

/**
 * model class for MediaMessage
 */
public class MediaMessage extends AMessage {

    private String mCaption;
    private String mCompressedLocalPath;
    /**
     * This field, the data and status counters, and the skip-upload flag are not copied by
     * fillMediaBasics, so a copy starts with null, 0 or false in them.
     */
    private String mCompressionProgress;
    private long mDataTransferred;
    private int mDownloadStatus;
    private String mDuration;
    private String mFileName;
    private String mFileSize;
    private boolean mIsAvailableLocally;
    private boolean mIsSelected;
    private String mOriginalLocalPath;
    private String mServerUrl;
    private String mThumbImage;
    private boolean mIsUploadingCancelled;
    private boolean mSkipUpload;
    private int mUploadStatus;
    private int mProgress;

    /**
     * Don't forget to fill this object with basic AMessage attributes in case of super.getMessageCopy()
     *
     * @param mediaMessage {@link MediaMessage}
     */
    public void fillMediaBasics(MediaMessage mediaMessage) {
        // A null target is ignored, so the copy methods can pass their new object without checking
        // it.
        if (mediaMessage == null) {
            return;
        }
        // The inherited AMessage fields are copied before the media fields.
        fillAMessageBasics(mediaMessage);
        mediaMessage.setCaption(mCaption);
        mediaMessage.setIsAvailableLocally(mIsAvailableLocally);
        mediaMessage.setUploadingCancelled(mIsUploadingCancelled);
        mediaMessage.setFileName(mFileName);
        mediaMessage.setServerUrl(mServerUrl);
        mediaMessage.setThumbImage(mThumbImage);
        mediaMessage.setDuration(mDuration);
        mediaMessage.setFileSize(mFileSize);
        // Progress and the selection flag are copied, but not the upload or download status, so a
        // copy may show progress with no matching status.
        mediaMessage.setProgress(mProgress);
        mediaMessage.setIsSelected(mIsSelected);
        mediaMessage.setOriginalLocalPath(mOriginalLocalPath);
        mediaMessage.setCompressedLocalPath(mCompressedLocalPath);
    }

    @Override
    public AMessage getMessageCopy() {

        // The copy is a plain MediaMessage even when this object is a subclass, unless the
        // subclass overrides this method.
        MediaMessage mediaMessage = new MediaMessage();
        fillMediaBasics(mediaMessage);

        return mediaMessage;
    }

    public String getCaption() {
        // Never returns null: a missing caption is returned as "".
        if (mCaption == null) {
            return "";
        }
        return mCaption;
    }

    public String getCompressedLocalPath() {
        return mCompressedLocalPath;
    }

    public String getCompressionProgress() {
        return mCompressionProgress;
    }

    public long getDataTransferred() {
        return mDataTransferred;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public boolean isAvailableLocally() {
        return mIsAvailableLocally;
    }

    /**
     * Returns the selection flag; the doubled "Is" in the name is the name callers use.
     */
    public boolean isIsSelected() {
        return mIsSelected;
    }

    public String getOriginalLocalPath() {
        return mOriginalLocalPath;
    }

    public int getProgress() {
        return mProgress;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public String getThumbImage() {
        return mThumbImage;
    }

    public boolean isUploadingCancelled() {
        return mIsUploadingCancelled;
    }

    public int getUploadStatus() {
        return mUploadStatus;
    }

    public void setCaption(String mCaption) {
        this.mCaption = mCaption;
    }

    public void setCompressedLocalPath(String mCompressedLocalPath) {
        this.mCompressedLocalPath = mCompressedLocalPath;
    }

    public void setCompressionProgress(String mCompressionProgress) {
        this.mCompressionProgress = mCompressionProgress;
    }

    public void setDataTransferred(long mDataTransferred) {
        this.mDataTransferred = mDataTransferred;
    }

    public void setDownloadStatus(int mDownloadStatus) {
        this.mDownloadStatus = mDownloadStatus;
    }

    public void setDuration(String mDuration) {
        this.mDuration = mDuration;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public void setFileSize(String mFileSize) {
        this.mFileSize = mFileSize;
    }

    public void setIsAvailableLocally(boolean mIsAvailableLocally) {
        this.mIsAvailableLocally = mIsAvailableLocally;
    }

    public void setIsSelected(boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }

    public void setOriginalLocalPath(String mOriginalLocalPath) {
        this.mOriginalLocalPath = mOriginalLocalPath;
    }

    public void setProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    public void setServerUrl(String mServerUrl) {
        this.mServerUrl = mServerUrl;
    }

    public void setThumbImage(String mThumbImage) {
        this.mThumbImage = mThumbImage;
    }

    public void setUploadingCancelled(boolean mIsUploadingCancelled) {
        this.mIsUploadingCancelled = mIsUploadingCancelled;
    }

    public void setUploadStatus(int mUploadStatus) {
        this.mUploadStatus = mUploadStatus;
    }

}
