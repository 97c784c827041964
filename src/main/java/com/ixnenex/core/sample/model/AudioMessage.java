package com.ixnenex.core.sample.model;

/**
 * This class is a subclass of MediaMessage holding an audio message and its URL.
 */
public class AudioMessage extends MediaMessage {
    /**
     * Audio url
     */
    private String mAudioUrl;
    /**
     * isMusicFile
     */
    private boolean isMusicFile;
    /**
     * is voice note playing
     */
    private boolean isPlaying;

    /**
     * @return the url of the audio message
     */
    public String getAudioUrl() {
        return mAudioUrl;
    }

    /**
     * @param audioUrl the url of the audio message
     */
    public void setAudioUrl(String audioUrl) {
        this.mAudioUrl = audioUrl;
    }

    /**
     * This method returns true if the file selected is music file
     *
     * @return boolean
     */

    public boolean isMusicFile() {
        // True for a music file rather than a voice note.
        return isMusicFile;
    }

    /**
     * This method sets whether the file selected is music file
     *
     * @param isMusicFile boolean
     */

    public void setMusicFile(boolean isMusicFile) {
        this.isMusicFile = isMusicFile;
    }

    /**
     * This method returns true if the file selected is voice Note which is in playing state
     *
     * @return boolean
     */

    public boolean isPlaying() {
        // Tracks whether the voice note is currently playing in the UI.
        return isPlaying;
    }

    /**
     * This method sets whether the file selected is voice Note which is in playing state
     *
     * @param isPlaying boolean
     */

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }
}
