/*
 * Holds the description, image, title and URL of a message's action link as plain strings, with
 * Gson mapping each field to its snake_case JSON key. Its getters and setters only read and write
 * those fields.
 */
package com.ixnenex.core.sample.model;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the action link attributes of a message.
 */

public class ActionLinkModel {

    /**
     * Gson reads and writes the JSON under these annotated names, so fields can be renamed freely,
     * but changing an annotation string stops that key from being parsed.
     */
    @SerializedName("action_link_description")
    private String mActionLinkDescription;
    @SerializedName("action_link_image")
    private String mActionLinkImage;
    @SerializedName("action_link_title")
    private String mActionLinkTitle;
    @SerializedName("action_link_url")
    private String mActionLinkUrl;

    public String getActionLinkDescription() {
        return mActionLinkDescription;
    }

    public String getActionLinkImage() {
        return mActionLinkImage;
    }

    public String getActionLinkTitle() {
        return mActionLinkTitle;
    }

    public String getActionLinkUrl() {
        return mActionLinkUrl;
    }

    public void setActionLinkDescription(String actionLinkDescription) {
        mActionLinkDescription = actionLinkDescription;
    }

    public void setActionLinkImage(String actionLinkImage) {
        mActionLinkImage = actionLinkImage;
    }

    public void setActionLinkTitle(String actionLinkTitle) {
        mActionLinkTitle = actionLinkTitle;
    }

    public void setActionLinkUrl(String actionLinkUrl) {
        mActionLinkUrl = actionLinkUrl;
    }
}
