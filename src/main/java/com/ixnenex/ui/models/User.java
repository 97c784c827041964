/*
 * Enum singleton holding one process-wide set of cookies, username, password and UserInformation.
 * All but the cookies are public mutable fields.
 */
package com.ixnenex.ui.models;

import java.util.List;

/**
 * User profile with details of user information.
 */
public enum User {
    INSTANCE;

    private List<String> mCookies;

    public String mUsername;
    public String mPassword;
    public UserInformation mUserInformation;

    User(){}

    public List<String> getCookies() {
        return mCookies;
    }

    public void setCookies(List<String> cookies) {
        mCookies = cookies;
    }
}
