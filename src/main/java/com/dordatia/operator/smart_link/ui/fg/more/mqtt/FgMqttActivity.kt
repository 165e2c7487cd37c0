/*
 * Shows MQTT settings as an expandable list and turns the edited list into text commands for
 * saving. FgMqttViewModel supplies the node list and takes the command list on save. Each
 * SwitchOptionNode is a switch, and expanding it means the switch is on. SecondNode children hold
 * the values, and operable ones can be edited in a dialog. An adapter observer clears isSave on
 * any list change, and exit uses that flag to ask before leaving unsaved edits.
 */
package com.dordatia.operator.smart_link.ui.fg.more.mqtt

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.dialog.EditTextDialog
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Tips calls such as showTipsWillUserClose, showLoading and cancelTips are delegated to one
 * TipsDelegate instance.
 */
class FgMqttActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, FgMqttActivity::class.java))
        }

        /**
         * These keys match node.key values, and both the click handler and the save loop find
         * nodes by them; HES_SERVER_ADDRESS's value differs from its name.
         */
        const val THIRD_PARTY_MQTT = "THIRD_PARTY_MQTT" // MQTT
        const val MASTER_MQTT = "MASTER_MQTT" // 主控MQTT
        const val MQTT0_SERVER_ADDRESS = "MQTT0_SERVER_ADDRESS" // MQTT服务器地址
        const val MQTT0_PORT = "MQTT0_PORT" // MQTT端口
        const val MQTT0_UPLOAD_INTERVAL = "MQTT0_UPLOAD_INTERVAL" // 上传间隔
        const val HES_MQTT = "HES_MQTT" // HES MQTT
        const val HES_SERVER_ADDRESS = "HES_IP_ADDRESS" // 服务器地址
        const val HES_PORT = "HES_PORT" // 端口
        const val MQTT1_SERVER_ADDRESS = "MQTT1_SERVER_ADDRESS" // MQTT服务器地址
        const val MQTT1_PORT = "MQTT1_PORT" // MQTT端口
        const val MQTT1_UPLOAD_INTERVAL = "MQTT1_UPLOAD_INTERVAL" // MQTT上传间隔
        const val HES_UPLOAD_INTERVAL = "HES_UPLOAD_INTERVAL" // HES上传间隔
    }

    private lateinit var viewModel: FgMqttViewModel

    /**
     * The same node objects are read by the save loop, so edits made in dialogs go straight into
     * them.
     */
    val fgMqttListAdapter = FgMqttListAdapter()
    /**
     * Becomes false on any adapter change and true only after a load or a successful save.
     */
    private var isSave = true

    /**
     * Every notification type clears isSave, so expanding or collapsing a switch also counts as an
     * unsaved edit.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            isSave = false
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            isSave = false
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            isSave = false
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            isSave = false
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            isSave = false
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            isSave = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartlink_with_title_list)
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        viewModel = ViewModelProvider(this).get(FgMqttViewModel::class.java)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        title = getString(R.string.select_mqtt_type_title)
        // Pulling to refresh is disabled; the spinner only shows loading until the first list
        // arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        findViewById<RecyclerView>(R.id.recyclerView).adapter = fgMqttListAdapter
        fgMqttListAdapter.registerAdapterDataObserver(adapterDataObserver)
        lifecycleScope.launchWhenCreated {
            viewModel.getList().observe(this@FgMqttActivity) {
                fgMqttListAdapter.setList(it)
                isSave = true
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
        }

        // Clicking a switch row toggles its children, and clicking an operable child opens an
        // editor chosen by key; other keys, such as the HES fields, open nothing.
        fgMqttListAdapter.setOnItemClickListener { adapter, view, position ->
            val node = fgMqttListAdapter.data[position]
            if (node is SwitchOptionNode<*>) {
                fgMqttListAdapter.expandOrCollapse(position)
            } else if (node is SecondNode<*>) {
                if (node.operable) {
                    if (node.key == MQTT0_SERVER_ADDRESS || node.key == MQTT1_SERVER_ADDRESS) {
                        EditTextDialog(this)
                            .setTitle(node.name)
                            .setValue(node.value ?: "")
                            .setOkListener {
                                node.value = it
                                fgMqttListAdapter.notifyItemChanged(position)
                            }.show()
                    } else if (node.key == MQTT0_PORT || node.key == MQTT1_PORT) {
                        EditTextDialog(this)
                            .setTitle(node.name)
                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                            .setValue(node.value ?: "")
                            .setOkListener {
                                // A null or non-numeric entry gives null, which is not in the
                                // range; for example, "70000" is rejected and shows a format
                                // error, while "1883" is stored.
                                if (it?.toIntOrNull() in 0..65535) {
                                    node.value = it
                                    fgMqttListAdapter.notifyItemChanged(position)
                                } else {
                                    showTipsWillUserClose(getString(R.string.common_formatter_error))
                                }
                            }.show()
                    } else if (node.key == MQTT0_UPLOAD_INTERVAL || node.key == MQTT1_UPLOAD_INTERVAL) {
                        EditTextDialog(this)
                            .setTitle(node.name)
                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                            .setValue(node.value ?: "")
                            .setOkListener {
                                // The upload interval is kept as entered, in minutes; save
                                // multiplies it by 60.
                                node.value = it
                                fgMqttListAdapter.notifyItemChanged(position)
                            }.show()
                    }
                }
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        // The generic right-hand menu item is relabelled as the save action.
        menu?.findItem(R.id.menu1)?.title = getString(R.string.common_save)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> exit()
            R.id.menu1 -> {
                showLoading(getString(R.string.saving))
                // The commands are built from the switch rows in list order, and each switch
                // contributes only its own lines.
                val commands = mutableListOf<String>()
                for (node in fgMqttListAdapter.data) {
                    if (node is SwitchOptionNode<*>) {
                        when (node.key) {
                            MASTER_MQTT -> {
                                // An expanded master switch means reporting is on, so silent is
                                // set to N.
                                if (node.isExpanded) {
                                    commands += "mqtt0.silent N"
                                    val uploadIntervalSecond =
                                        fgMqttListAdapter.data.find { it is SecondNode<*> && it.key == MQTT0_UPLOAD_INTERVAL } as SecondNode<*>?
                                    uploadIntervalSecond?.value?.toIntOrNull()?.let {
                                        // Minutes become seconds, so "5" sends "mqtt0.uinterval
                                        // 300"; a blank or non-numeric value sends no interval
                                        // line.
                                        commands += "mqtt0.uinterval ${it * 60}"
                                    }
                                } else {
                                    commands += "mqtt0.silent Y"
                                }
                            }
                            THIRD_PARTY_MQTT -> {
                                if (node.isExpanded) {
                                    commands += "mqtt1.enabled Y"
                                    val address =
                                        (fgMqttListAdapter.data.find { it is SecondNode<*> && it.key == MQTT1_SERVER_ADDRESS } as SecondNode<*>?)?.value
                                            ?: ""
                                    val port =
                                        (fgMqttListAdapter.data.find { it is SecondNode<*> && it.key == MQTT1_PORT } as SecondNode<*>?)?.value
                                            ?: ""
                                    // A missing address or port becomes an empty string, so
                                    // address "broker" with no port gives "mqtt1.subserver broker
                                    // " with a trailing space.
                                    val command = "mqtt1.subserver $address $port"
                                    commands += command
                                } else {
                                    commands += "mqtt1.enabled N"
                                }
                            }
                            // Unlike the other two switches, this branch ignores isExpanded and
                            // always sends its server and interval lines, through the mqtt1
                            // commands.
                            HES_MQTT -> {
                                val address = fgMqttListAdapter.data.find {
                                    it is SecondNode<*> && it.key == HES_SERVER_ADDRESS
                                } as SecondNode<*>?
                                val port = fgMqttListAdapter.data.find {
                                    it is SecondNode<*> && it.key == HES_PORT
                                } as SecondNode<*>?
                                val command =
                                    "mqtt1.subserver ${address?.value ?: ""} ${port?.value ?: ""}"
                                commands += command

                                val uploadIntervalSecond =
                                    fgMqttListAdapter.data.find { it is SecondNode<*> && it.key == HES_UPLOAD_INTERVAL } as SecondNode<*>?
                                uploadIntervalSecond?.value?.toIntOrNull()?.let {
                                    commands += "mqtt1.uinterval ${it * 60}"
                                }
                            }
                        }

                    }
                }
                // The save result is a Boolean; anything other than true, including null, is
                // reported as a failure and leaves isSave unchanged.
                viewModel.save(commands).observe(this) {
                    if (it == true) {
                        showTipsWillUserClose(
                            getString(R.string.common_save_success),
                            iconRes = R.drawable.ic_success_1
                        )
                        // This is set after the success tip, so a later back press finishes at
                        // once until the next edit.
                        isSave = true
                    } else {
                        showTipsWillUserClose(getString(R.string.common_save_faild))
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        exit()
    }

    /**
     * Both the toolbar home button and the back button come here, and unsaved changes need a
     * confirmation before finish.
     */
    private fun exit() {
        if (isSave) {
            finish()
        } else {
            CupertinoDialog(this)
                .setIconResource(R.drawable.ic_login_error_hint)
                .setMessage(getString(R.string.cm_changes_no_saved))
                .setLeftButton(getString(R.string.common_cancel))
                .setRightButton(getString(R.string.common_quit)) { finish() }
                .show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any exception from unregistering is swallowed so that cancelTips still runs.
        runCatching {
            fgMqttListAdapter.unregisterAdapterDataObserver(adapterDataObserver)
        }
        cancelTips()
    }

    /**
     * A switch row; name shows when collapsed and expandName when expanded, and childNode holds
     * the value rows revealed when it is switched on.
     */
    data class SwitchOptionNode<T>(
        override val childNode: MutableList<BaseNode>?,
        val key: T,
        var name: String,
        var expandName: String,
        var value: String?
    ) : BaseExpandNode()

    /**
     * Binds SwitchOptionNode rows to view type 1, whose switch reflects and toggles the expanded
     * state.
     */
    class FirstProvider : BaseNodeProvider() {

        override val itemViewType: Int = 1
        override val layoutId: Int = R.layout.item_option_switch

        @SuppressLint("ClickableViewAccessibility")
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is SwitchOptionNode<*>) {
                // 开关
                helper.setText(
                    R.id.tv_key,
                    if (item.isExpanded) item.expandName else item.name
                )
                val switchView = helper.getView<SwitchMaterial>(R.id.switchView)
                // This sets the checked state from the code while binding; the isPressed check
                // below stops it from toggling the node again.
                switchView.isChecked = item.isExpanded
                helper.setText(R.id.tv_value, item.value)
                // Only a user touch expands or collapses the row, using the holder's current
                // adapter position.
                switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (buttonView.isPressed) {
                        getAdapter()?.expandOrCollapse(helper.adapterPosition)
                    }
                }
            }
        }
    }

    /**
     * A value row under a switch; value is var so that dialogs can change it in place, and only
     * operable rows respond to clicks.
     */
    data class SecondNode<T>(
        override val childNode: MutableList<BaseNode>?,
        val key: T,
        val name: String,
        var value: String?,
        val operable: Boolean = false
    ) : BaseExpandNode()

    /**
     * Binds SecondNode rows to view type 2 and shows the arrow only for editable rows.
     */
    class SecondProvider : BaseNodeProvider() {

        override val itemViewType: Int = 2
        override val layoutId: Int = R.layout.item_option_child

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is SecondNode<*>) {
                helper.setText(R.id.tv_key, item.name)
                helper.setText(R.id.tv_value, item.value)
                helper.setVisible(R.id.tv_right_arrow, item.operable)
            }
        }
    }

    /**
     * A plain key and value row with the same fields as SecondNode, shown with its own layout and
     * view type.
     */
    data class OptionNode<T>(
        override val childNode: MutableList<BaseNode>?,
        val key: T,
        val name: String,
        var value: String?,
        val operable: Boolean = false
    ) : BaseExpandNode()

    /**
     * Binds OptionNode rows to view type 3 with the item_option layout.
     */
    class OptionProvider : BaseNodeProvider() {

        override val itemViewType: Int = 3
        override val layoutId: Int = R.layout.item_option

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is OptionNode<*>) {
                helper.setText(R.id.tv_key, item.name)
                helper.setText(R.id.tv_value, item.value)
                helper.setVisible(R.id.tv_right_arrow, item.operable)
            }
        }
    }

    /**
     * Registers one provider for each node class; the order of registration does not matter
     * because getItemType picks the provider by view type.
     */
    class FgMqttListAdapter : BaseNodeAdapter() {

        init {
            addNodeProvider(FirstProvider())
            addNodeProvider(SecondProvider())
            addNodeProvider(OptionProvider())
        }

        /**
         * The numbers returned here must match each provider's itemViewType: 1 for switch rows, 2
         * for child rows and 3 for option rows.
         */
        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            return when (data[position]) {
                is SwitchOptionNode<*> -> 1
                is SecondNode<*> -> 2
                is OptionNode<*> -> 3
                else -> -1
            }
        }
    }
}
