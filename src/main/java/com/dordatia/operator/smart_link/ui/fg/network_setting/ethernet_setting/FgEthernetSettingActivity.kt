package com.dordatia.operator.smart_link.ui.fg.network_setting.ethernet_setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.RegexUtils
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.dialog.EditTextDialog
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * FlexGateway 以太网 IP 设置：自动获取（DHCP）或静态地址、掩码、网关、DNS1/2。
 * 保存为 mset eth0.ip / eth0.dns，然后 msave 并重启网关。
 */
class FgEthernetSettingActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    companion object {
        fun getIntent(context: Context) = Intent(context, FgEthernetSettingActivity::class.java)
    }

    private val listAdapter = SettingAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartlink_with_title_list)
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        title = getString(R.string.sl_lbl_ethernet_setting)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setOnRefreshListener { load() }
        }
        listAdapter.setOnItemClickListener { _, _, position ->
            when (val node = listAdapter.data[position]) {
                is SwitchOptionNode -> listAdapter.expandOrCollapse(position)
                is SecondNode -> editIp(node, position)
            }
        }
        load()
    }

    private fun load() {
        val refresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        refresh.isRefreshing = true
        lifecycleScope.launchWhenCreated {
            loadEthernetSettingData()
                .flowOn(Dispatchers.IO)
                .catch { showTipsWillUserClose(getString(R.string.sl_get_gateway_data_failed)) }
                .collect { listAdapter.setList(it) }
            refresh.isRefreshing = false
        }
    }

    private fun editIp(node: SecondNode, position: Int) {
        EditTextDialog(this)
            .setTitle(node.title)
            .setValue(node.content ?: "")
            .setOkListener {
                val value = it?.trim() ?: ""
                if (RegexUtils.isIP(value)) {
                    node.content = value
                    listAdapter.notifyItemChanged(position)
                } else {
                    showTipsWillUserClose(getString(R.string.common_formatter_error))
                }
            }.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        menu?.findItem(R.id.menu1)?.title = getString(R.string.common_save)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu1 -> save()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Static: "eth0.ip ip mask gw" and "eth0.dns dns1 dns2". DHCP: eth0.ip all zeros, as the
     * gateway reports it.
     */
    private fun save() {
        val switchNode = listAdapter.data.filterIsInstance<SwitchOptionNode>().firstOrNull() ?: return
        val commands = arrayListOf<String>()
        if (switchNode.isExpanded) {
            fun v(key: String) = switchNode.children.find { it.key == key }?.content
            val ip = v("sIP"); val mask = v("sMask"); val gw = v("sGw")
            if (!RegexUtils.isIP(ip) || !RegexUtils.isIP(mask) || !RegexUtils.isIP(gw)) {
                showTipsWillUserClose(getString(R.string.common_formatter_error))
                return
            }
            commands += "eth0.ip $ip $mask $gw"
            val dns = listOf(v("DNS1"), v("DNS2")).filter { RegexUtils.isIP(it) }
            if (dns.isNotEmpty()) commands += "eth0.dns ${dns.joinToString(" ")}"
        } else {
            commands += "eth0.ip 0.0.0.0 0.0.0.0 0.0.0.0"
        }
        showLoading(getString(R.string.saving))
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching { FgInfo.mSet(*commands.toTypedArray()).commitSave(true) }.getOrDefault(false)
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

    override fun onDestroy() {
        super.onDestroy()
        cancelTips()
    }

    /** An address row. */
    class SecondNode(
        val key: String,
        val title: String,
        var content: String?,
    ) : BaseExpandNode() {
        override val childNode: MutableList<BaseNode>? = null
    }

    /** The DHCP switch: expanded means static, with the address rows as children. */
    class SwitchOptionNode(
        val key: String,
        val title: String,
        val subTitle: String,
        childNode: List<SecondNode>,
    ) : BaseExpandNode() {
        val children: List<SecondNode> = childNode
        override val childNode: MutableList<BaseNode> = childNode.toMutableList()
    }

    class SwitchProvider : BaseNodeProvider() {
        override val itemViewType = 1
        override val layoutId = R.layout.item_option_switch
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item !is SwitchOptionNode) return
            helper.setText(R.id.tv_key, item.title)
            helper.setText(R.id.tv_value, if (item.isExpanded) item.subTitle else "")
            helper.getView<SwitchMaterial>(R.id.switchView).apply {
                isChecked = !item.isExpanded
                setOnCheckedChangeListener { buttonView, _ ->
                    if (buttonView.isPressed) getAdapter()?.expandOrCollapse(helper.adapterPosition)
                }
            }
        }
    }

    class SecondProvider : BaseNodeProvider() {
        override val itemViewType = 2
        override val layoutId = R.layout.item_option_child
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item !is SecondNode) return
            helper.setText(R.id.tv_key, item.title)
            helper.setText(R.id.tv_value, item.content)
            helper.setVisible(R.id.tv_right_arrow, true)
        }
    }

    class SettingAdapter : BaseNodeAdapter() {
        init {
            addNodeProvider(SwitchProvider())
            addNodeProvider(SecondProvider())
        }

        override fun getItemType(data: List<BaseNode>, position: Int) = when (data[position]) {
            is SwitchOptionNode -> 1
            is SecondNode -> 2
            else -> -1
        }
    }
}
