/*
 * Hosts UpgradeStatusFragment. It forwards the FIRMWARE_INFO and DEVICE_ID intent extras to it on
 * first creation only, and lets the fragment manager restore it afterwards.
 */
package com.dordatia.operator.mvp.firmware_online_upgrade

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.smart_link.ui.BaseActivity

class UpgradeStatusActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upgrade_status_activity)
        if (savedInstanceState == null) {
            val firmwareExtra = intent.getSerializableExtra("FIRMWARE_INFO")
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container, UpgradeStatusFragment.newInstance(
                        if (firmwareExtra is FirmwareInfo) firmwareExtra else null,
                        intent.getStringExtra(UpgradeStatusFragment.DEVICE_ID)
                    )
                )
                .commitNow()
        }
    }
}
