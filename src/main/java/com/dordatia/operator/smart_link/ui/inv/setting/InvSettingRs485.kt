/*
 * Shows two RS485 register settings, the Modbus address (11014) and the baud rate (11015), in a
 * pull-to-refresh list and lets the user write new values to them. onCreate seeds placeholder rows
 * and asks the view model to read their values. Each refreshLiveData emission stops the spinner
 * and replaces the adapter data. Tapping a row looks up its register in the current protocol map
 * and opens a text or list dialog, whose write runs on the IO dispatcher before the row and a
 * result tip are updated on the main thread.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.dialog.NewEditRegisterDialog
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InvSettingRs485 : KeepScreenOnActivity(), Tips by TipsDelegate(), CoroutineScope by MainScope(), IWriteErrorHandle by WriteErrorHandleDelegate() {

    /**
     * Nullable because the refresh listener is registered before this is assigned, so that
     * listener reaches it through a safe call.
     */
    private var viewModel: InvParamSettingViewModel? = null
    val listAdapter: ListAdapter = ListAdapter()
    /**
     * The same list is sent to getItemValue on every pull, while the adapter's data is replaced by
     * whatever refreshLiveData emits.
     */
    private val itemList = arrayListOf<OptionItem<Any>>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartlink_with_title_list)
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        title = "Rs485"
        setSupportActionBar(findViewById(R.id.titleBar))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = ListAdapter()
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            viewModel?.getItemValue(itemList)
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
        // The spinner stays on until the first refreshLiveData emission turns it off.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        // The value starts null until the view model reads it, and the English label is used only
        // when the protocol map has no name for the address.
        itemList.add(OptionItem(11014, getRegisterName(11014, "Modbus Address(1~128)"), null, 0, operable = true))
        itemList.add(OptionItem(11015, getRegisterName(11015, "Baud Rate"), null, 0, operable = true))
        listAdapter.setList(itemList)
        // ViewModelProviders keeps one view model per activity across configuration changes, but
        // getItemValue is still requested on every onCreate.
        viewModel = ViewModelProviders.of(this).get(InvParamSettingViewModel::class.java).also { vm ->
            vm.getItemValue(itemList)
            vm.refreshLiveData.observe(this, Observer {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                listAdapter.setList(it)
            })
        }
        // position indexes the adapter's current data, which after a refresh is the emitted list
        // rather than itemList.
        listAdapter.setOnItemClickListener { _, _, position ->
            val optionItem = listAdapter.getItem(position)
            // Only Int keys map to registers, and rows whose register is missing from the current
            // map or whose type is not 1, 2 or 5 do nothing.
            if (optionItem.key is Int) {
                val keyOfInt = optionItem.key
                val registerBean = ProtocolManager.getCurrentProtocolRegisterMap()?.get(keyOfInt) ?: return@setOnItemClickListener
                // types "1" and "2" are entered as text, type "5" is picked from a list
                when (registerBean.type) {
                    "1", "2" -> showEditRegisterDialog(this@InvSettingRs485, registerBean, position)
                    "5" -> showListChooseDialog(this@InvSettingRs485, registerBean, position)
                }
            }
        }
    }

    /**
     * For example, getRegisterName(11015, "Baud Rate") returns the protocol's name for 11015, or
     * "Baud Rate" when the map, the entry or its name is null.
     */
    private fun getRegisterName(address:Int,default: String = ""):String{
        return ProtocolManager.getCurrentProtocolRegisterMap()?.get(address)?.name?:default
    }
    /**
     * writeValues take precedence over enumValues, and with neither present no dialog opens.
     */
    private fun showListChooseDialog(context: Context, registerBean: RegisterBean, position: Int) {
        val itemArr: Array<String>
        if (!registerBean.writeValues.isNullOrEmpty()) {
            itemArr = registerBean.writeValues.map { it.name }.toTypedArray()
        } else if (!registerBean.enumValues.isNullOrEmpty()) {
            itemArr = registerBean.enumValues.map { it.name }.toTypedArray()
        } else {
            return
        }
        // A non-numeric index becomes -1, so no option is preselected, and pressing OK without
        // tapping writes this starting index unchanged.
        var currentRealIndex = registerBean.valueOfEnumIndex.toIntOrNull() ?: -1
        val title = registerBean.name
        AlertDialog.Builder(context)
                .setTitle(title ?: "")
                .setSingleChoiceItems(itemArr, currentRealIndex) { _, which ->
                    currentRealIndex = which
                }
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_ok) { _, _ ->
                    context.showLoading()
                    // Runs in the activity's MainScope, so cancel() in onDestroy stops an
                    // unfinished write.
                    launch(Dispatchers.IO) {
                        val result = ProtocolManager.writeListChoice(registerBean, currentRealIndex)
                        withContext(Dispatchers.Main) {
                            // A null result counts as a failure, the same as false.
                            if (result == true) {
                                // The row takes whatever registerBean.value holds after the write,
                                // and only that row is redrawn.
                                listAdapter.data[position].value = registerBean.value
                                listAdapter.notifyItemChanged(position)
                                context.showTipsByDialog(context.getString(R.string.set_successfully), R.drawable.ic_success_1)
                            } else {
                                context.showTipsWillUserClose(context.getString(R.string.http_fail_text))
                            }
                        }
                    }
                }
                .show()
    }

    /**
     * The dialog's callback receives the entered value and writes it, then uses the same success
     * and failure handling as the list dialog.
     */
    private fun showEditRegisterDialog(context: Context, registerBean: RegisterBean, position: Int) {
        NewEditRegisterDialog(NewEditRegisterDialog.NewEditRegisterDialogBuilder(context, registerBean) {
            context.showLoading()
            launch(Dispatchers.IO) {
                val result = ProtocolManager.writeEditValue(registerBean, it)
                withContext(Dispatchers.Main) {
                    if (result == true) {
                        listAdapter.data[position].value = registerBean.value
                        listAdapter.notifyItemChanged(position)
                        context.showTipsByDialog(context.getString(R.string.set_successfully), R.drawable.ic_success_1)
                    } else {
                        context.showTipsWillUserClose(context.getString(R.string.http_fail_text))
                    }
                }
            }
        })
    }

    /**
     * The arrow is shown only for operable rows, and tv_value shows item.value as set by the view
     * model or a successful write.
     */
    class ListAdapter : BaseQuickAdapter<OptionItem<Any>, BaseViewHolder>(R.layout.item_option) {
        override fun convert(holder: BaseViewHolder, item: OptionItem<Any>) {
            holder.setText(R.id.tv_key, item.name)
                    .setText(R.id.tv_value, item.value)
                    .setVisible(R.id.tv_right_arrow, item.operable)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope keeps pending writes from updating views after the activity is
        // gone.
        cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
