/*
 * Lets the user pick one firmware entry from a list and start an upgrade with it. On creation the
 * view model is asked for the current version and the model. When the model arrives it triggers
 * the firmware list request, and the list fills the adapter. Selection lives in two places: each
 * FirmwareInfo's isCheck flag drives the check mark, and currentSelectFirmwareId feeds the start
 * button. Returning from the upgrade screen calls getVer(true) again.
 */
package com.dordatia.operator.smart_link.ui.fg.more.upgrade

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.widget.recyclerview.DividerLine2
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.button.MaterialButton

class FgFirmwareListActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    /**
     * Binds one FirmwareInfo per row; the check mark is hidden unless isCheck is true.
     */
    class ListAdapter : BaseQuickAdapter<FirmwareInfo, BaseViewHolder>(R.layout.item_useful_firmware_upgrade) {
        override fun convert(holder: BaseViewHolder, item: FirmwareInfo) {

            holder.setGone(R.id.tv_check, !item.isCheck)

            holder.setText(R.id.fwversion_tv, context.getString(R.string.common_version) + ":" + item.firmwareVersion)

            holder.setText(com.zeninfor.operator.googleMapChint.R.id.model_info_tv, context.getString(R.string.common_model) + ":" + item.hardwareModel)

            holder.setText(R.id.version_info_tv, context.getString(R.string.cm_file) + ":" + item.fileName)

            // If the date conversion throws, runCatching swallows it and the time field shows an
            // empty string.
            val time = kotlin.runCatching { CommApi.myStrToDate(item.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ") }.getOrDefault("")

            holder.setText(R.id.time_tv, time)
        }
    }

    /**
     * Stays null until a non-empty list arrives or a row is tapped; the start button refuses to
     * proceed while it is null or blank.
     */
    private var currentSelectFirmwareId: String? = null
    private var viewModel: FgFirmwareListViewModel? = null
    private val listAdapter = ListAdapter()
    /**
     * Registered as a field initializer so it exists before the activity starts. Runs on any
     * result, including cancel.
     */
    private val gotoFgStartUpgrade = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel?.getVer(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_upgrade_select_firmware)

        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))

        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))

        // The list observer calls cancelTips when data arrives.
        showLoading()

        findViewById<RecyclerView>(R.id.firmwareListRv).adapter = listAdapter
        findViewById<RecyclerView>(R.id.firmwareListRv).addItemDecoration(DividerLine2())

        listAdapter.setEmptyView(R.layout.empty_list)

        // Single selection: every item is cleared, then the tapped one is checked and its id
        // stored. notifyDataSetChanged redraws all rows so the old check mark disappears. For
        // example, tapping row 2 while row 0 was checked leaves only row 2 checked.
        listAdapter.setOnItemClickListener { adapter, view, position ->

            for (info in listAdapter.data) {
                info.isCheck = false
            }
            val item = listAdapter.getItem(position)
            item.isCheck = true

            listAdapter.notifyDataSetChanged()

            currentSelectFirmwareId = item._id

        }

        viewModel = ViewModelProviders.of(this).get(FgFirmwareListViewModel::class.java).apply {
            this.getVer(false) // 先獲取網關內部的版本
            this.getModel()
        }.apply {
            verLiveData.observe(this@FgFirmwareListActivity) {
                findViewById<TextView>(R.id.app_lcd_boot_tv).text = it ?: ""
            }
            // A null model shows a failure dialog, and no firmware list is requested.
            modelLiveData.observe(this@FgFirmwareListActivity) {
                if (it == null) {
                    showTipsByDialog(getString(R.string.sl_get_gateway_data_failed))
                } else {

                    getFirmwareList(it) // 獲取可用的版本列表

                    findViewById<TextView>(R.id.model_info_tv).text = it
                }
            }
            firmwareListLiveData.observe(this@FgFirmwareListActivity) { list ->


                cancelTips()

                // 後台沒有選中情況下， 選中第一條數據處理
                if (!list.isNullOrEmpty()) {
                    // An item already marked checked wins; otherwise item 0 is checked. A null or
                    // empty list leaves currentSelectFirmwareId unchanged.
                    val find = list.find { it.isCheck }
                    if (find == null) {

                        list[0].isCheck = true
                        currentSelectFirmwareId = list[0]._id
                    } else {
                        currentSelectFirmwareId = find._id
                    }
                }

                // The adapter receives the list with isCheck already set. An empty list shows the
                // empty_list view.
                listAdapter.setList(list)
            }
        }

        findViewById<MaterialButton>(R.id.start_upgrade_tv).setOnClickListener {
            val firmwareId = currentSelectFirmwareId
            if (firmwareId.isNullOrBlank()) {
                showTipsByDialog(getString(R.string.please_select_the_firmware_to_upgrade))
            } else {

                // The version is read from the text view, so it is empty if verLiveData emitted
                // null or has not emitted yet. The model argument is a fixed string, not the model
                // read from the gateway.
                gotoFgStartUpgrade.launch(
                    FgStartUpgradeActivity.getIntent(
                        this,
                        "CPS-FG4E-US",
                        firmwareId,
                        findViewById<TextView>(R.id.app_lcd_boot_tv).text.toString(),
                        null
                    )
                )


            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The super result is still returned after finishing.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun start(activity: Activity) {
            // Starts with no extras, since the screen reads no input from its intent.
            activity.startActivity(Intent(activity, FgFirmwareListActivity::class.java))
        }
    }

}
