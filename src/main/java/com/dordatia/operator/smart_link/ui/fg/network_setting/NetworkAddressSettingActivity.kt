/*
 * Base screen for the Ethernet and Wi-Fi settings. Subclasses supply the adapter, the flow that
 * loads the rows, and the save action. onCreate binds the list and pull to refresh, then loads
 * once. Taps expand or collapse the switch row, or open an IP editor for an address row. The
 * editor writes the checked value back into the node, where save later reads it from the adapter
 * data. The switch row's expanded state is the mode. View types 1 and 2 must match between the
 * providers and getItemType.
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting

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
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn

/**
 * A FlexGateway network setting list (Ethernet, Wi-Fi): the rows loadList reads, a DHCP switch whose
 * children are the address rows (edited as IP addresses), pull to reload, Save in the title bar.
 */
abstract class NetworkAddressSettingActivity(private val titleRes: Int) : KeepScreenOnActivity(),
    Tips by TipsDelegate() {

    protected abstract val listAdapter: AddressSettingAdapter

    protected abstract suspend fun loadList(): Flow<List<BaseNode>>

    protected abstract fun save()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartlink_with_title_list)
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        title = getString(titleRes)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setOnRefreshListener { load() }
        }
        // BaseNodeAdapter's data is the flat visible list, with children present only while their
        // switch is expanded. So the tapped position finds the node shown in that row.
        listAdapter.setOnItemClickListener { _, _, position ->
            onItemClick(listAdapter.data[position], position)
        }
        load()
    }

    /**
     * Open so subclasses can handle their own row types first. Node types not matched here are
     * ignored.
     */
    protected open fun onItemClick(node: BaseNode, position: Int) {
        when (node) {
            is SwitchNode -> listAdapter.expandOrCollapse(position)
            is AddressNode -> editIp(node, position)
        }
    }

    /**
     * The spinner is turned on here and off after collection ends, so the first load and a swipe
     * reload behave the same.
     */
    private fun load() {
        val refresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        refresh.isRefreshing = true
        // The coroutine belongs to lifecycleScope, so the load is cancelled when the activity is
        // destroyed.
        lifecycleScope.launchWhenCreated {
            // The flow runs on IO but is collected on the main thread, where setList replaces the
            // rows. A failure shows a tip and keeps the old list.
            loadList()
                .flowOn(Dispatchers.IO)
                .catch { showTipsWillUserClose(getString(R.string.sl_get_gateway_data_failed)) }
                .collect { listAdapter.setList(it) }
            // Runs after both success and a caught failure, because catch ends the flow normally.
            refresh.isRefreshing = false
        }
    }

    private fun editIp(node: AddressNode, position: Int) {
        EditTextDialog(this)
            .setTitle(node.title)
            .setValue(node.content ?: "")
            .setOkListener {
                val value = it?.trim() ?: ""
                if (RegexUtils.isIP(value)) {
                    // The edit lives only in the node until save reads it.
                    node.content = value
                    listAdapter.notifyItemChanged(position)
                } else {
                    showTipsWillUserClose(getString(R.string.common_formatter_error))
                }
            }.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        // The shared menu has one text item, relabelled here as Save.
        menu?.findItem(R.id.menu1)?.title = getString(R.string.common_save)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu1 -> save()
        }
        // After finish or save, the item still goes on to super.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any tip the TipsDelegate is showing when the activity is destroyed.
        cancelTips()
    }

    /** An address row. */
    open class AddressNode(
        val key: String,
        val title: String,
        var content: String?,
    ) : BaseExpandNode() {
        /**
         * A null child list means an address row never expands.
         */
        override val childNode: MutableList<BaseNode>? = null
    }

    /** The DHCP switch: expanded means static, with the address rows as children. */
    open class SwitchNode(
        val key: String,
        val title: String,
        val subTitle: String,
        childNode: List<AddressNode>,
    ) : BaseExpandNode() {
        /**
         * children is the typed list that save reads. childNode is a separate mutable copy of it
         * that the adapter inserts and removes.
         */
        val children: List<AddressNode> = childNode
        override val childNode: MutableList<BaseNode> = childNode.toMutableList()
    }

    class SwitchProvider : BaseNodeProvider() {
        override val itemViewType = 1
        override val layoutId = R.layout.item_option_switch
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item !is SwitchNode) return
            helper.setText(R.id.tv_key, item.title)
            // The subtitle is shown only while expanded, which is static mode.
            helper.setText(R.id.tv_value, if (item.isExpanded) item.subTitle else "")
            helper.getView<SwitchMaterial>(R.id.switchView).apply {
                // The switch is on while the row is collapsed, that is, when DHCP is used.
                isChecked = !item.isExpanded
                // Setting isChecked during binding also fires this listener, but isPressed is
                // false then. So only a real user press expands or collapses the row.
                setOnCheckedChangeListener { buttonView, _ ->
                    if (buttonView.isPressed) getAdapter()?.expandOrCollapse(helper.adapterPosition)
                }
            }
        }
    }

    class AddressProvider : BaseNodeProvider() {
        override val itemViewType = 2
        override val layoutId = R.layout.item_option_child
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item !is AddressNode) return
            helper.setText(R.id.tv_key, item.title)
            helper.setText(R.id.tv_value, item.content)
            helper.setVisible(R.id.tv_right_arrow, true)
        }
    }

    open class AddressSettingAdapter : BaseNodeAdapter() {
        init {
            addNodeProvider(SwitchProvider())
            addNodeProvider(AddressProvider())
        }

        /**
         * The value must equal the itemViewType of the matching provider. -1 is for any other node
         * type, which no provider here handles.
         */
        override fun getItemType(data: List<BaseNode>, position: Int) = when (data[position]) {
            is SwitchNode -> 1
            is AddressNode -> 2
            else -> -1
        }
    }
}
