package com.ixnenex.core.sample.model;

/**
 * Direct chat whose title and picture come from its Contact, and are null when no contact is set.
 */
public class Chat extends AChat {
    private Contact mContact;

    public Contact getContact() {
        return mContact;
    }

    public void setContact(Contact contact) {
        mContact = contact;
    }

    @Override
    public String getPictureUrl() {
        if (mContact != null) {
            return mContact.getPictureUrl();
        }
        return null;
    }

    @Override
    public String getTitle() {
        if (mContact != null) {
            return mContact.getName();
        }
        return null;
    }

    /**
     * The contact's VIP flag wins; the chat's own flag is used only when there is no contact.
     */
    @Override
    public boolean isVip() {
        if (mContact != null) {
            return mContact.isVip();
        }
        return mIsVip;
    }
}
