/*
 * Runs the firmware upgrade screens for the BLE device named by the BLE_MAC extra and swaps
 * fragments in R.id.container as its ViewModel emits. The ViewModel is built by a factory from the
 * MAC. Its connection and error streams both open a tip that finishes the activity when it is
 * closed. The WHICH extra decides which navigation streams are watched. After recreation, the
 * LiveData values that existed before observing are recognised by reference and skipped, so the
 * restored fragment stays until a newer value arrives.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

class DgFirmwareUpgradeActivity : BaseActivity(), Tips by TipsDelegate() {
    /**
     * Assigned only when the BLE_MAC extra is present; nothing later in this class reads it.
     */
    private lateinit var viewModel: DgFirmwareUpgradeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.firmware_activity)
        // After recreation the restored fragment stays: no new device query, no replayed navigation.
        val restored = savedInstanceState != null
        // The loading tip stays up until a navigation observer calls cancelTips.
        if (!restored) showLoading()
        // Setup runs on every creation, so the observers are registered again after recreation.
        run {
            intent?.apply {
                // If the BLE_MAC extra is missing, no ViewModel is made and a failure tip finishes
                // the activity when it is closed.
                getStringExtra(BLE_MAC)?.also { bleMac: String ->
                    viewModel = ViewModelProviders.of(this@DgFirmwareUpgradeActivity,
                        DgBleCommunicationViewModelFactory(bleMac))
                        .get(DgFirmwareUpgradeViewModel::class.java)
                        .also { vm: DgFirmwareUpgradeViewModel ->
                            if (!restored) vm.registerListener()
                            // A new observer is handed the current LiveData value straight away,
                            // and these snapshots let the observers spot that replay by reference.
                            val staleList = if (restored) vm.showFirmwareList.value else null
                            val staleStart = if (restored) vm.gotoStartUpgrade.value else null
                            //BLE連接狀態監視
                            vm.bleConnectStatus.observe(this@DgFirmwareUpgradeActivity,
                                androidx.lifecycle.Observer {
                                    // Only an explicit false counts as a disconnect; true and null
                                    // are ignored.
                                    if (it == false) showTipsWillUserClose(getString(R.string.disconnect),
                                        cancelListener = { finish() }
                                    )
                                })
                            //更新錯誤監視
                            vm.errorStringRes.observe(this@DgFirmwareUpgradeActivity,
                                androidx.lifecycle.Observer {
                                    // A null resource id falls back to the generic upgrade failure
                                    // text.
                                    showTipsWillUserClose(getString(it
                                        ?: R.string.upgrade_failed),
                                        cancelListener = { finish() })
                                })
                            when (getStringExtra(WHICH)) {
                                // No navigation streams are watched, so the container keeps
                                // whatever fragment it already has.
                                GATEWAY -> {
                                }
                                INVERTER -> {
                                    vm.showFirmwareList.observe(this@DgFirmwareUpgradeActivity,
                                        Observer {
                                            // The check compares references, not contents. If the
                                            // list L was current at recreation, its replay is
                                            // skipped, but a later list L2 replaces the fragment
                                            // even when it holds equal data. A null value always
                                            // navigates.
                                            if (it != null && it === staleList) return@Observer
                                            cancelTips()
                                            supportFragmentManager
                                                .beginTransaction()
                                                .replace(R.id.container,
                                                    DgInv25FirmwareListFragment.newInstance(bleMac))
                                                .commit()
                                        })
                                    vm.gotoStartUpgrade.observe(this@DgFirmwareUpgradeActivity,
                                        Observer { pair ->
                                            if (pair != null && pair === staleStart) return@Observer
                                            cancelTips()
                                            supportFragmentManager
                                                .beginTransaction()
                                                .replace(R.id.container,
                                                    DgStartUpgradeFragment.newInstance(bleMac,
                                                        pair?.first,
                                                        pair?.second))
                                                .commit()
                                        })
                                }
                                // With no WHICH extra only the start page is used, and it receives
                                // just the pair's first value.
                                null -> {
                                    //最初起始頁
                                    vm.gotoStartUpgrade.observe(
                                        this@DgFirmwareUpgradeActivity,
                                        Observer { pair ->
                                            if (pair != null && pair === staleStart) return@Observer
                                            cancelTips()
                                            supportFragmentManager
                                                .beginTransaction()
                                                .replace(R.id.container,
                                                    DgStartUpgradeFragment.newInstance(bleMac,
                                                        pair?.first))
                                                .commit()
                                        })
                                }
                            }
                        }
                } ?: showTipsWillUserClose(getString(R.string.upgrade_failed))
                { finish() }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any tip still showing so that it does not outlive the activity.
        cancelTips()
    }
}
