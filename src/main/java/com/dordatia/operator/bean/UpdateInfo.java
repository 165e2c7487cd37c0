/*
 * Holds the version name, description and download URL that an update dialog shows, with a flag
 * saying whether the update is forced.
 */
package com.dordatia.operator.bean;

/**
 * What the update dialog shows. update 1 means the update is forced.
 */
public class UpdateInfo {
    /**
     * An int that reads 0 when unset, which is not the forced value 1.
     */
    private int update;
    private String versionName;
    private String desc;
    private String url;

    /**
     * Leaves update at 0 and the strings null until they are set.
     */
    public UpdateInfo() {
    }

    public UpdateInfo(int update, String versionName, String desc, String url) {
        this.update = update;
        this.versionName = versionName;
        this.desc = desc;
        this.url = url;
    }

    public int getUpdate() {
        return update;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
