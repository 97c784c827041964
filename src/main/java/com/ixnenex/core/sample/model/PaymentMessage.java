/*
 * A message that describes a payment: amount, fee, total, parties, ids, type, status and text.
 * setAmount also sets the fee from ApiUrls.getDefaultAmount() and sets the total to amount plus
 * fee. The other setters store their value and change nothing else.
 */
package com.ixnenex.core.sample.model;

import com.ixnenex.utils.ApiUrls;

/**
 * Model for the payment message
 */
public class PaymentMessage extends AMessage {

    private double mAmount;

    private double mFee;

    private String mInvitationToken;

    private String mMessageID;

    private String mPaidFrom;

    private String mPaidTo;

    private String mPaymentID;

    private String mPaymentType;

    private String mPaymentStatus;

    private String mText;
    private double mTotalPaid;

    /**
     * Overwrites any earlier fee and total. With an amount of 10.0 and a fee of 0.5, the fee
     * becomes 0.5 and the total becomes 10.5.
     */
    public void setAmount(double mAmount) {
        this.mAmount = mAmount;
        double fee = ApiUrls.getDefaultAmount();
        setFee(fee);
        // Adds the local fee, not the field, though both hold the same value at this point.
        setTotalPaid(this.mAmount + fee);
    }

    public double getAmount() {
        return mAmount;
    }

    public double getFee() {
        return mFee;
    }

    public String getInvitationToken() {
        return mInvitationToken;
    }

    public String getMessageID() {
        return mMessageID;
    }

    public String getPaidFrom() {
        return mPaidFrom;
    }

    public String getPaidTo() {
        return mPaidTo;
    }

    public String getPaymentID() {
        return mPaymentID;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    public String getText() {
        return mText;
    }

    public double getTotalPaid() {
        return mTotalPaid;
    }

    /**
     * Stores the fee only; the total stays at its old value, so calling this after setAmount
     * leaves total and amount plus fee out of step.
     */
    public void setFee(double mFee) {
        this.mFee = mFee;
    }

    public void setInvitationToken(String mInvitationToken) {
        this.mInvitationToken = mInvitationToken;
    }

    public void setMessageID(String mMessageID) {
        this.mMessageID = mMessageID;
    }

    public void setPaidFrom(String mPaidFrom) {
        this.mPaidFrom = mPaidFrom;
    }

    public void setPaidTo(String mPaidTo) {
        this.mPaidTo = mPaidTo;
    }

    public void setPaymentID(String mPaymentID) {
        this.mPaymentID = mPaymentID;
    }

    public void setPaymentType(String mPaymentType) {
        this.mPaymentType = mPaymentType;
    }

    public void setPaymentStatus(String mPaymentStatus) {
        this.mPaymentStatus = mPaymentStatus;
    }

    public void setText(String mText) {
        this.mText = mText;
    }

    /**
     * Stores the total as given; a later setAmount replaces it.
     */
    public void setTotalPaid(double totalPaid) {
        this.mTotalPaid = totalPaid;
    }


}
