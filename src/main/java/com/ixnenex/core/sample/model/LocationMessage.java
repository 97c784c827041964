/*
 * A message that holds a latitude, a longitude and a name. The coordinates are plain doubles with
 * no range check and read 0.0 until set.
 */
package com.ixnenex.core.sample.model;

public class LocationMessage extends AMessage {

    private double mLatitude;

    private String mName;

    private double mLongitude;

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Reads the mName field; the getter and setter use the word "Location" while the field does
     * not.
     */
    public String getLocationName() {
        return mName;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setLocationName(String mName) {
        this.mName = mName;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

}
