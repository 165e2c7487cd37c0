/*
 * Plain holder of four strings with no hashing or checks of its own, so password must already hold
 * the digest when the object is built.
 */
package com.dordatia.operator.bean;

/**
 * Password reset request: type ("2" for a forgotten password), email, MD5 of the new password and the emailed code.
 */
public class ChangePasswordBean {
    private String type;
    private String email;
    private String password;
    private String code;

    public ChangePasswordBean() {
    }

    /**
     * Every argument is a String, so swapping two of them, such as email and code, still compiles;
     * keep the order type, email, password, code.
     */
    public ChangePasswordBean(String type, String email, String password, String code) {
        this.type = type;
        this.email = email;
        this.password = password;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
