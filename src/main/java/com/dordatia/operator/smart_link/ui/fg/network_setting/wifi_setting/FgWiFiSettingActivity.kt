/*
 * Wi-Fi version of the address screen. Besides the DHCP switch and address rows, it has SSID and
 * password rows, shown through a third provider with view type 3. Taps on those rows open a plain
 * text editor; other taps go to the base handling. save checks the SSID and, in static mode, the
 * address rows. It then collects saveWifiSetting on IO, keeping the last value as the result, and
 * reports it with a tip.
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting.wifi_setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.RegexUtils
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.dialog.EditTextDialog
import com.dordatia.operator.smart_link.ui.fg.network_setting.NetworkAddressSettingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * FlexGateway Wi-Fi 设置：SSID、密码（以十六进制发送），DHCP 或静态地址、掩码、网关、DNS。
 * 保存见 saveWifiSetting：mset wifi.*，然后 msave 并重启网关。
 */
class FgWiFiSettingActivity : NetworkAddressSettingActivity(R.string.connect_wifi_setting) {

    companion object {
        fun getIntent(context: Context) = Intent(context, FgWiFiSettingActivity::class.java)
    }

    /**
     * SettingAdapter adds the option provider to the base ones, so view type 3 has a layout.
     */
    override val listAdapter = SettingAdapter()

    override suspend fun loadList(): Flow<List<BaseNode>> = loadWifiSettingList()

    override fun onItemClick(node: BaseNode, position: Int) {
        // Option rows are handled first. Switch and address rows fall through to the base class.
        if (node is OptionNode) editText(node, position) else super.onItemClick(node, position)
    }

    private fun editText(node: OptionNode, position: Int) {
        val dialog = EditTextDialog(this)
            .setTitle(node.title)
            .setValue(node.content ?: "")
        // Only the password row gets a masked input type.
        if (node.key == "pwd") {
            dialog.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            )
        }
        dialog.setOkListener {
            // Unlike the address editor, nothing is checked here, and a null input is stored as
            // "".
            node.content = it ?: ""
            listAdapter.notifyItemChanged(position)
        }.show()
    }

    /**
     * SSID and password are always written; static mode adds the address rows (see
     * saveWifiSetting).
     */
    override fun save() {
        val options = listAdapter.data.filterIsInstance<OptionNode>()
        // A missing row reads as an empty string.
        val ssid = options.find { it.key == "ssid" }?.content ?: ""
        val pwd = options.find { it.key == "pwd" }?.content ?: ""
        // A blank SSID stops the save. An empty password is allowed and is still sent.
        if (ssid.isBlank()) {
            showTipsWillUserClose(getString(R.string.common_formatter_error))
            return
        }
        val switchNode = listAdapter.data.filterIsInstance<SwitchOptionNode>().firstOrNull()
        // Without a switch row, the mode is DHCP.
        val isStatic = switchNode?.isExpanded == true
        // Gives null when there is no switch row or no child with that key. Such nulls are passed
        // to saveWifiSetting unchanged.
        fun v(key: String) = switchNode?.children?.find { it.key == key }?.content
        // In static mode only IP, mask and gateway are checked. sDns1 and sDns2 are passed on
        // unchecked.
        if (isStatic && listOf("sIP", "sMask", "sGw").any { !RegexUtils.isIP(v(it)) }) {
            showTipsWillUserClose(getString(R.string.common_formatter_error))
            return
        }
        showLoading(getString(R.string.saving))
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // If the flow emits nothing, result stays false. With several values, the last
                    // one wins.
                    var result = false
                    // The mode argument is "0" for static and "1" for DHCP. The address values are
                    // passed in both modes.
                    saveWifiSetting(
                        ssid, pwd, if (isStatic) "0" else "1",
                        v("sIP"), v("sMask"), v("sGw"), v("sDns1"), v("sDns2")
                    ).collect { result = it }
                    result
                }.getOrDefault(false)
            }
            if (ok) {
                setResult(Activity.RESULT_OK)
                showTipsWillUserClose(getString(R.string.common_save_success), iconRes = R.drawable.ic_success_1) {
                    finish()
                }
            } else {
                showTipsWillUserClose(getString(R.string.common_save_faild))
            }
        }
    }

    /** SSID or password row. */
    class OptionNode(
        val key: String,
        val title: String,
        var content: String?,
    ) : BaseExpandNode() {
        /**
         * Option rows never expand.
         */
        override val childNode: MutableList<BaseNode>? = null
    }

    class OptionProvider : BaseNodeProvider() {
        override val itemViewType = 3
        override val layoutId = R.layout.item_option
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item !is OptionNode) return
            helper.setText(R.id.tv_key, item.title)
            // A non-empty password always shows as six asterisks, and an empty one shows empty.
            helper.setText(
                R.id.tv_value,
                if (item.key == "pwd" && !item.content.isNullOrEmpty()) "******" else item.content
            )
            helper.setVisible(R.id.tv_right_arrow, true)
        }
    }

    /**
     * save finds the switch row by the SwitchOptionNode type, so these typed classes must be the
     * ones used to build the rows.
     */
    class SecondNode(key: String, title: String, content: String?) : AddressNode(key, title, content)

    class SwitchOptionNode(key: String, title: String, subTitle: String, childNode: List<SecondNode>) :
        SwitchNode(key, title, subTitle, childNode)

    class SettingAdapter : AddressSettingAdapter() {
        init {
            addNodeProvider(OptionProvider())
        }

        /**
         * Option rows get 3. Every other row uses the base mapping: 1, 2 or -1.
         */
        override fun getItemType(data: List<BaseNode>, position: Int) =
            if (data[position] is OptionNode) 3 else super.getItemType(data, position)
    }
}
