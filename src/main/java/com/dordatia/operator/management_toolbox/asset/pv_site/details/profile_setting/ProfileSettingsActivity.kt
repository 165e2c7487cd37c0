/*
 * Shows the profile settings fragment under a title bar for site details passed in the start
 * Intent. Callers build that Intent with getStartActivityIntent, which stores the SiteDetailsInfo
 * under a private extra key, and onCreate reads it back and hands it to
 * ProfileSettingsFragment.newInstance.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar

class ProfileSettingsActivity : BaseActivity() {

    companion object {
        private const val SITE_INFO = "SITE_INFO"
        fun getStartActivityIntent(activity: Activity, siteInfo: SiteDetailsInfo?): Intent =
            Intent(activity, ProfileSettingsActivity::class.java).apply {
                putExtra(SITE_INFO, siteInfo)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_title_fragment)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        title = getString(R.string.siteEdit_profile)
        findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener { finish() }

        // Only on a first launch: after recreation the fragment manager restores the existing
        // fragment, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentLayout, ProfileSettingsFragment.newInstance(intent.getParcelableExtra(SITE_INFO)))
                .commitNow()
        }
    }
}
