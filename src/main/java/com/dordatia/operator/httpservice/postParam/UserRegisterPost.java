package com.dordatia.operator.httpservice.postParam;

/** A sign-up: e-mail, MD5 of the password and the role applied for. */
public class UserRegisterPost {
    private String email;
    private String password;
    private String role;

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
}
