package com.ixnenex.ui.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Bean class for contact message.
 */
public class ContactMessage {
    /**
     * Keys without an annotation, such as id and name, are matched to JSON by the field name
     * itself.
     */
    @SerializedName("contact_image")
    private String contactImage;
    private String id;
    @SerializedName("mobile_number")
    private String mobileNumber;
    private String name;
    /**
     * Parallel to phone_number by position in the payload; nothing here checks that the two lists
     * have the same length.
     */
    @SerializedName("number_type")
    private List<String> numberType;
    @SerializedName("phone_number")
    private List<String> phoneNumber;
    /**
     * The single username and the usernames list are separate keys; setting one does not update
     * the other.
     */
    @SerializedName("username")
    private String username;
    @SerializedName("usernames")
    private List<String> usernames;

    /**
     * Gets contact image.
     *
     * @return the contact image
     */
    public String getContactImage() {
        return contactImage;
    }

    /**
     * Gets the id of contact.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the mobile number of contact.
     *
     * @return the mobile number
     */
    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Gets the name of contact.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets number type.
     *
     * @return the number type
     */
    public List<String> getNumberType() {
        // Returns the stored list itself, so changes made by the caller show up in this object.
        return numberType;
    }

    /**
     * Gets phone number.
     *
     * @return the phone number
     */
    public List<String> getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Gets the username of contact.
     *
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets contact image.
     *
     * @param contactImage the contact image
     */
    public void setContactImage(String contactImage) {
        this.contactImage = contactImage;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets mobile number.
     *
     * @param mobileNumber the mobile number
     */
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets number type.
     *
     * @param numberType the number type
     */
    public void setNumberType(List<String> numberType) {
        this.numberType = numberType;
    }

    /**
     * Sets phone number.
     *
     * @param phoneNumber the phone number
     */
    public void setPhoneNumber(List<String> phoneNumber) {
        // Stores the caller's list reference as given; later changes to that list are visible
        // here.
        this.phoneNumber = phoneNumber;
    }

    /**
     * Sets username.
     *
     * @param username the username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets usernames.
     *
     * @return the usernames
     */
    public List<String> getUsernames() {
        return usernames;
    }

    /**
     * Sets usernames.
     *
     * @param usernames the usernames
     */
    public void setUsernames(List<String> usernames) {
        this.usernames = usernames;
    }
}
