/*
 * Hosts the add-site screen by inflating a layout and placing a new AddSiteFragment into its
 * container view.
 */
package com.dordatia.operator.mvp.site.add_site

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity

class AddSiteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_site_activity)
        // Skipped on recreation, when the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, AddSiteFragment.newInstance())
                .commitNow()
        }
    }

}
