package com.dordatia.operator.httpservice.error;

/** The e-mail of a sign-up is already taken. */
public class CheckUserExitError extends Exception {
    public CheckUserExitError(String message) {
        super(message);
    }
}
