/*
 * Lists firmware images for the gateway's model, lets the user check one and opens the upgrade
 * screen with the chosen id. The view model is asked for the current version and the model; once
 * the model arrives, its value is used to request the firmware list, and the list's arrival calls
 * cancelTips and picks a default item. currentSelectFirmwareId is shared by the row click handler,
 * the list observer and the start button. Coming back from the upgrade screen asks for the version
 * again.
 */
package com.dordatia.operator.smart_link.ui.dg.more.firmware_upgrade

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.lifecycle.ViewModelProviders

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.StartUpgradeActivity
import com.dordatia.operator.ui.widget.recyclerview.DividerLine2
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_firmware_upgrade_select_firmware.*

class DgFirmwareListActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    private lateinit var listAdapter: ListAdapter
    private var viewModel: DgFirmwareListViewModel? = null

    // Stays null until a list with items arrives or a row is tapped; the start button refuses to
    // go on while it is null or blank.
    private var currentSelectFirmwareId: String? = null

    init {
        listAdapter = ListAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_firmware_upgrade_select_firmware)
        lifecycle.addObserver(connectStatusLayout)

        setSupportActionBar(titleBar)

        showLoading()

        // Passed unchanged to the upgrade screen and holds the single id 0.
        val modbusSlaveIds = intArrayOf(0)

        firmwareListRv.adapter = listAdapter
        firmwareListRv.addItemDecoration(DividerLine2())

        listAdapter.setEmptyView(R.layout.empty_list)
        // Every row's flag is cleared before the tapped one is set, so at most one item is
        // checked; a full notifyDataSetChanged is used because the old and the new checked rows
        // both change.
        listAdapter.setOnItemClickListener { adapter, view, position ->
            listAdapter.data.forEach {
                it.isCheck = false
            }
            val info = listAdapter.getItem(position)
            info.isCheck = true
            listAdapter.notifyDataSetChanged()

            currentSelectFirmwareId = info._id
        }

        viewModel = ViewModelProviders.of(this).get(DgFirmwareListViewModel::class.java).apply {
            getVer(false)
            getModel()


            verLiveData.observe(this@DgFirmwareListActivity) {
                app_lcd_boot_tv.text = it ?: ""
            }

            modelLiveData.observe(this@DgFirmwareListActivity) {
                // On a null model no firmware list is requested.
                if (it == null) {
                    showTipsByDialog(getString(R.string.sl_get_gateway_data_failed))
                    return@observe
                }

                getFirmwareList(it)
                model_info_tv.text = it
            }

            firmwareListLiveData.observe(this@DgFirmwareListActivity) {
                cancelTips()
                if (!it.isNullOrEmpty()) {
                    // Keep the already checked firmware, otherwise check the first one
                    currentSelectFirmwareId = (it.firstOrNull { f -> f.isCheck }
                        ?: run {
                            it[0].isCheck = true
                            it[0]
                        })._id
                }

                listAdapter.setList(it)
            }
        }


        start_upgrade_tv.setOnClickListener {
            if (currentSelectFirmwareId.isNullOrBlank()) {
                showTipsByDialog(getString(R.string.please_select_the_firmware_to_upgrade))
                return@setOnClickListener
            }

            val intent = Intent(this, StartUpgradeActivity::class.java).apply {
                putExtra("FIRMWARE_ID", currentSelectFirmwareId)
                putExtra("MODEBUS_ID_LIST", modbusSlaveIds)
                // Read from the label, so it is empty if no version has arrived yet or the version
                // was null.
                putExtra("CURRENT_VER", app_lcd_boot_tv.text.toString())
            }
            startActivityForResult(intent, START_UPGRADE_REQ)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs whatever resultCode the upgrade screen returned.
        if (requestCode == START_UPGRADE_REQ) {
            viewModel?.getVer(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen, and the item is still passed to super, whose result is returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    class ListAdapter :
        BaseQuickAdapter<FirmwareInfo, BaseViewHolder>(R.layout.item_useful_firmware_upgrade) {
        override fun convert(holder: BaseViewHolder, item: FirmwareInfo) {
            // The check mark is hidden for unchecked items.
            holder.setGone(R.id.tv_check, item.isCheck.not())
            holder.setText(R.id.fwversion_tv, "Version:${item.firmwareVersion}")
            holder.setText(R.id.model_info_tv, "Model:${item.hardwareModel}")
            holder.setText(R.id.version_info_tv, "File : ${item.fileName}")

            // If uploadAt fails to parse, the time shows as empty and binding the row goes on.
            holder.setText(
                R.id.time_tv, kotlin.runCatching {
                    CommApi.myStrToDate(item.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                }.getOrDefault("")
            )
        }

    }

    companion object {
        private const val START_UPGRADE_REQ = 21621
    }
}
