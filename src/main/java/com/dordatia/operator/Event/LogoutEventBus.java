package com.dordatia.operator.Event;

/** Posted on EventBus when the user logs out; InstallerMainActivity resets and clears the login. */
public class LogoutEventBus {
    private final boolean logout;

    public LogoutEventBus(boolean logout) {
        this.logout = logout;
    }
}
