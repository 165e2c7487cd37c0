/*
 * Hosts the sync screen by placing a SyncDataFragment into the container of a single-frame layout.
 */
package com.dordatia.operator.mvp.sync_data

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity

class SyncDataActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_only_framelayout)
        // Only on first creation; after recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, SyncDataFragment.newInstance())
                .commitNow()
        }
    }

}
