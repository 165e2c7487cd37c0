package com.dordatia.operator.mvp.linkit

/**
 * Location checks needed before a BLE or Wi-Fi scan: the system switch, then the permission.
 */
interface INeedLocation {
    /** Runs locationOK once location is on and permitted, otherwise asks for what is missing. */
    fun needLocation(locationOK: () -> Unit)

    fun showEnableLocationTips()

    fun isLocationEnabled(): Boolean

    fun needLocationPermission()

    fun showGotoLocationPermissionSettingTips()
}
