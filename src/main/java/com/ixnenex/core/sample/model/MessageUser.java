package com.ixnenex.core.sample.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user named in a message body, such as the creator of an event.
 */
public class MessageUser {
    @SerializedName("username")
    private String mUsername;
    @SerializedName("mobileNumber")
    private String mMobileNumber;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getMobileNumber() {
        return mMobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        mMobileNumber = mobileNumber;
    }
}
