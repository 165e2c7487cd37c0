/*
 * Holds the interval, password, url, user and on/off flag of an HTTPS push change. Every field
 * except the flag is a string, so the interval is kept as text.
 */
package com.dordatia.g3.bean;

/** The HTTPS push values of an EditBaudHttpsBean. */
public class EditBaudHttpsInfoBean {

    private String interval;
    private String password;
    private String url;
    private String user;
    /**
     * A primitive, so it reads false when never set, while the string fields stay null.
     */
    private boolean enable;

    public EditBaudHttpsInfoBean() {
    }

    /**
     * The arguments run interval, password, url, user, enable, which is not the field order of
     * MySiteSettingDetailHttpsBean, so values copied from there must be matched by name.
     */
    public EditBaudHttpsInfoBean(String interval, String password, String url, String user, boolean enable) {
        this.interval = interval;
        this.password = password;
        this.url = url;
        this.user = user;
        this.enable = enable;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Named getEnable, not isEnable, the same as in MySiteSettingDetailHttpsBean.
     */
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
