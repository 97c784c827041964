/*
 * Holds a broadcast chat's administrator, participants, picture URL and title as mutable fields
 * that start null until their setters run. getPictureUrl and getTitle override AChat's versions,
 * so code holding an AChat reads these stored values.
 */
package com.ixnenex.core.sample.model;

import java.util.List;

/**
 * 
 * Class BroadcastChat.
 * 
 *
 */
public class BroadcastChat extends AChat {

    /**
     * The administrator
     */
    private Contact mAdministrator;

    /**
     * The participants
     */
    private List<Contact> mParticipants;

    /**
     * The picture
     */
    private String mPictureUrl;

    /**
     * The title
     */
    private String mTitle;

    /**
     * Get the administrator
     *
     * @return the administrator
     */
    public Contact getAdministrator() {
        return mAdministrator;
    }

    /**
     * Get the participants
     *
     * @return the participants
     */
    public List<Contact> getParticipants() {
        // Returns the same list object given to setParticipants, so changes made through either
        // reference show in both.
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

    public void setAdministrator(final Contact administrator) {
        mAdministrator = administrator;
    }

    public void setParticipants(final List<Contact> participants) {
        // Keeps the caller's list as it is, with no copy and no null check.
        mParticipants = participants;
    }

    public void setPictureUrl(final String pictureUrl) {
        mPictureUrl = pictureUrl;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

}
