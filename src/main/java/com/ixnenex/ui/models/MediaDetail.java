package com.ixnenex.ui.models;

import com.google.gson.annotations.SerializedName;

/**
 * Bean class for media message.
 */
public class MediaDetail {
    /**
     * Fields without an annotation, such as caption, dataTransferred, duration and progressStatus,
     * map to JSON keys spelled like the field names.
     */
    private String caption;
    private String dataTransferred;
    private String duration;
    @SerializedName("file_name")
    private String fileName;
    /**
     * This key uses a hyphen, unlike the underscore keys around it; renaming it breaks reading
     * existing JSON.
     */
    @SerializedName("file-pages")
    private String filePages;
    @SerializedName("file_size")
    private String fileSize;
    @SerializedName("file_type")
    private String fileType;
    @SerializedName("file_url")
    private String fileUrl;
    /**
     * Flag stored as an int, per the getter's doc 1 or 0; a missing key reads as 0.
     */
    @SerializedName("is_downloaded")
    private int isDownloaded;
    /**
     * The JSON key is isFromGallery while the Java name is isMusicFile; both spellings must stay
     * as they are for stored data to match.
     */
    @SerializedName("isFromGallery")
    private boolean isMusicFile;
    @SerializedName("is_uploading")
    private int isUploading;
    @SerializedName("local_path")
    private String localPath;
    /**
     * Several URLs packed into one string; this class does not split them.
     */
    @SerializedName("multiple_file_urls")
    private String multipleFileUrls;
    @SerializedName("multiple_local_path")
    private String multipleImagesPath;
    @SerializedName("multiple_thumb_images")
    private String multipleThumbImages;
    /**
     * Maps package_id to the sticker package field.
     */
    @SerializedName("package_id")
    private String stickerPackage;
    @SerializedName("thumb_image")
    private String thumbImage;
    private String progressStatus;

    /**
     * Gets caption of media.
     *
     * @return the caption
     */
    public String getCaption() {
        // Concatenating onto an empty string turns a null caption into the text "null" instead of
        // returning null.
        return "" + caption;
    }

    /**
     * Gets data transferred.
     *
     * @return the data transferred
     */
    public String getDataTransferred() {
        return dataTransferred;
    }

    /**
     * Gets duration of media.
     *
     * @return the duration
     */
    public String getDuration() {
        return duration;
    }

    /**
     * Gets file name.
     *
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    public String getFilePages() {
        return filePages;
    }

    /**
     * Gets file size.
     *
     * @return the file size
     */
    public String getFileSize() {
        return fileSize;
    }

    /**
     * Gets file type.
     *
     * @return the file type
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * Gets file url.
     *
     * @return the file url
     */
    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * Return 1 for file is already downloaded or 0 for file is not downloaded.
     *
     * @return isDownloaded is downloaded
     */
    public int getIsDownloaded() {
        return isDownloaded;
    }

    /**
     * Return 1 for file is uploading or 0 for file is not uploading to server.
     *
     * @return isUploading is uploading
     */
    public int getIsUploading() {
        return isUploading;
    }

    /**
     * Gets local path of media file.
     *
     * @return the local path
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Gets progress status.
     *
     * @return the progress status
     */
    public String getProgressStatus() {
        return progressStatus;
    }

    /**
     * Gets sticker package.
     *
     * @return the sticker package
     */
    public String getStickerPackage() {
        return stickerPackage;
    }

    /**
     * Gets thumb image.
     *
     * @return the thumb image
     */
    public String getThumbImage() {
        return thumbImage;
    }

    /**
     * Return true if music file is created from gallery else false.
     *
     * @return the is music file
     */
    public boolean isMusicFile() {
        return isMusicFile;
    }

    /**
     * Sets caption.
     *
     * @param caption media caption
     */
    public void setCaption(String caption) {
        // The stored value is never null: a null argument is saved as the text "null".
        this.caption = "" + caption;
    }

    /**
     * Sets data transferred.
     *
     * @param dataTransferred data transferred
     */
    public void setDataTransferred(String dataTransferred) {
        this.dataTransferred = dataTransferred;
    }

    /**
     * Sets duration.
     *
     * @param duration the duration
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Sets file name.
     *
     * @param fileName the file name
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePages(String filePages) {
        this.filePages = filePages;
    }

    /**
     * Sets file size.
     *
     * @param fileSize the file size
     */
    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Sets file type.
     *
     * @param fileType the file type
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Sets file url.
     *
     * @param fileUrl the file url
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * Sets 1 if file is already downloaded else 0.
     *
     * @param isDownloaded Set 1 if file is already downloaded else 0
     */
    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    /**
     * Sets 1 if file is uploading to server else 0.
     *
     * @param isUploading Set 1 if file is uploading to server else 0
     */
    public void setIsUploading(int isUploading) {
        this.isUploading = isUploading;
    }

    /**
     * Sets local path.
     *
     * @param localPath the local path
     */
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Sets to true for music file else false.
     *
     * @param isMusicFile the is music file
     */
    public void setMusicFile(boolean isMusicFile) {
        this.isMusicFile = isMusicFile;
    }

    /**
     * Sets progress status.
     *
     * @param progressStatus progress status
     */
    public void setProgressStatus(String progressStatus) {
        this.progressStatus = progressStatus;
    }

    /**
     * Sets sticker package.
     *
     * @param stickerPackage Sticker package
     */
    public void setStickerPackage(String stickerPackage) {
        this.stickerPackage = stickerPackage;
    }

    /**
     * Sets thumb image.
     *
     * @param thumbImage the thumb image
     */
    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }
}
