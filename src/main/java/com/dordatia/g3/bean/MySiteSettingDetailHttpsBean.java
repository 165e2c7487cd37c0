/*
 * Holds a gateway's HTTPS push target, user, password, interval and on/off flag. It is
 * Serializable so it can be put into a Bundle or Intent.
 */
package com.dordatia.g3.bean;

import java.io.Serializable;

/** HTTPS push setting of a gateway; interval in seconds. */
public class MySiteSettingDetailHttpsBean implements Serializable {

    private String url;
    private String user;
    private String password;
    /**
     * Seconds kept as text, e.g. "60", so it must be parsed before any arithmetic.
     */
    private String interval;
    /**
     * Reads false when never set.
     */
    private boolean enable;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
