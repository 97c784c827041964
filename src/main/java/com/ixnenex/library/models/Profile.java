/*
 * Holds a user profile as strings, builds it from a JSON object, and moves it across Android
 * parcels by writing the whole object as one Gson JSON string that the CREATOR parses back. The
 * level is kept as text internally but is read and written as an int through getLevel and
 * setLevel.
 */
package com.ixnenex.library.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Profile implements Parcelable {
    private String name;
    private String image;
    private String mobileNumber;

    private String jid;
    private String status;
    private String email;
    private String nickName;
    private String lang;
    /**
     * Stored as text: setLevel writes the decimal form and getLevel parses it, so the parcel's
     * Gson string carries it as a string such as "5".
     */
    private String level;

    public Profile() {


    }

    /**
     * Reads only email, mobileNumber, nickName, status, image, lang and level, so name and jid
     * stay null. optString yields an empty string for a missing key, so those fields become ""
     * rather than null.
     */
    public static Profile fromJSON(JSONObject jsonObject) {
        Profile profile = new Profile();
        profile.setEmail(jsonObject.optString("email"));
        profile.setMobileNumber(jsonObject.optString("mobileNumber"));
        profile.setNickName(jsonObject.optString("nickName"));
        profile.setStatus(jsonObject.optString("status"));
        profile.setImage(jsonObject.optString("image"));
        String lang = jsonObject.optString("lang");
        String level = jsonObject.optString("level");
        // A missing or empty level becomes 0; a non-numeric one makes parseInt throw
        // NumberFormatException.
        if (level == null || level.isEmpty()) level = "0";
        profile.setLevel(Integer.parseInt(level));
        // An empty lang leaves the field null instead of storing "".
        if (lang.isEmpty() == false) profile.setLang(lang);

        return profile;
    }

    public int getLevel() {
        // An unset level (null, as after the no-argument constructor) reads as 0.
        if (level == null || level.isEmpty()) return 0;
        return Integer.parseInt(level);
    }

    public Profile(String name, String image, String mobileNumber, String status, String email) {
        this.name = name;
        this.image = image;
        this.mobileNumber = mobileNumber;
        this.status = status;
        this.email = email;
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            // Reads back the single string writeToParcel wrote. Gson restores fields by their Java
            // names, so these JSON keys follow the field names, not the keys fromJSON reads.
            String inString = in.readString();
            return new Gson().fromJson(inString, Profile.class);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String string = new Gson().toJson(this);
        dest.writeString(string);
    }

    public String getEmail() {
        return email;
    }

    public String getImage() {
        return image;
    }

    public String getJid() {
        return jid;
    }

    public String getLang() {
        return lang;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }

    public String getNickName() {
        return nickName;
    }

    public String getStatus() {
        return status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLevel(int level) {
        this.level = String.valueOf(level);
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
