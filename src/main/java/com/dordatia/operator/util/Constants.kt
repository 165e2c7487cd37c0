package com.dordatia.operator.util

/**
 * Keys and values of SharedPrefUtil, the intent extra key and storage folders. Plain vals, so
 * Java reads them as Constants.Companion.getX().
 */
class Constants {
    companion object {
        /** Intent extra key for the object handed to the next screen. */
        val APP_PROJECT = "app_project"

        // Folders under external storage.
        val APP_PIC_PATH = "Dordatia/operator"
        val APP_PIC_LINKIT_PATH = "Dordatia/operator/linkit"

        // SharedPrefUtil keys.
        val APP_SETTING = "app_setting"
        val CHECK_UPDATE = "check_update"
        val APP_LANGUAGE = "app_language"
        val UPDATE_TIME = "update_time"
        val NEW_APP_FIRMWARE_G2_PATH = "new_app_firmware_g2_path"
        val ROLE = "role"
        val PARENTROLE = "parent_role"

        // Privilege flags: the names of TokenResult.User.UserPrivilegesBean.
        val expertReadRegister = "expertReadRegister"
        val expertReadWriteRegister = "expertReadWriteRegister"
        val limitedReadRegisters = "limitedReadRegisters"
        val limitedReadWriteRegisters = "limitedReadWriteRegisters"
        val upgradeFirmware = "upgradeFirmware"
        val settingGateway = "settingGateway"
        val receiveEvent = "receiveEvent"

        // Values of ROLE / PARENTROLE.
        val END_USER = "END_USER"
        val SUB_ACCOUNT = "SUB_ACCOUNT"
        val CUSTOMER = "CUSTOMER"
        val CUSTOMER_ADMIN = "CUSTOMER_ADMIN"
    }
}
