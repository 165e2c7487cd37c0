package com.dordatia.g3.common;

/**
 * Preference keys of the site-owner part. The shared ones are the operator keys, because both
 * SPUtils read and write one store.
 */
public final class Constant {
    private Constant() {
    }

    public static final String USER_TOKEN = com.dordatia.operator.common.Constant.USER_TOKEN;
    public static final String USER_NAME = com.dordatia.operator.common.Constant.USER_NAME;
    public static final String PASSWORD = "password";
    public static final String PORTAL_TAG = "portal_tag";
}
