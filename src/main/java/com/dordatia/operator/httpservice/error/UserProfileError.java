package com.dordatia.operator.httpservice.error;

/** The user's profile could not be read after sign-up. */
public class UserProfileError extends Exception {
    public UserProfileError(String message) {
        super(message);
    }
}
