/*
 * Shows the online firmware list for a device as a toolbar activity that hosts
 * OnlineUpgradeFirmwareListFragment. It reads the caller's USER_FIRMWARE_INFO extra to title the
 * screen and seed the activity-scoped FirmwareViewModel. It passes the DEVICE_ID extra on to the
 * fragment. All of this runs only on first creation, because after recreation the fragment manager
 * restores the fragment itself.
 */
package com.dordatia.operator.mvp.firmware_online_upgrade

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.UserFirmwareInfo
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareViewModel
import com.dordatia.operator.smart_link.ui.BaseActivity

class OnlineUpgradeFirmwareListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_upgrade_firmware_list)
        setSupportActionBar(findViewById(R.id.fbufToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        // Toolbar back arrow finishes the activity instead of relying on the default up
        // navigation.
        findViewById<Toolbar>(R.id.fbufToolbar).setNavigationOnClickListener {
            finish()
        }
        // Scoped to this activity, so the same instance survives configuration changes while the
        // activity lives.
        val viewModel = ViewModelProviders.of(this).get(FirmwareViewModel::class.java)
        if (savedInstanceState == null) {
            // A missing extra gives null and skips the title and view-model setup; an extra of
            // another type makes the cast throw.
            val currentFirmwareInfo: UserFirmwareInfo? = intent.getSerializableExtra(
                "USER_FIRMWARE_INFO"
            ) as UserFirmwareInfo?
            currentFirmwareInfo?.let {
                findViewById<TextView>(R.id.titleTv).text = it.hardwareModel
                viewModel.setCurrentFirmwareInfo(it)
            }
            // commitNow attaches the fragment synchronously, so it exists before onCreate returns.
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    OnlineUpgradeFirmwareListFragment.newInstance(
                        intent.getStringExtra(
                            "DEVICE_ID"
                        )
                    )
                )
                .commitNow()
        }
    }
}
