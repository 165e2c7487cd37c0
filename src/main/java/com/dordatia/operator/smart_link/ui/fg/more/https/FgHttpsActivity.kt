/*
 * Lets the user edit the gateway's HTTPS upload settings as a two-level list: one switch row with
 * editable child rows under it. FgHttpsViewModel.getList fills the list. Tapping an operable child
 * opens an EditTextDialog that checks the value and writes it into the node. save turns the nodes
 * into suns0 commands for FgHttpsViewModel.save. isSave, cleared by an adapter observer on every
 * change, decides whether leaving asks first.
 */
package com.dordatia.operator.smart_link.ui.fg.more.https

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
 * HTTPS 服务器（suns0）：开关展开即启用，子项为 URL、上传间隔（分钟）、用户名、密码
 */
class FgHttpsActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, FgHttpsActivity::class.java))
        }

        // Node keys as FgHttpsViewModelGetList builds them.
        const val HTTPS_ENABLE = "HTTPS_ENABLE"
        const val URL = "URL"
        const val UPLOAD_INTERVAL = "UPLOAD_INTERVAL"
        const val USER = "USER"
        const val PASSWORD = "PASSWORD"
    }

    private lateinit var viewModel: FgHttpsViewModel
    private val listAdapter = FgHttpsListAdapter()
    /**
     * True while the shown values match the last load or successful save. It starts true, so an
     * early exit needs no confirmation.
     */
    private var isSave = true

    // Any edit or toggle marks the screen unsaved.
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() { isSave = false }
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { isSave = false }
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { isSave = false }
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { isSave = false }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartlink_with_title_list)
        // The connection status bar follows this activity's lifecycle.
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        viewModel = ViewModelProvider(this).get(FgHttpsViewModel::class.java)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        title = getString(R.string.gfmore_http_server)
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Pull to refresh is off; the spinner only marks the first load and stops on data or on an
        // error.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.isRefreshing = true
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
        listAdapter.registerAdapterDataObserver(adapterDataObserver)
        lifecycleScope.launchWhenCreated {
            viewModel.getList().observe(this@FgHttpsActivity) {
                listAdapter.setList(it)
                // This must follow setList, because setList notifies adapterDataObserver, which
                // would otherwise leave freshly loaded data marked unsaved.
                isSave = true
                swipeRefreshLayout.isRefreshing = false
            }
        }
        // An error only stops the spinner; the list keeps whatever it showed.
        viewModel.error.observe(this) {
            swipeRefreshLayout.isRefreshing = false
        }

        listAdapter.setOnItemClickListener { _, _, position ->
            val node = listAdapter.data[position]
            // Tapping the switch row also toggles HTTPS, since expansion is the enabled state.
            if (node is SwitchOptionNode<*>) {
                listAdapter.expandOrCollapse(position)
            } else if (node is SecondNode<*> && node.operable) {
                val dialog = EditTextDialog(this)
                    .setTitle(node.name)
                    .setValue(node.value ?: "")
                // The interval takes digits only and the password is masked; other keys keep the
                // dialog's default input type.
                when (node.key) {
                    UPLOAD_INTERVAL -> dialog.setInputType(InputType.TYPE_CLASS_NUMBER)
                    PASSWORD -> dialog.setInputType(
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    )
                }
                dialog.setOkListener {
                    // The device takes the values as space-separated tokens, so blanks are refused.
                    val value = it?.trim() ?: ""
                    // For example, "a b" is refused, and for the interval "5m" or an empty value
                    // is refused. An empty URL passes here and is caught on save.
                    if (value.contains(' ') || (node.key == UPLOAD_INTERVAL && value.toIntOrNull() == null)) {
                        showTipsWillUserClose(getString(R.string.common_formatter_error))
                    } else {
                        node.value = value
                        // Redrawing the row also reaches adapterDataObserver, which marks the
                        // screen unsaved.
                        listAdapter.notifyItemChanged(position)
                    }
                }.show()
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        // The generic menu item is relabeled as Save.
        menu?.findItem(R.id.menu1)?.title = getString(R.string.common_save)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> exit()
            R.id.menu1 -> save()
        }
        // Both items still fall through to the default handling after exit or save runs.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Enabled: suns0.enabled Y plus url, uinterval (minutes to seconds), user and, when typed, the
     * password (suns0.passwd). Disabled: suns0.enabled N only.
     */
    private fun save() {
        // With no HTTPS_ENABLE switch row there is nothing to save, so the method returns without
        // a message.
        val switchNode = listAdapter.data.find { it is SwitchOptionNode<*> && it.key == HTTPS_ENABLE }
                as SwitchOptionNode<*>? ?: return
        // Looks a key up first among the top-level list rows, then among the switch row's
        // children, and gives null when neither holds it.
        fun valueOf(key: String) =
            (listAdapter.data.find { it is SecondNode<*> && it.key == key } as SecondNode<*>?)?.value
                ?: (switchNode.childNode?.find { it is SecondNode<*> && it.key == key } as SecondNode<*>?)?.value
        val commands = arrayListOf<String>()
        if (switchNode.isExpanded) {
            val url = valueOf(URL)
            // A blank URL stops the save before any command is sent.
            if (url.isNullOrBlank()) {
                showTipsWillUserClose(getString(R.string.common_formatter_error))
                return
            }
            commands += "suns0.enabled Y"
            commands += "suns0.url $url"
            // Minutes become seconds, so 5 is sent as 300. A value that is not a whole number
            // sends no interval command.
            valueOf(UPLOAD_INTERVAL)?.toIntOrNull()?.let { commands += "suns0.uinterval ${it * 60}" }
            valueOf(USER)?.takeIf { it.isNotBlank() }?.let { commands += "suns0.user $it" }
            // A blank password sends no passwd command, so saving without typing one does not send
            // an empty password.
            valueOf(PASSWORD)?.takeIf { it.isNotBlank() }?.let { commands += "suns0.passwd $it" }
        } else {
            // Turning HTTPS off sends only the flag; the other suns0 values are not sent.
            commands += "suns0.enabled N"
        }
        showLoading(getString(R.string.saving))
        // isSave is reset only on success, so after a failed save, leaving still asks for
        // confirmation.
        viewModel.save(commands).observe(this) {
            if (it == true) {
                showTipsWillUserClose(
                    getString(R.string.common_save_success),
                    iconRes = R.drawable.ic_success_1
                )
                isSave = true
            } else {
                showTipsWillUserClose(getString(R.string.common_save_faild))
            }
        }
    }

    override fun onBackPressed() {
        exit()
    }

    private fun exit() {
        // With unsaved edits, a dialog asks first: cancel keeps the screen open, and quit finishes
        // it without saving.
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
        // Unregistering is wrapped in runCatching so a failure here cannot stop teardown; any tips
        // still shown are then cancelled.
        runCatching { listAdapter.unregisterAdapterDataObserver(adapterDataObserver) }
        cancelTips()
    }

    /**
     * Switch row: expanded means enabled. Shows expandName while on and name while off.
     */
    data class SwitchOptionNode<T>(
        override val childNode: MutableList<BaseNode>?,
        val key: T,
        var name: String,
        var expandName: String,
        var value: String?
    ) : BaseExpandNode()

    /**
     * A child row; operable decides whether tapping it edits the value and whether its arrow
     * shows.
     */
    data class SecondNode<T>(
        override val childNode: MutableList<BaseNode>?,
        val key: T,
        val name: String,
        var value: String?,
        val operable: Boolean = false
    ) : BaseExpandNode()

    class SwitchProvider : BaseNodeProvider() {
        /**
         * Must equal the type getItemType gives SwitchOptionNode.
         */
        override val itemViewType: Int = 1
        override val layoutId: Int = R.layout.item_option_switch

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is SwitchOptionNode<*>) {
                helper.setText(R.id.tv_key, if (item.isExpanded) item.expandName else item.name)
                helper.setText(R.id.tv_value, item.value)
                val switchView = helper.getView<SwitchMaterial>(R.id.switchView)
                switchView.isChecked = item.isExpanded
                // isPressed tells a user toggle apart from the isChecked set during binding, so
                // rebinding never expands or collapses the row.
                switchView.setOnCheckedChangeListener { buttonView, _ ->
                    if (buttonView.isPressed) {
                        // Uses the holder's current adapter position, so the correct row toggles
                        // even after rows above it were added or removed.
                        getAdapter()?.expandOrCollapse(helper.adapterPosition)
                    }
                }
            }
        }
    }

    class SecondProvider : BaseNodeProvider() {
        /**
         * Must equal the type getItemType gives SecondNode.
         */
        override val itemViewType: Int = 2
        override val layoutId: Int = R.layout.item_option_child

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is SecondNode<*>) {
                helper.setText(R.id.tv_key, item.name)
                // The password row never shows what was typed.
                helper.setText(
                    R.id.tv_value,
                    if (item.key == PASSWORD && !item.value.isNullOrEmpty()) "******" else item.value
                )
                // The arrow shows only on rows that open the editor.
                helper.setVisible(R.id.tv_right_arrow, item.operable)
            }
        }
    }

    class FgHttpsListAdapter : BaseNodeAdapter() {
        init {
            addNodeProvider(SwitchProvider())
            addNodeProvider(SecondProvider())
        }

        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            // The numbers match the providers' itemViewType; any other node gets -1, which no
            // provider handles.
            return when (data[position]) {
                is SwitchOptionNode<*> -> 1
                is SecondNode<*> -> 2
                else -> -1
            }
        }
    }
}
