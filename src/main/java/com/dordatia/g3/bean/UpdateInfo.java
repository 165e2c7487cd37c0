/*
 * Holds an app update notice: an update flag, the new version name and its description text, all
 * stored as given.
 */
package com.dordatia.g3.bean;

/** App update notice; update 1 forces it. */
public class UpdateInfo {

    /**
     * Defaults to 0 when never set.
     */
    private int update;
    private String versionName;
    private String desc;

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
}
