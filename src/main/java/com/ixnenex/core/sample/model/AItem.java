package com.ixnenex.core.sample.model;

/**
 * This abstract class is the base class for the model.
 */
public abstract class AItem implements Cloneable {
    private String mId;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * @return the id of this AItem
     */
    public String getId() {
        return mId;
    }

    /**
     * @param id the id of this AItem
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * To get username from full id.
     *
     * @return username
     */
    public String getUsername() {
        // Returns the part of the id before the first "@", or the whole id when there is none;
        // null stays null.
        if (this.mId != null) {
            String[] username = this.mId.split("@");
            return username[0];
        } else {
            return mId;
        }
    }

}
