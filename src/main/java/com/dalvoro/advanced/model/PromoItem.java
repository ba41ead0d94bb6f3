/*
 * Holds the data of one promoted app, filled in through its setters and carried between components
 * as a Parcelable: writeToParcel flattens it and CREATOR rebuilds it through the Parcel
 * constructor.
 */
package com.dalvoro.advanced.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One promoted app of the config. Read and write order must match field for field.
 */
public class PromoItem implements Parcelable {

    /**
     * The platform finds this static field by name when it unflattens PromoItem objects, so it
     * must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<PromoItem> CREATOR = new Parcelable.Creator<PromoItem>() {
        @Override
        public PromoItem createFromParcel(Parcel parcel) {
            return new PromoItem(parcel);
        }

        @Override
        public PromoItem[] newArray(int size) {
            return new PromoItem[size];
        }
    };
    private int id;
    private String title;
    private String packageName;
    private String description;
    private String image;
    private String icon;

    public PromoItem() {
    }

    /**
     * Reads one int and then five strings; a field put in at a different place than in
     * writeToParcel shifts every later read into the wrong member.
     */
    protected PromoItem(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.packageName = parcel.readString();
        this.description = parcel.readString();
        this.image = parcel.readString();
        this.icon = parcel.readString();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        // Nothing here holds file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.packageName);
        parcel.writeString(this.description);
        parcel.writeString(this.image);
        parcel.writeString(this.icon);
    }
}
