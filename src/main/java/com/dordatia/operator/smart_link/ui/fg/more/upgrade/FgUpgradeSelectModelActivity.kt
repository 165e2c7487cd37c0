/*
 * Lists the inverters that a broadcast firmware upgrade can target, lets the user choose among
 * them, and passes the chosen IDs on to the upgrade screen. start() puts the firmware id and a
 * close-disconnect flag into the intent; without the id, the screen shows a tip and closes when it
 * is dismissed. A view model built from that id supplies the title and the inverter list as
 * LiveData. It also holds idSet, the selection that row taps edit and the start button reads.
 */
package com.dordatia.operator.smart_link.ui.fg.more.upgrade

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.ext.click
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.Inverter
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.button.MaterialButton

/**
 * @Class:FgUpgradeSelectModelActivity
 * 描述: 广播升级：选中更新的型号界面
 */
class FgUpgradeSelectModelActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {
    /**
     * Left unassigned when the firmware id extra is missing, because onCreate returns before the
     * view model is created.
     */
    lateinit var viewModel: FgUpgradeSelectModelViewModel
    private val adapter: InverterListAdapter = InverterListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_upgrade_select_model)
        setSupportActionBar(findViewById(R.id.titleBar))
        findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener { finish() }

        val firmwareId = intent.getStringExtra(FIRMWARE_ID)

        // Returning here also skips every listener below, so no later code can reach the
        // unassigned viewModel.
        if (firmwareId == null) {
            showTipsWillUserClose(this,
                resources.getString(R.string.invupgrade_no_firmware_aletr), cancelListener = {
                    finish()
                })
            return
        }

        // The factory hands firmwareId to the view model, and ViewModelProvider returns the same
        // instance after a configuration change, so idSet keeps its selection.
        viewModel = ViewModelProvider(this, FgUpgradeViewModelFactory(firmwareId))
            .get(FgUpgradeSelectModelViewModel::class.java)

        lifecycleScope.launchWhenCreated {
            viewModel.getTitle().observe(this@FgUpgradeSelectModelActivity) { title = it ?: "" }
            // Each emitted list replaces the adapter data and stops the spinner that was switched
            // on below.
            viewModel.getList().observe(this@FgUpgradeSelectModelActivity) { invList ->
                adapter.setList(invList)
                findViewById<SwipeRefreshLayout>(R.id.inverterListRvRefreshLayout).isRefreshing =
                    false
            }
        }

        // Disabling the layout blocks pull-to-refresh, so its spinner only marks the wait for the
        // first list.
        findViewById<SwipeRefreshLayout>(R.id.inverterListRvRefreshLayout)?.let {
            it.isEnabled = false
            it.isRefreshing = true
        }

        findViewById<RecyclerView>(R.id.inverterListRv)?.addItemDecoration(DividerLine())
        findViewById<RecyclerView>(R.id.inverterListRv)?.adapter = adapter
        // idSet is read at click time, so the launch uses the selection as it stands when the user
        // confirms.
        findViewById<MaterialButton>(R.id.startBtn).click {
            val idSet = viewModel.idSet
            // An empty selection shows a toast instead of the confirmation dialog.
            if (idSet.isNotEmpty()) {
                CupertinoDialog(this)
                    .setIconResource(R.drawable.ic_login_error_hint)
                    .setMessage(getString(R.string.do_not_operate))
                    .setRightButton(getString(R.string.common_ok)) {
                        // The close-disconnect flag is passed straight through from this
                        // activity's own intent, defaulting to false.
                        FgStartUpgradeActivity.start(
                            this,
                            viewModel.upgradeType,
                            firmwareId,
                            getString(R.string.firmware_broadcast_upgrade),
                            idSet.toTypedArray(),
                            intent.getBooleanExtra(CLOSE_DISCONNECT, false)
                        )
                    }
                    .setLeftButton(getString(R.string.common_cancel))
                    .show()
            } else {
                showTipsByToast(
                    this,
                    getString(R.string.common_mb_no_select_Inverter)
                )
            }
        }
        // Taps on rows that are not selectable change nothing. Otherwise the tap toggles the row:
        // with two IDs in idSet, unchecking one removes it, but with one ID left, the tap is
        // ignored.
        adapter.setOnItemClickListener { _, _, position ->
            val inverter = adapter.data[position]
            if (inverter.selectable) {
                if (inverter.check) {
                    // keep at least one inverter selected
                    if (viewModel.idSet.size <= 1) return@setOnItemClickListener
                    viewModel.idSet.remove(inverter.modbusId)
                } else {
                    viewModel.idSet.add(inverter.modbusId)
                }
                // The flag flips only after idSet is updated, so a rejected uncheck leaves the row
                // unchanged; notifyItemChanged then rebinds just this row.
                adapter.data[position].check = !adapter.data[position].check
                adapter.notifyItemChanged(position)
            }
        }
    }

    class InverterListAdapter : BaseQuickAdapter<Inverter, BaseViewHolder>(R.layout.item_inverter_list) {

        /**
         * The tick view follows item.check. Selectable rows get black text and others grey, but
         * the Modbus id text is never recoloured.
         */
        override fun convert(holder: BaseViewHolder, item: Inverter) {
            holder.setText(R.id.modbusIdTv, item.modbusId)
                .setText(R.id.snTv, item.sn)
                .setText(R.id.modelTv, item.model)
                .setText(R.id.lcdVersionTv, item.lcdVersion)
                .setText(R.id.dspVersionTv, item.dspVersion)
                .setVisible(R.id.tv_check, item.check)

            if (item.selectable) {
                holder.setTextColor(R.id.snTv, Color.BLACK)
                    .setTextColor(R.id.modelTv, Color.BLACK)
                    .setTextColor(R.id.lcdVersionTv, Color.BLACK)
                    .setTextColor(R.id.dspVersionTv, Color.BLACK)
            } else {
                holder.setTextColorRes(R.id.snTv, R.color.grey)
                    .setTextColorRes(R.id.modelTv, R.color.grey)
                    .setTextColorRes(R.id.lcdVersionTv, R.color.grey)
                    .setTextColorRes(R.id.dspVersionTv, R.color.grey)
            }
        }
    }

    companion object {
        private const val FIRMWARE_ID = "FIRMWARE_ID"
        private const val CLOSE_DISCONNECT = "CLOSE_DISCONNECT"

        /**
         * closeDisconnect defaults to false, the same default onCreate uses when reading the
         * extra.
         */
        fun start(activity: Activity, firmwareId: String, closeDisconnect: Boolean = false) {
            val intent = Intent(activity, FgUpgradeSelectModelActivity::class.java)
            intent.putExtra(FIRMWARE_ID, firmwareId)
            intent.putExtra(CLOSE_DISCONNECT, closeDisconnect)
            activity.startActivity(intent)
        }
    }

}
