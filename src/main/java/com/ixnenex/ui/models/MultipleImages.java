/*
 * Pairs an image path with a caption and makes the pair Parcelable. The whole object is written as
 * a single Gson JSON string, which CREATOR parses back.
 */
package com.ixnenex.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class MultipleImages implements Parcelable {

    private String imagePath;
    private String imageCaption;


    public MultipleImages(String imagePath, String imageCaption) {
        this.imagePath = imagePath;
        this.imageCaption = imageCaption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The parcel holds one string, such as {"imagePath":"a.jpg","imageCaption":"hi"}. Gson
        // leaves out null fields and the static CREATOR, so each write must match exactly one
        // readString.
        String images = new Gson().toJson(this);
        parcel.writeString(images);
    }

    public static final Creator<MultipleImages> CREATOR = new Creator<MultipleImages>() {

        @Override
        public MultipleImages createFromParcel(Parcel parcel) {

            String images = parcel.readString();

            // Gson rebuilds the object without calling the two-argument constructor, and any key
            // missing from the JSON leaves its field null.
            return new Gson().fromJson(images, MultipleImages.class);

        }

        @Override
        public MultipleImages[] newArray(int i) {
            return new MultipleImages[i];
        }
    };

    public String getImageCaption() {
        return imageCaption;
    }

    public void setImageCaption(String imageCaption) {
        this.imageCaption = imageCaption;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
