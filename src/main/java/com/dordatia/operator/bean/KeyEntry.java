/*
 * Holds one display row: key, name and value as strings, a color resource id for the value, and
 * two flags for showing an arrow and for the expanded state. Both flags start false.
 */
package com.dordatia.operator.bean;

import com.dordatia.operator.R;

public class KeyEntry {


    /**
     * key : 1/1
     * name : L1 Phase Current
     * value : 0
     */

    private String key;
    private String name;
    private String value;
    private boolean isShowArrow = false;
    private boolean isExpand = false;
    /**
     * Stores a resource id, not a resolved color, and defaults to R.color.green unless the
     * four-argument constructor supplies another.
     */
    private int valueColor = R.color.green;

    public KeyEntry(String key, String name, String value) {
        this.key = key;
        this.name = name;
        this.value = value;
    }

    /**
     * Same as the three-argument constructor, but replaces the default green value color.
     */
    public KeyEntry(String key, String name, String value, int valueColor) {
        this.key = key;
        this.name = name;
        this.value = value;
        this.valueColor = valueColor;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
