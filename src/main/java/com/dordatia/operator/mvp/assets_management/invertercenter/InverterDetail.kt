/*
 * Shows a screen whose title bar serves as the action bar, titled from a string resource, with
 * white title text and a back icon that closes the screen.
 */
package com.dordatia.operator.mvp.assets_management.invertercenter

import android.os.Bundle
import androidx.core.content.ContextCompat
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar

class InverterDetail : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inverter_detail)
        val toolbar = findViewById<TitleBar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar?.let {
            it.title = getString(R.string.main_no_lcd_inverter)
            it.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
            it.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_black_back)
            // Back navigation only finishes this activity and sets no result.
            it.setNavigationOnClickListener {
                finish()
            }
        }
    }
}
