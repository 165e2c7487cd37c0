/*
 * Shows the app settings screen: the current language label, the last sync time, the app version
 * and a fixed platform label, with rows that open the language and sync screens. Views are looked
 * up by id on each use rather than cached, and onClick dispatches by the clicked view's id. The
 * sync time is written in myInitView and again in onResume, so it reflects a sync done in
 * SyncDataActivity once the user returns.
 */
package com.dordatia.operator.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordatia.g3.utils.StringUtil
import com.dordatia.operator.R
import com.dordatia.operator.StaticCache
import com.dordatia.operator.mvp.sync_data.SyncDataActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.j1adong.library.utils.SystemUtils
import java.util.Locale

class AppIndexSettingActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_index_setting)
        myInitView()
    }

    private fun myInitView() {
        this.findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        this.findViewById<RelativeLayout>(R.id.selectLangRL).setOnClickListener(this)
        this.findViewById<RelativeLayout>(R.id.syncRL).setOnClickListener(this)
        // StaticCache.appLanguage is matched against bare language codes; any other value falls
        // back to the US label, so a code of "fr" shows the US text.
        this.findViewById<TextView>(R.id.langTV).text = when (StaticCache.appLanguage) {
            Locale.SIMPLIFIED_CHINESE.language -> getString(R.string.selelct_china)
            Locale.US.language -> getString(R.string.selelct_us)
            Locale("pt").language -> getString(R.string.selelct_pt)
            else -> {
                getString(R.string.selelct_us)
            }
        }
        // The stored UPDATE_TIME long is formatted with a 24-hour date-time pattern.
        this.findViewById<TextView>(R.id.syncTimeTV).text =
            StringUtil.formatLongTime(SharedPrefUtil.with(this).getLongEntity(Constants.UPDATE_TIME), "yyyy-MM-dd HH:mm:ss")
        this.findViewById<TextView>(R.id.appVersionTV).text = getString(R.string.main_appSetting_app_version) + " " + SystemUtils.getAppVersion(this)
        this.findViewById<TextView>(R.id.platformTv).text = "CN"
    }

    override fun onClick(v: View?) {
        // The handler dispatches on the clicked view's id, and an id that matches no branch does
        // nothing.
        when (v!!.id) {
            com.zeninfor.operator.googleMapChint.R.id.backTV -> {
                finish()
            }
            com.zeninfor.operator.googleMapChint.R.id.selectLangRL -> {
                startActivity(Intent(this, AppSelectLangActivity::class.java))
            }
            com.zeninfor.operator.googleMapChint.R.id.syncRL -> {
                startActivity(Intent(this, SyncDataActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        this.findViewById<TextView>(R.id.syncTimeTV).text =
            StringUtil.formatLongTime(SharedPrefUtil.with(this).getLongEntity(Constants.UPDATE_TIME), "yyyy-MM-dd HH:mm:ss")
    }
}
