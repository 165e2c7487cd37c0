package com.dordatia.operator.common;

/**
 * Preference keys of {@link SPUtils} (shared with the g3 twin) and the installer role name.
 */
public final class Constant {
    private Constant() {
    }

    public static final String USER_TOKEN = "user_token";
    public static final String SUPER_USER_TOKEN = "super_user_token";
    public static final String INSTALLER_TOKEN = "installer_token";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";

    // Server configuration saved by BaseActivity/BasePresenter.setServerConfig.
    public static final String MQTT_SERVER = "mqtt_server";
    public static final String SUNS_URL = "suns_url";
    public static final String SUNS_USER = "suns_user";
    public static final String SUNS_PSD = "suns_password";
    public static final String SUNS_INTV = "suns_interval";
    public static final String SUNS_ENA = "suns_enable";

    public static final String B4E_UPGRADE_SUCCESS = "b4e_upgrade_success";
    public static final String LINKIT_CONNECT_INTERVAL = "linkit_connect_interval";

    /** Role sent when an installer registers; not a preference key. */
    public static final String ROLE_INSTALLER = "INSTALLER";
}
