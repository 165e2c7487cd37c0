package com.dordatia.operator.bean;

/**
 * Request for a verification code sent to email.
 */
public class SendEmailCodeBean {
    private String email;

    public SendEmailCodeBean() {
    }

    public SendEmailCodeBean(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
