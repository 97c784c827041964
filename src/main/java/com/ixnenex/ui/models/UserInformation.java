/*
 * Plain holder of a user's profile strings as public fields, with no accessors or checks. Each
 * field defaults to null.
 */
package com.ixnenex.ui.models;

public class UserInformation {

    public String idUser;
    public String username;
    public String firstName;
    public String lastName;
    public String phone;
    public String brand;
    public String mac;
    public String pincode;
    public String email;
    public String gender;
    public String serialNumber;
}
