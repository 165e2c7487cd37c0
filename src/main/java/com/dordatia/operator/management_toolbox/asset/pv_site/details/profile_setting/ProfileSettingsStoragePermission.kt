/*
 * Asks for the storage read permission and opens the photo album once granted; if refused, shows a
 * dialog whose OK button sends the user to the app's system settings page or runs the storage
 * check again.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.Manifest
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.IntentUtils
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import pub.devrel.easypermissions.EasyPermissions

internal suspend fun ProfileSettingsFragment.requestExternalStoragePermission(
    activity: FragmentActivity,
    perms: Array<String>
) {
    // Only READ_EXTERNAL_STORAGE is requested, whatever perms holds; perms is used only for the
    // permanent-denial test below.
    if (requestPermissionLifecycleObserver.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        openPhotoAlbum()
    } else {
        val cupertinoDialog = CupertinoDialog(activity).apply {
            setCanceledOnTouchOutside(false)
            setIconResource(R.drawable.ic_login_error_hint)
            setMessage(getString(R.string.sl_no_storage_permissions))
            setLeftButton(getString(R.string.common_cancel))
            setRightButton(getString(R.string.common_ok)){
                // 判断如果都禁止了就去授权页面重新设置，反之，继续请求授权
                if (EasyPermissions.somePermissionPermanentlyDenied(
                        activity,
                        perms.toList()
                    )
                ){ val intent = IntentUtils.getLaunchAppDetailsSettingsIntent("com.zeninfor.operator.googleMapChint")
                    // Opened through a result launcher, so what happens on return lives in that
                    // launcher's callback.
                    gotoAppDetailsSettingsOpenExternalStoragePermission.launch(intent) }
                else checkExternalStoragePermission()
            }
        }
        cupertinoDialog.show()
    }
}
