/*
 * Holds one register group as plain data: an integer page type, an id, two names and the registers
 * it contains. Reads and writes go only through getters and setters, which make no checks.
 */
package com.dordatia.g3.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** A register group of a protocol (getNewAppRegisterSetting); type selects the settings page that lists it. */
public class NewRegisterGroupBean implements Serializable {

    private int type;
    private String groupId;
    private String groupName;
    private String enName;
    /**
     * Starts as an empty list, so getKeys returns a usable list on a new bean; setKeys stores the
     * given list itself, so later changes to that list show here.
     */
    private ArrayList<NewRegisterBean> keys = new ArrayList<>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public ArrayList<NewRegisterBean> getKeys() {
        return keys;
    }

    public void setKeys(ArrayList<NewRegisterBean> keys) {
        this.keys = keys;
    }
}
