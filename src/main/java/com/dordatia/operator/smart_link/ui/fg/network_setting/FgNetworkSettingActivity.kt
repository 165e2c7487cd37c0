/*
 * Shows the network channels from FgNetworkSettingViewModel as a single-choice list and lets the
 * user switch the active one. getIChannelList fills the adapter and stores the checked item's key
 * in both currentSelectItemKey and oldIChannelKey. Row taps move only currentSelectItemKey, so the
 * two keys differ exactly when there is an unsaved choice. The menu button compares them, asks for
 * confirmation and opens FgNetworkSwitchSaveAndRebootActivity; when that returns, the list is
 * reloaded. Ethernet and WiFi rows can open their own settings screens, and their value text is
 * fetched again on return.
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.fg.network_setting.ethernet_setting.FgEthernetSettingActivity
import com.dordatia.operator.smart_link.ui.fg.network_setting.wifi_setting.FgWiFiSettingActivity
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FgNetworkSettingActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    companion object {

        /**
         * Item view type constant; nothing in this class reads it.
         */
        const val ITEM_TYPE = 1

        /**
         * Channel keys, compared against OptionItem.key. Apart from AUTO, the key is also written
         * verbatim into the switch command.
         */
        const val AUTO = "AUTO"
        const val WIFI = "2"
        const val ETHERNET = "0"
        const val CELLULAR_4G = "1"

        fun start(activity: Activity) {
            val intent = Intent(activity, FgNetworkSettingActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Stays non-null once the detecting dialog has been shown, so later true values from
     * gotoDetectingSubmoduleLiveData do not stack a second dialog. A list load dismisses it but
     * leaves the reference set.
     */
    var stateDialog: CupertinoDialog? = null

    private var cupertinoDialog: CupertinoDialog? = null
    /**
     * Runs on any return from the Ethernet screen, whatever the result code. It fetches the
     * Ethernet info again and writes it into the last row whose key is ETHERNET. A null value is
     * shown as an empty string.
     */
    private val gotoEthernetSettingActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        lifecycleScope.launchWhenCreated {
            showLoading(getString(R.string.loading))
            viewModel.getEthernetInfo().observe(this@FgNetworkSettingActivity) { value ->
                val datas = adapter.data
                val position = datas.indexOfLast { it.key == ETHERNET }
                adapter.getItem(position).value = value ?: ""
                adapter.notifyItemChanged(position)

                cancelTips()
            }
        }
    }
    /**
     * Same refresh as the Ethernet launcher, applied to the last row keyed WIFI.
     */
    private val gotoWiFiSettingActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        lifecycleScope.launchWhenCreated {
            showLoading(getString(R.string.loading))
            viewModel.getWiFiInfo().observe(this@FgNetworkSettingActivity) { value ->
                val datas = adapter.data
                val position = datas.indexOfLast { it.key == WIFI }
                adapter.getItem(position).value = value ?: ""
                adapter.notifyItemChanged(position)

                cancelTips()
            }
        }
    }
    /**
     * The user's pending choice. It is null when no loaded item is checked, and in that case the
     * switch menu does nothing.
     */
    private var currentSelectItemKey: String? = null
    /**
     * The key that was checked when the list was last loaded, used as the "from" side of a switch.
     */
    var oldIChannelKey: String? = null
    val adapter = IChannelListAdapter()
    lateinit var viewModel: FgNetworkSettingViewModel
    /**
     * After the save-and-reboot screen closes, the list is reloaded so the checked row and both
     * keys match the current state again.
     */
    val gotoSave = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        getIChannelList()
    }


    /**
     * The loading tip is shown before the fetch, and cancelTips in the observer removes it once
     * the data arrives. Any detecting dialog is dismissed when a list arrives.
     */
    private fun getIChannelList() {
        showLoading(getString(R.string.loading))
        lifecycleScope.launchWhenCreated {
            viewModel.getIChannelList().observe(this@FgNetworkSettingActivity) {
                stateDialog?.dismiss()
                adapter.setList(it)
                // The first checked item wins; if none is checked, both keys become null.
                val iChannel = it.find {
                    it.isChecked
                }
                currentSelectItemKey = iChannel?.key
                oldIChannelKey = currentSelectItemKey
                cancelTips()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_internet_setting)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        viewModel = ViewModelProvider(this).get(FgNetworkSettingViewModel::class.java)
        val recyclerView = findViewById<RecyclerView>(R.id.ichannelRv)
        recyclerView.adapter = adapter
        getIChannelList()
        // Child clicks are registered for the value text and the ic1 icon, and both are handled by
        // the child click listener below.
        adapter.addChildClickViewIds(com.zeninfor.operator.googleMapChint.R.id.valueTv, R.id.ic1)
        // Keeps the selection single. Every checked row is cleared and redrawn, then the tapped
        // row is checked. For example, if row 2 is checked and the user taps row 0, row 2 is
        // cleared, row 0 is checked, and both are redrawn.
        adapter.setOnItemClickListener { _, _, position ->
            val checkedPositions = adapter.data
                .mapIndexed { index, item -> if (item.isChecked) index else null }
                .filterNotNull()
            checkedPositions.forEach {
                adapter.data[it].isChecked = false
                adapter.notifyItemChanged(it)
            }
            val iChannel = adapter.getItem(position)
            iChannel.isChecked = true
            currentSelectItemKey = iChannel.key
            adapter.notifyItemChanged(position)
        }
        adapter.setOnItemChildClickListener { _, _, position ->
            val iChannelList = adapter.getItem(position)
            // Rows with operable false ignore child clicks, and keys other than ETHERNET and WIFI
            // fall through the when without action.
            if (!iChannelList.operable) return@setOnItemChildClickListener
            when (iChannelList.key) {
                ETHERNET -> gotoEthernetSettingActivity.launch(FgEthernetSettingActivity.getIntent(this))
                WIFI -> gotoWiFiSettingActivity.launch(FgWiFiSettingActivity.getIntent(this))
            }


        }
        viewModel.gotoDetectingSubmoduleLiveData.observe(this) {
            // Clears any loading tip first so it does not sit over the blocking dialog.
            if (it == true) {
                cancelTips()
                if (stateDialog == null) {
                    lifecycleScope.launchWhenCreated {
                        val dialog = CupertinoDialog(this@FgNetworkSettingActivity)
                        // Counts down from 60 seconds in the dialog message
                        val job = launch {
                            // The message shows (60), then (59) and so on down to (0). That is 61
                            // updates about one second apart, and the loop exits when the counter
                            // reaches -1.
                            var first = 60
                            do {
                                dialog.setMessage(getString(R.string.cm_detecting_submodule) + "($first)")
                                delay(1000L)
                                first--
                            } while (first >= 0)
                        }
                        dialog.setIconResource(R.drawable.ic_login_error_hint)
                        dialog.setMessage(getString(R.string.cm_detecting_submodule))
                        dialog.setCanceledOnTouchOutside(false)
                        // The quit button and a back-press cancel both stop the countdown and
                        // close this activity, so the user cannot stay on the list while the
                        // dialog is up.
                        dialog.setLeftButton(getString(R.string.common_quit)) {
                            job.cancel()
                            this@FgNetworkSettingActivity.finish()
                        }
                        dialog.setOnCancelListener {
                            job.cancel()
                            this@FgNetworkSettingActivity.finish()
                        }
                        dialog.show()
                        stateDialog = dialog
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        val save = menu?.findItem(R.id.menu1)
        // menu1 from the shared title-bar menu is relabelled as the switch action.
        save?.title = getString(R.string.dg_switch)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu1 -> {
                val selectedKey = currentSelectItemKey
                // Only a changed, non-null selection opens the confirmation; otherwise the tap
                // just falls through to super.
                if (oldIChannelKey != selectedKey && selectedKey != null) {
                    val cupertinoDialog = CupertinoDialog(this)
                    cupertinoDialog.setIconResource(R.drawable.ic_login_error_hint)
                    cupertinoDialog.setMessage(getString(R.string.dg_switch_network_need_restart_prompt))
                    cupertinoDialog.setLeftButton(getString(R.string.common_cancel))
                    cupertinoDialog.setRightButton(getString(R.string.dg_switch)) {
                        // AUTO maps to "submodule.Auto Y", and any other key is appended. For
                        // example, WIFI gives "submodule.ichannel 2".
                        val cmdStr = if (selectedKey == AUTO) "submodule.Auto Y" else "submodule.ichannel $selectedKey"
                        val title = getString(R.string.dg_switch)
                        // Builds an "old -> new" label from the item names, such as "Ethernet ->
                        // WiFi". "UNKNOWN" is used for a key with no matching item, including a
                        // null old key.
                        val oldMenu = StringBuilder().append(
                            adapter.data.find { it.key == oldIChannelKey }?.name ?: "UNKNOWN"
                        ).append(" -> ").append(
                            adapter.data.find { it.key == selectedKey }?.name ?: "UNKNOWN"
                        ).toString()
                        val intent = FgNetworkSwitchSaveAndRebootActivity.getIntent(this, cmdStr, title, oldMenu)
                        gotoSave.launch(intent)
                    }
                    cupertinoDialog.show()
                    // Kept so onDestroy can dismiss the confirmation if it is still open.
                    this@FgNetworkSettingActivity.cupertinoDialog = cupertinoDialog
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Open dialogs are dismissed when the activity is destroyed so their windows are not left
        // attached to it.
        stateDialog?.dismiss()
        cupertinoDialog?.dismiss()
    }


    class IChannelListAdapter :
        BaseQuickAdapter<OptionItem<String>, BaseViewHolder>(R.layout.item_internet_setting) {
        override fun convert(holder: BaseViewHolder, item: OptionItem<String>) {
            // The select mark follows isChecked, and the ic1 icon appears only on operable rows,
            // matching the rows that accept child clicks.
            holder.setVisible(R.id.selectIv, item.isChecked)
            holder.setText(R.id.nameTv, item.name).setText(com.zeninfor.operator.googleMapChint.R.id.valueTv, item.value)
                .setVisible(R.id.ic1, item.operable)
        }
    }


}
