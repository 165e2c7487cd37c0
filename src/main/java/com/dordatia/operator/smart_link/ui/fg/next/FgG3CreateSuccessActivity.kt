/*
 * Shows a confirmation screen after a site is created, and the toolbar's navigation icon and the
 * OK button both simply close it. The companion start opens it from any Activity without extras.
 */
package com.dordatia.operator.smart_link.ui.fg.next

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.ext.click
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import kotlinx.android.synthetic.main.activity_fg_g3_create_success.*

class FgG3CreateSuccessActivity : KeepScreenOnActivity() {

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, FgG3CreateSuccessActivity::class.java)
            activity.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_g3_create_success)
        setSupportActionBar(titleBar)
        titleBar.setNavigationOnClickListener { finish() }
        // Cleared after the toolbar becomes the action bar, so no title text appears on it.
        title = ""
        okBtn.click { finish() }
    }
}
