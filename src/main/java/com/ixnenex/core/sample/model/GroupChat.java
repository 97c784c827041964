/*
 * A chat with a title, description, picture URL, administrators and participants. It overrides the
 * title, picture and validity accessors of AChat.
 */
package com.ixnenex.core.sample.model;

import java.util.List;

public class GroupChat extends AChat {
    private List<Contact> mAdministrators;
    private String mDescription;
    private List<Contact> mParticipants;
    private String mPictureUrl;
    private String mTitle;
    public List<Contact> getAdministrators() {
        return mAdministrators;
    }
    public String getDescription() {
        return mDescription;
    }
    public List<Contact> getParticipants() {
        return mParticipants;
    }
    @Override
    public String getPictureUrl() {
        return mPictureUrl;
    }
    @Override
    public String getTitle() {
        return mTitle;
    }
    @Override
    public boolean isValid() {
        // Valid only with at least one participant and a non-null title; an empty title "" still
        // passes, and description, picture and administrators are not checked.
        if (mParticipants != null && mParticipants.size() > 0 && mTitle != null) {
            return true;
        }
        return false;
    }
    public void setAdministrators(List<Contact> mAdministrators) {
        this.mAdministrators = mAdministrators;
    }
    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }
    public void setParticipants(List<Contact> mParticipants) {
        this.mParticipants = mParticipants;
    }
    public void setPictureUrl(String mPictureUrl) {
        this.mPictureUrl = mPictureUrl;
    }
    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }
}
