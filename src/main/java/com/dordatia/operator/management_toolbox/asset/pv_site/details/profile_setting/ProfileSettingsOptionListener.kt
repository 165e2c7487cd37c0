/*
 * Handles a pick in the bottom list dialog: the Shoot key starts the camera permission check,
 * PHOTO_ALBUM the storage check.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.smart_link.ui.widget.BottomListDialog2

class ProfileSettingsOptionListener(
    private val fragment: ProfileSettingsFragment,
    private val dialog: BottomListDialog2
) : (OptionItem<String>?, Int) -> Unit {
    override fun invoke(item: OptionItem<String>?, position: Int) {
        when (item?.key) {
            "Shoot" -> fragment.checkCameraPermission() //拍照
            "PHOTO_ALBUM" -> fragment.checkExternalStoragePermission() //图库
        }
        // A null item or any other key triggers nothing, but the dialog is still closed.
        dialog.dismiss()
    }
}
