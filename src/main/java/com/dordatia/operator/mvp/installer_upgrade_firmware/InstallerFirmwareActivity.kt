/*
 * Hosts the installer firmware list. It sets the firmware layout and adds an
 * InstallerFirmwareListFragment to the container only on a fresh start; after recreation the
 * fragment manager restores the existing fragment, so no second copy is added.
 */
package com.dordatia.operator.mvp.installer_upgrade_firmware

import android.os.Bundle

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity

class InstallerFirmwareActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.firmware_activity)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    InstallerFirmwareListFragment.newInstance()
                )
                .commit()
        }
    }

}
