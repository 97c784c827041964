/*
 * Gson-mapped record of one invite entry: mobile number, thumbnail, email and username, read and
 * written through plain accessors.
 */
package com.ixnenex.ui.models;

import com.google.gson.annotations.SerializedName;

public class InviteList {

    @SerializedName("mobile_number")
    private String mobileNumber;
    @SerializedName("thumb_image")
    private String thumbImage;
    @SerializedName("user_email")
    private String userEmail;
    /**
     * username has no annotation, so Gson matches it by its field name, while the other three map
     * to snake_case keys.
     */
    private String username;

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
