/*
 * Holds two lists of contact-and-time pairs built with android.util.Pair, one for deliveries and
 * one for reads. Both lists are stored and returned by reference, and stay null until set.
 */
package com.ixnenex.core.sample.model;

import android.util.Pair;

import java.util.Date;
import java.util.List;

/**
 * Status detail container
 *
 */
public class MessageStatusDetail {

    private List<Pair<Contact, Date>> mDeliveries;
    private List<Pair<Contact, Date>> mReads;

    public List<Pair<Contact, Date>> getDeliveries() {
        return mDeliveries;
    }

    public List<Pair<Contact, Date>> getReads() {
        return mReads;
    }

    public void setDeliveries(List<Pair<Contact, Date>> mDeliveries) {
        this.mDeliveries = mDeliveries;
    }

    public void setReads(List<Pair<Contact, Date>> mReads) {
        this.mReads = mReads;
    }

}
