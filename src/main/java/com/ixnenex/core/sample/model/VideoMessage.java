/*
 * A media message with a video URL; getMessageCopy fills the inherited media fields into a new
 * instance and then sets the URL.
 */
package com.ixnenex.core.sample.model;

public class VideoMessage extends MediaMessage {
    private String mVideoUrl;

    @Override
    public AMessage getMessageCopy() {
        VideoMessage videoMessage = new VideoMessage();
        fillMediaBasics(videoMessage);
        videoMessage.setVideoUrl(mVideoUrl);
        return videoMessage;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }
}
