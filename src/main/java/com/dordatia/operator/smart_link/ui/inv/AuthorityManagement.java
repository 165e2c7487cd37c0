package com.dordatia.operator.smart_link.ui.inv;

/**
 * Who is using the inverter settings in this session: the installer (device password, register
 * 11016) or a super administrator. Cleared when the inverter session ends.
 */
public class AuthorityManagement {

    /**
     * Super administrator password. Its value is not in the code, so it stays null and the super
     * administrator level cannot be entered by password.
     */
    public static String superPw = null;

    /** true: super administrator; false: installer; null: not verified yet. */
    public static Boolean superAdministrator = null;

    /** The installer password read from the device. */
    public static String normalPassword = null;

    public static Boolean isSuperAdministrator() {
        return superAdministrator;
    }

    public static void setNormalPassword(String password) {
        normalPassword = password;
    }
}
