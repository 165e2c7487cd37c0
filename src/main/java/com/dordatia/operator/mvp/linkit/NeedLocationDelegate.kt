package com.dordatia.operator.mvp.linkit

import android.Manifest
import android.app.Activity
import com.dordatia.MyApplication
import com.dordatia.operator.R
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Runs the location checks for a possibly null activity. When the activity is null, no check or
 * callback runs.
 */
class NeedLocationDelegate(val activity: Activity?) :
    INeedLocation, EasyPermissions.PermissionCallbacks {
    companion object {
        /**
         * The same code is passed to the request and to the annotation, so they must stay equal.
         */
        const val RC_LOCATION = 1000
    }

    /**
     * The system location switch is checked before permissions. locationOK runs only when both
     * checks pass.
     */
    override fun needLocation(locationOK: () -> Unit) {
        activity?.let {
            when {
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
                    needLocationPermission()
                }
                else -> {
                    // 3、定位服务和权限都OK
                    locationOK()
                }
            }
        }
    }

    override fun showEnableLocationTips() {
        TODO("Not yet implemented")
    }

    override fun isLocationEnabled(): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * EasyPermissions calls this method again once every permission asked for under RC_LOCATION
     * has been granted.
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

    override fun showGotoLocationPermissionSettingTips() {
        TODO("Not yet implemented")
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        TODO("Not yet implemented")
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        TODO("Not yet implemented")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The host must forward its permission result here, or EasyPermissions never dispatches
        // the grant or denial.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
