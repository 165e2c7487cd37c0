/*
 * Carries four Strings (id, name, email and role) through plain getters and setters; fields start
 * null and are stored as given, with no checks or conversion.
 */
package com.dordatia.operator.httpservice.resultbean;

/** The logged-in user's profile. */
public class UserProfileResult {
    private String userId;
    private String userName;
    private String email;
    private String role;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
}
