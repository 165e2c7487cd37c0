package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Lists the time zones; a tap hands the picked index on. It shows itself when built.
 */
class SelectZoneDialog(builder: MySiteSettingSelectZoneDialogBuilder) {

    fun interface OnClick {
        fun onClick(index: Int)
    }

    class MySiteSettingSelectZoneDialogBuilder(
        val activity: Activity,
        val list: List<String>,
        val onClick: OnClick
    )

    init {
        if (!builder.activity.isFinishing) {
            AlertDialog.Builder(builder.activity)
                .setItems(builder.list.toTypedArray()) { dialog, which ->
                    dialog.dismiss()
                    builder.onClick.onClick(which)
                }
                .show()
        }
    }
}
