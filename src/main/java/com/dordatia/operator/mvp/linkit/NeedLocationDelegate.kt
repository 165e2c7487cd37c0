/*
 * Runs a piece of work only when location can be used: first the system location switch is
 * checked, then the coarse and fine permissions. If the switch is off, it shows a dialog that
 * leads to the location settings. If permissions are missing, it stores the work in
 * pendingLocationOK and asks for them through EasyPermissions. The host must forward the system
 * result to onRequestPermissionsResult. A grant calls needLocation again with the stored work, so
 * the switch is checked again, while a denial drops the work and offers the app settings when the
 * refusal is permanent.
 */
package com.dordatia.operator.mvp.linkit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.location.LocationManagerCompat
import com.dordatia.MyApplication
import com.dordatia.operator.R
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * With a null activity every method does nothing and needLocation never runs its callback.
 */
class NeedLocationDelegate(val activity: Activity?) :
    INeedLocation, EasyPermissions.PermissionCallbacks {
    companion object {
        const val RC_LOCATION = 1000
    }

    /** The work waiting for the permission; it runs once the user grants it. */
    private var pendingLocationOK: (() -> Unit)? = null

    override fun needLocation(locationOK: () -> Unit) {
        // Cleared first so work from an earlier call can't run after a newer call ends in another
        // branch.
        pendingLocationOK = null
        activity?.let {
            when {
                // The switch is checked before the permissions; when it is off the work is
                // dropped, not kept, so the caller must call needLocation again.
                !isLocationEnabled() -> {
                    // 1、判断系统GPS开关是否打开
                    showEnableLocationTips()
                }
                !EasyPermissions.hasPermissions(
                    activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) -> {
                    // 2、应用是否有定位权限
                    pendingLocationOK = locationOK
                    needLocationPermission()
                }
                else -> {
                    // 3、定位服务和权限都OK
                    locationOK()
                }
            }
        }
    }

    /** Asks the user to switch location on, with a button to the system location settings. */
    override fun showEnableLocationTips() {
        val activity = activity ?: return
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.goto_enable_location)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_setting) { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .show()
    }

    /** The system location switch (GPS or network provider). */
    override fun isLocationEnabled(): Boolean {
        val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /**
     * Because this object is passed to EasyPermissions at the result step, the library also runs
     * this method again once every requested permission is granted.
     */
    @AfterPermissionGranted(RC_LOCATION)
    override fun needLocationPermission() {
        activity?.let {
            EasyPermissions.requestPermissions(
                it,
                MyApplication.getInstance().getString(R.string.need_location_permission),
                RC_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /** The permission was refused for good: only the app's system settings can grant it now. */
    override fun showGotoLocationPermissionSettingTips() {
        val activity = activity ?: return
        if (activity.isFinishing) return
        AppSettingsDialog.Builder(activity)
            .setRationale(R.string.need_location_permission)
            .build()
            .show()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (requestCode != RC_LOCATION) return
        // Any denial drops the waiting work, so a later grant from the settings screen doesn't run
        // it.
        pendingLocationOK = null
        val activity = activity ?: return
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            showGotoLocationPermissionSettingTips()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode != RC_LOCATION) return
        val activity = activity ?: return
        // A partial grant, such as coarse only, still reports here, so both permissions are
        // checked again before the stored work runs.
        if (!EasyPermissions.hasPermissions(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) return
        // Both permissions granted: carry on with the waiting work (the switch is checked again).
        pendingLocationOK?.let { needLocation(it) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
