/*
 * Holds contact details for one user, keyed by jid; Vcard loads an instance of this type through
 * its DAO session using its own jid as the key.
 */
package com.ixnenex.model;

public class UserInfo {

    private String jid;
    private String status;
    private String email;
    private String mobileNo;


    public UserInfo() {
    }

    /**
     * Sets only the key; status, email and mobileNo stay null until set.
     */
    public UserInfo(String jid) {
        this.jid = jid;
    }

    public UserInfo(String jid, String status, String email, String mobileNo) {
        this.jid = jid;
        this.status = status;
        this.email = email;
        this.mobileNo = mobileNo;
    }

    public String getEmail() {
        return email;
    }

    public String getJid() {
        return jid;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getStatus() {
        return status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
