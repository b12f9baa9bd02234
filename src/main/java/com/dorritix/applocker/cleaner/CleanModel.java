package com.dorritix.applocker.cleaner;

import android.graphics.drawable.Drawable;

/**
 * One running app in the booster list: its package, label, icon and the memory its running
 * services take, in whole megabytes.
 */
public class CleanModel {

    private String packageName;
    private String label;
    private Drawable drawable;
    private int size;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
