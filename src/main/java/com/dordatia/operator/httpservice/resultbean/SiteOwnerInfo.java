package com.dordatia.operator.httpservice.resultbean;

/** The site owner an installer works for, with the token to act for that owner. */
public class SiteOwnerInfo {
    private String userId;
    private String email;
    private String token;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
