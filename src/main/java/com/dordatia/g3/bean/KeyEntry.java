/*
 * Holds a key and value string pair together with display state: whether an arrow is shown,
 * whether the entry is expanded, and which color resource the value uses. All fields are mutable
 * through setters, and nothing here checks or renders them.
 */
package com.dordatia.g3.bean;

import com.kcode.bottomlib.R;

public class KeyEntry {
    private String key;
    private String value;
    private boolean isShowArrow=false;
    private boolean isExpand=false;
    /**
     * Stores an Android color resource id from R, not a color value; the two-argument constructor
     * keeps this green default.
     */
    private int valueColor= R.color.green;

    public KeyEntry(String key, String value) {
        this.key=key;
        this.value=value;
    }
    public KeyEntry(String key, String value,int color) {
        this.key=key;
        this.value=value;
        this.valueColor=color;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean isExpand) {
        this.isExpand = isExpand;
    }

    public int getValueColor() {
        return valueColor;
    }

    public void setValueColor(int valueColor) {
        this.valueColor = valueColor;
    }

    public boolean isShowArrow() {
        return isShowArrow;
    }

    public void setShowArrow(boolean showArrow) {
        isShowArrow = showArrow;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
