/*
 * Shows an AllEventFragment for the site type passed in the launching intent, under a title bar
 * whose navigation button closes the screen.
 */
package com.dordatia.operator.management_toolbox.home

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar

class AllEventActivity : BaseActivity() {
    private var siteType: Int = 0

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_event)
        siteType = intent.getIntExtra(SITE_TYPE, 0)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        findViewById<TitleBar>(R.id.titleBar)?.setNavigationOnClickListener {
            finish()
        }
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and replacing it again would throw away its state.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, AllEventFragment.newInstance(siteType, null)).commit()
    }

    companion object {
        const val SITE_TYPE:String = "SITE_TYPE"
    }

}
