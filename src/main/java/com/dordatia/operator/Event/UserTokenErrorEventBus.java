package com.dordatia.operator.Event;

/** Posted on EventBus when the cloud rejects the user token; BaseActivity offers to log in again. */
public class UserTokenErrorEventBus {
}
