package com.dorritix.applocker.intruder;

import java.io.Serializable;

/**
 * One intruder record: when and where a wrong unlock was caught, with which lock type, and the
 * path of the photo taken then. The id is the database row, used to delete the record.
 */
public class IntruderItem implements Serializable {

    private long id;
    private long time;
    private String packageName;
    private int passType;
    private String activity;
    private String picPath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPassType() {
        return passType;
    }

    public void setPassType(int passType) {
        this.passType = passType;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    /**
     * The intruders screen caches icons under this key, so records of the same app screen share
     * one icon.
     */
    @Override
    public String toString() {
        return packageName + "/" + activity;
    }
}
