/*
 * Carries the three values of a sign-up request, filled either through the three-argument
 * constructor or through setters on an empty instance.
 */
package com.dordatia.operator.bean;

/**
 * Sign-up request: gateway serial number, email and the MD5 of the password.
 */
public class NewRegisterBean {
    private String sn;
    private String email;
    /**
     * Holds what the caller passes, unchanged; no hashing happens in this class, so the caller
     * supplies the digest.
     */
    private String password;

    public NewRegisterBean() {
    }

    public NewRegisterBean(String sn, String email, String password) {
        this.sn = sn;
        this.email = email;
        this.password = password;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
