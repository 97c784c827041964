package com.ixnenex.library.models;

import com.google.gson.annotations.SerializedName;

/**
 * A contact as the server and the roster stanzas describe it.
 */
public class Contact {
    private String jid;
    private String name;
    private String nickName;
    private String image;
    private String mobileNumber;
    private String status;
    @SerializedName(value = "description", alternate = "descriptionText")
    private String description;
    private String email;
    private int level;
    private boolean isVip;
    private String isActiveType;
    private String phoneName;
    private String serverUserName;
    private String oneSignalNotificationID;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isVip() {
        return isVip;
    }

    public String getIsActiveType() {
        return isActiveType;
    }

    public void setIsActiveType(String isActiveType) {
        this.isActiveType = isActiveType;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getServerUserName() {
        return serverUserName;
    }

    public void setServerUserName(String serverUserName) {
        this.serverUserName = serverUserName;
    }

    public void setOneSignalNotificationID(String oneSignalNotificationID) {
        this.oneSignalNotificationID = oneSignalNotificationID;
    }
}
