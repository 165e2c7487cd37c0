/*
 * Shows an inverter's LCD boot, LCD and DSP versions and its model, offers LCD and DSP firmware
 * lists on two swipeable pages, and starts an upgrade for the chosen firmware. The view model
 * supplies the labels through live data and holds currentSelectFirmwareId, which the start button
 * reads. The button takes the firmware type and current version from the page shown. It then opens
 * FgStartUpgradeActivity when the repository is a FlexGwInvRepository, and StartUpgradeActivity
 * with intent extras otherwise.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.select_firmware

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.repository.inv_repository.FlexGwInvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.fg.more.upgrade.FgStartUpgradeActivity
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.StartUpgradeActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class FirmwareUpdateListActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {
    /**
     * Set in onCreate through ViewModelProviders, so the same instance survives configuration
     * changes; it is nullable, hence the safe calls throughout.
     */
    private var viewModel: FirmwareUpdateListViewModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inv_firmware_upgrade_select_firmware)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        viewModel = ViewModelProviders.of(this).get(FirmwareUpdateListViewModel::class.java)
        viewModel?.apply {
            // Starts the reads of the versions and the model; the results arrive on the live data.
            getVer()
            getModel()
            // Each observer is tied to this activity's lifecycle, so labels only update while it
            // is active; a null value shows as empty text.
            lcdBootVerLiveData.observe(this@FirmwareUpdateListActivity, Observer {
                findViewById<TextView>(R.id.app_lcd_boot_tv).text = it ?: ""
            })
            lcdVerLiveData.observe(this@FirmwareUpdateListActivity, Observer {
                findViewById<TextView>(R.id.app_ver_tv).text = it ?: ""
            })
            dspVerLiveData.observe(this@FirmwareUpdateListActivity, Observer {
                findViewById<TextView>(R.id.dspVerTv).text = it ?: ""
            })
            modelLiveData.observe(this@FirmwareUpdateListActivity, Observer {
                findViewById<TextView>(R.id.model_info_tv).text = it ?: ""
            })
        }

        // Page 0 is the LCD list and page 1 the DSP list; the tab titles and the upgrade type
        // chosen on click both depend on this order.
        findViewById<ViewPager2>(R.id.firmwareListViewPager2).adapter=InvFirmwareListViewPager2Adapter(this@FirmwareUpdateListActivity)
        // attach() builds one tab per adapter item, so the adapter must already be set on the
        // pager, as it is on the line above.
        TabLayoutMediator(findViewById<TabLayout>(R.id.tabLayout),findViewById<ViewPager2>(R.id.firmwareListViewPager2)){
            tab,position->
            when(position){
                0->{
                    tab.text="LCD"
                }
                1->{
                    tab.text="DSP"
                }
            }

        }.attach()

        findViewById<MaterialButton>(R.id.start_upgrade_tv).setOnClickListener {
            // isNullOrBlank treats an id of only spaces like a missing one, so both show the tip
            // dialog and stop.
            if (viewModel?.currentSelectFirmwareId.isNullOrBlank()) {
                showTipsByDialog(getString(R.string.please_select_the_firmware_to_upgrade))
                return@setOnClickListener
            }
            if (InvRepository.repository is FlexGwInvRepository) {
                val firmwareId = viewModel?.currentSelectFirmwareId ?: return@setOnClickListener
                // currentItem 0 maps to InvLCD and every other page to InvDSP, matching the
                // adapter's two positions.
                val firmwareType = if (findViewById<ViewPager2>(R.id.firmwareListViewPager2).currentItem == 0) {
                    "InvLCD"
                } else {
                    "InvDSP"
                }
                // The version comes from the label text, so it is whatever the observers last
                // displayed, and empty if no value has arrived yet.
                val currentVer: String? =
                    if (findViewById<ViewPager2>(R.id.firmwareListViewPager2).currentItem == 0) {
                        findViewById<TextView>(R.id.app_ver_tv)?.text?.toString()
                    } else {
                        findViewById<TextView>(R.id.dspVerTv)?.text?.toString()
                    }
                // If the repository or its modbusId is null, the click ends here without a
                // message; otherwise the id goes out as a one-element string array.
                val deviceSnList = arrayOf(InvRepository.repository?.modbusId?.toString() ?: return@setOnClickListener)
                FgStartUpgradeActivity.start(
                    activity = this,
                    upgradeType = firmwareType,
                    firmwareId = firmwareId,
                    currentVer = currentVer,
                    modbusIdList = deviceSnList
                )

            } else {
                // The extra keys below are plain strings that the receiving activity must read
                // under the same names.
                val intent = Intent(this@FirmwareUpdateListActivity, StartUpgradeActivity::class.java)
                intent.putExtra("FIRMWARE_ID", viewModel?.currentSelectFirmwareId)
                // Unlike the branch above, a missing modbus id falls back to 1 instead of
                // stopping, sent as a one-element int array.
                intent.putExtra("MODEBUS_ID_LIST", intArrayOf(InvRepository.repository?.modbusId ?:1))
                val version: String? = if (this@FirmwareUpdateListActivity.findViewById<ViewPager2>(R.id.firmwareListViewPager2).currentItem == 0) {
                    this@FirmwareUpdateListActivity.findViewById<TextView>(R.id.app_ver_tv)?.text?.toString()
                } else {
                    this@FirmwareUpdateListActivity.findViewById<TextView>(R.id.dspVerTv)?.text?.toString()
                }
                intent.putExtra("CURRENT_VER", version)
                startActivity(intent)
            }
        }
    }

    /**
     * The home (Up) button closes this screen, and the event is still passed to super for the
     * returned result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }



    class InvFirmwareListViewPager2Adapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int {
            return 2
        }

        /**
         * Only positions 0 and 1 are valid, matching getItemCount; any other position throws
         * IndexOutOfBoundsException.
         */
        override fun createFragment(position: Int): Fragment {
            var fragment: Fragment
            when (position) {
                0 -> {
                    fragment = InvLcdFirmwareListFragment.newInstance()
                }
                1 -> {
                    fragment = InvDspFirmwareListFragment.newInstance()
                }
                else ->throw IndexOutOfBoundsException("一共只有两种")
            }
            return fragment
        }
    }
}
