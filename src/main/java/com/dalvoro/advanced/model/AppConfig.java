/*
 * Holds a configuration read from JSON (ads, emu, inAds and update flags, a package name, url,
 * version and a list of PromoItem) and lets it pass between Android components as a Parcelable.
 * ConfigParser fills an instance through the setters. writeToParcel and the Parcel constructor
 * copy the same fields in one fixed order, so the two must change together.
 */
package com.dalvoro.advanced.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppConfig implements Parcelable {

    /**
     * Raw Creator whose createFromParcel and newArray forward to the typed helpers readFromParcel
     * and createArray, which build the object through the Parcel constructor or allocate an empty
     * array of the requested size.
     */
    public static final Parcelable.Creator<AppConfig> CREATOR = new Parcelable.Creator() {
        public AppConfig readFromParcel(Parcel parcel) {
            return new AppConfig(parcel);
        }

        public AppConfig[] createArray(int size) {
            return new AppConfig[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.readFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return this.createArray(size);
        }
    };
    private boolean ads;
    private boolean emu;
    private boolean inAds;
    /**
     * Given false explicitly, the same default Java gives the other flags; ConfigParser overwrites
     * it from the "update" key.
     */
    private boolean update = false;
    private String packageName;
    private String url;
    private String version;
    private ArrayList<PromoItem> promos;

    public AppConfig() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: four flag bytes, three strings, then the
     * promo list; reordering either side shifts every later value.
     */
    protected AppConfig(Parcel parcel) {
        // Each flag travels as one byte, and any nonzero byte reads back as true.
        this.ads = parcel.readByte() != 0;
        this.emu = parcel.readByte() != 0;
        this.inAds = parcel.readByte() != 0;
        this.update = parcel.readByte() != 0;
        this.packageName = parcel.readString();
        this.url = parcel.readString();
        this.version = parcel.readString();
        this.promos = parcel.createTypedArrayList(PromoItem.CREATOR);
    }

    public boolean isAds() {
        return this.ads;
    }

    public void setAds(boolean ads) {
        this.ads = ads;
    }

    public boolean isEmu() {
        return this.emu;
    }

    public void setEmu(boolean emu) {
        this.emu = emu;
    }

    public boolean isInAds() {
        return this.inAds;
    }

    public void setInAds(boolean inAds) {
        this.inAds = inAds;
    }

    public boolean isUpdate() {
        return this.update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public ArrayList<PromoItem> getPromos() {
        return this.promos;
    }

    public void setPromos(ArrayList<PromoItem> promos) {
        this.promos = promos;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte((byte) (this.ads ? 1 : 0));
        parcel.writeByte((byte) (this.emu ? 1 : 0));
        parcel.writeByte((byte) (this.inAds ? 1 : 0));
        parcel.writeByte((byte) (this.update ? 1 : 0));
        parcel.writeString(this.packageName);
        parcel.writeString(this.url);
        parcel.writeString(this.version);
        // Written as a typed list so the constructor can rebuild it with createTypedArrayList and
        // PromoItem.CREATOR.
        parcel.writeTypedList(this.promos);
    }
}
