/*
 * Chart screen for the connected inverter: it builds the titled layout, lets the connection status
 * bar follow the activity lifecycle, and fills the fragment slot with the energy storage chart for
 * the two storage model types or the no-screen chart for any other model.
 */
package com.dordatia.operator.smart_link.ui.inv.chart

import android.os.Bundle
import android.view.MenuItem
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.inv.ModelManager
import com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage.EnergyStorageChartFragment
import com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen.NoScreenChartFragment

class InvChartActivity : KeepScreenOnActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_title_fragment)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        // The status layout receives this activity's lifecycle events.
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        title = getString(R.string.chart)

        // The model is read only here, at creation.
        ModelManager.currentlyConnectedModel.also {
            when (it) {
                // Energy storage models get the energy storage chart
                ModelManager.CPS_TYPE_30KW_STORAGE, ModelManager.CPS_TYPE_125KW_STORAGE -> {
                    // commitNow attaches the fragment before onCreate returns; replace discards
                    // whatever fragmentLayout already holds, including one restored after
                    // recreation.
                    supportFragmentManager.beginTransaction().replace(R.id.fragmentLayout, EnergyStorageChartFragment.newInstance()).commitNow()
                }
                else -> {
                    supportFragmentManager.beginTransaction().replace(R.id.fragmentLayout, NoScreenChartFragment.newInstance()).commitNow()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen, and super still supplies the return value.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
