package com.ixnenex.core.sample.model;

import org.json.JSONObject;

/**
 * Event carrying a channel's welcome message and its display colours.
 */
public class ChannelWelcomeMessageModel extends AEventMessage {

    /**
     * The raw welcome message JSON, kept alongside the resolved text in mWelcomingText.
     */
    private JSONObject mWelcomeMessage;
    private String mWelcomingText;
    private String mBackgroundColor;
    private String mTextColor;

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public JSONObject getWelcomeMessage() {
        return mWelcomeMessage;
    }

    public String getWelcomingText() {
        return mWelcomingText;
    }

    public void setBackgroundColor(String backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public void setTextColor(String textColor) {
        mTextColor = textColor;
    }

    public void setWelcomeMessage(JSONObject welcomeMessage) {
        mWelcomeMessage = welcomeMessage;
    }

    public void setWelcomingText(String welcomingText) {
        mWelcomingText = welcomingText;
    }
}
