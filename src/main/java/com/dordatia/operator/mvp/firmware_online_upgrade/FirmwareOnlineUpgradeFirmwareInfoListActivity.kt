/*
 * Hosts the firmware list fragment under a toolbar whose up arrow finishes the activity, and
 * passes its "DEVICE_ID" extra on to that fragment.
 */
package com.dordatia.operator.mvp.firmware_online_upgrade

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity

class FirmwareOnlineUpgradeFirmwareInfoListActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.firmware_online_upgrade_activity)
        setSupportActionBar(findViewById(R.id.fbufToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        findViewById<Toolbar>(R.id.fbufToolbar).setNavigationOnClickListener { finish() }
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it would discard that instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    FirmwareOnlineUpgradeFirmwareInfoListFragment.newInstance(intent.getStringExtra("DEVICE_ID"))
                )
                .commitNow()
        }
    }
}
