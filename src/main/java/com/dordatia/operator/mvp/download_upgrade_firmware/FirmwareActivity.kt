/*
 * Hosts the firmware list screen and puts a FirmwareListFragment into R.id.container.
 */
package com.dordatia.operator.mvp.download_upgrade_firmware

import android.os.Bundle

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity

class FirmwareActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.firmware_activity)
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    FirmwareListFragment.newInstance()
                )
                .commit()
        }
    }
}
