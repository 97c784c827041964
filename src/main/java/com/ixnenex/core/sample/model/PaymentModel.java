/*
 * Holds payment data that Gson maps from snake_case JSON keys such as "payment_amount" to fields.
 * A key missing from the JSON leaves its String field null and the amount at 0.0. The setters let
 * the same shape be filled in code.
 */
package com.ixnenex.core.sample.model;

import com.google.gson.annotations.SerializedName;

public class PaymentModel {
    @SerializedName("invitation_token")
    private String mInvitationToken;
    @SerializedName("paid_from")
    private String mPaidFrom;
    @SerializedName("paid_to")
    private String mPaidTo;
    /**
     * Held as a double, so an amount in the JSON is read as a floating-point number.
     */
    @SerializedName("payment_amount")
    private double mPaymentAmount;
    @SerializedName("payment_id")
    private String mPaymentId;
    @SerializedName("payment_status")
    private String mPaymentStatus;
    @SerializedName("payment_type")
    private String mPaymentType;
    public String getInvitationToken() {
        return mInvitationToken;
    }
    public String getPaidFrom() {
        return mPaidFrom;
    }
    public String getPaidTo() {
        return mPaidTo;
    }
    public double getPaymentAmount() {
        return mPaymentAmount;
    }
    public String getPaymentId() {
        return mPaymentId;
    }
    public String getPaymentStatus() {
        return mPaymentStatus;
    }
    public String getPaymentType() {
        return mPaymentType;
    }
    public void setInvitationToken(String invitationToken) {
        this.mInvitationToken = invitationToken;
    }
    public void setPaidFrom(String paidFrom) {
        this.mPaidFrom = paidFrom;
    }
    public void setPaidTo(String paidTo) {
        this.mPaidTo = paidTo;
    }
    public void setPaymentAmount(double paymentAmount) {
        this.mPaymentAmount = paymentAmount;
    }
    public void setPaymentId(String paymentId) {
        this.mPaymentId = paymentId;
    }
    public void setPaymentStatus(String paymentStatus) {
        this.mPaymentStatus = paymentStatus;
    }
    public void setPaymentType(String paymentType) {
        this.mPaymentType = paymentType;
    }
}
