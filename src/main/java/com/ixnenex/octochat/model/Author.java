/*
 * A mutable chat participant record holding an id, a name, an avatar and a phone number. The
 * avatar and id getters implement ChatUser, and each field stays null until its setter is called.
 */
package com.ixnenex.octochat.model;

import chat.ChatUser;

public class Author implements ChatUser {
    private String id;
    private String name;
    private String avatar;
    private String phoneNumber;

    public Author () {

    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
