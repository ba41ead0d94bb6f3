/*
 * Carries one downloadable game's listing data (id, name, icon, size, score, download url)
 * together with download state (bytes downloaded, total size, progress, status), a local path, a
 * thumbnail and two extra ints, and serialises all of it as a Parcelable. GameListParser fills the
 * listing fields through the setters. The download-state fields, local path, thumbnail and extra
 * ints have no setters in this class, so here they get values only from the Parcel constructor.
 * writeToParcel and that constructor must keep the same field order.
 */
package com.dalvoro.advanced.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class GameInfo implements Parcelable {

    /**
     * Raw Creator; createFromParcel and newArray delegate to readFromParcel and createArray, which
     * call the Parcel constructor or allocate an empty array of the given length.
     */
    public static final Parcelable.Creator<GameInfo> CREATOR = new Parcelable.Creator() {
        public GameInfo readFromParcel(Parcel parcel) {
            return new GameInfo(parcel);
        }

        public GameInfo[] createArray(int size) {
            return new GameInfo[size];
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
    private String localPath;
    private Bitmap thumbnail;
    private int extraFlags;
    private int extraCount;
    private int id;
    private String name;
    private String fileName;
    private long size;
    private long totalSize;
    private long downloaded;
    private String icon;
    /**
     * RomListAdapter reads this as 0 idle, 1 downloading, 2 completed and 3 failed.
     */
    private int status;
    private int progress;
    private long score;
    private String downUrl;

    /**
     * The order must mirror writeToParcel: id, name, fileName, size, downloaded, totalSize,
     * progress, status, score, icon, downUrl, localPath, the thumbnail, then the two extra ints.
     */
    protected GameInfo(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.fileName = parcel.readString();
        this.size = parcel.readLong();
        this.downloaded = parcel.readLong();
        this.totalSize = parcel.readLong();
        this.progress = parcel.readInt();
        this.status = parcel.readInt();
        this.score = parcel.readLong();
        this.icon = parcel.readString();
        this.downUrl = parcel.readString();
        this.localPath = parcel.readString();
        // The Bitmap class loader is passed so readParcelable can rebuild the thumbnail, and a
        // null thumbnail written by writeParcelable reads back as null.
        this.thumbnail = (Bitmap) parcel.readParcelable(Bitmap.class.getClassLoader());
        this.extraCount = parcel.readInt();
        this.extraFlags = parcel.readInt();
    }

    public GameInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public long getDownloaded() {
        return this.downloaded;
    }

    public long getScore() {
        return this.score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDownUrl() {
        return this.downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public int getProgress() {
        return this.progress;
    }

    public int getStatus() {
        return this.status;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.fileName);
        parcel.writeLong(this.size);
        parcel.writeLong(this.downloaded);
        parcel.writeLong(this.totalSize);
        parcel.writeInt(this.progress);
        parcel.writeInt(this.status);
        parcel.writeLong(this.score);
        parcel.writeString(this.icon);
        parcel.writeString(this.downUrl);
        parcel.writeString(this.localPath);
        // The flags are passed through so the Bitmap is written with the same flags as this
        // object.
        parcel.writeParcelable(this.thumbnail, flags);
        parcel.writeInt(this.extraCount);
        parcel.writeInt(this.extraFlags);
    }
}
