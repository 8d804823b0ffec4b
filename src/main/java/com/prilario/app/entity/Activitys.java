/*
 * Holds one promotion and makes it a Parcelable so it can pass between Android components. The
 * Parcel constructor reads the four fields in the same order that writeToParcel writes them.
 */
package com.prilario.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A promotion of a product or cart line. type 2 = postage, type 3 = discount with subType 3
 * (param "threshold-factor") or 4 (param "threshold-amount").
 */
public class Activitys implements Parcelable {
    private int type;
    private int subType;
    private String name;
    private String param;

    /**
     * Android's Parcel handling looks up this public static CREATOR field to rebuild instances; it
     * hands the work to the Parcel constructor.
     */
    public static final Creator<Activitys> CREATOR = new Creator<Activitys>() {

        @Override
        public Activitys createFromParcel(Parcel source) {
            return new Activitys(source);
        }

        @Override
        public Activitys[] newArray(int size) {
            return new Activitys[size];
        }
    };

    public Activitys() {
    }

    /**
     * Reads int, int, String, String. Changing this order without changing writeToParcel the same
     * way would put values into the wrong fields.
     */
    public Activitys(Parcel in) {
        type = in.readInt();
        subType = in.readInt();
        name = in.readString();
        param = in.readString();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(subType);
        dest.writeString(name);
        dest.writeString(param);
    }
}
