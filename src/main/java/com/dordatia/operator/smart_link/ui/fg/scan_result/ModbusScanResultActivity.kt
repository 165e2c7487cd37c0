/*
 * Shows the outcome of a Modbus scan as a six-column grid of device ids grouped by result key, and
 * opens a device screen when a recognised device is tapped. onCreate reads the ModbusScanResult
 * passed through start and turns each map entry into a header row, one cell per device and a
 * separator row. It then loads the recognised groups first, UNKNOWN groups next and NULL groups
 * last. Only devices in recognised groups count toward the discovered total in the summary text.
 * Tapping a recognised cell sets the global ProtocolManager protocol number and InvRepository
 * before InvMainActivity is started.
 */
package com.dordatia.operator.smart_link.ui.fg.scan_result

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.FlexGwInvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.fg.model.ModbusScanResult
import com.dordatia.operator.smart_link.ui.inv.InvMainActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_inverterlist.*
import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.Locale

class ModbusScanResultActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    companion object {
        private const val MODBUS_SCAN_RESULT = "MODBUS_SCAN_RESULT"
        const val NULL = "null"
        const val UNKNOWN = "UNKNOWN"
        /**
         * Puts the scan result and the optional title into the intent as extras; the title is
         * passed on again when a device is opened.
         */
        fun start(activity: Activity, modbusScanResult: ModbusScanResult, title:CharSequence?) {
            val intent = Intent(activity, ModbusScanResultActivity::class.java);
            intent.putExtra(MODBUS_SCAN_RESULT, modbusScanResult)
            intent.putExtra("TITLE", title)
            activity.startActivity(intent)
        }
    }

    private val adapter = ModbusDevListAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inverterlist)
        lifecycle.addObserver(connectStatusLayout)
        setSupportActionBar(titleBar)
        titleBar.setNavigationOnClickListener { finish() }

        recyclerview.adapter = adapter
        adapter.setEmptyView(R.layout.empty_list)

        // If the extra is missing, this whole block is skipped and the list shows the empty view
        // set just above.
        intent.getParcelableExtra<ModbusScanResult>(MODBUS_SCAN_RESULT)?.let {
            val lastScanTimeStr =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(
                    it.scanTime
                )
            // Three lists group rows by category rather than by map order; within each category
            // the map's own iteration order is kept.
            val scanResults: MutableList<MultiItemEntity> =
                LinkedList()
            val unknownDevResults: MutableList<MultiItemEntity> =
                LinkedList()
            val noneDevResults: MutableList<MultiItemEntity> =
                LinkedList()
            var discoveredCounter = 0
            for (entry in it.result.entries) {
                if (entry.key == NULL) {
                    // The header joins the key and the group size, so key "null" with 3 devices
                    // gives "null * 3".
                    noneDevResults.add(TypeItem(entry.key + " * " + entry.value.size))
                    val color = ContextCompat.getColor(this, R.color.gray)
                    entry.value.forEach { devInfo ->
                        noneDevResults.add(ModbusDevItem(devInfo.id, devInfo.pid, color, NULL))
                    }
                    noneDevResults.add(LineItem())
                } else if (entry.key == UNKNOWN) {
                    unknownDevResults.add(TypeItem(entry.key + " * " + entry.value.size))
                    val color = ContextCompat.getColor(this, R.color.gray)
                    entry.value.forEach { devInfo ->
                        unknownDevResults.add(ModbusDevItem(devInfo.id, devInfo.pid, color, UNKNOWN))
                    }
                    unknownDevResults.add(LineItem())
                } else {
                    scanResults.add(TypeItem(entry.key + " * " + entry.value.size))
                    // Only recognised groups add to the counter. Example: entries A with 2
                    // devices, UNKNOWN with 1 and B with 3 give a total of 5, and the rows come
                    // out as A's header, 2 cells and a line, then B's, then UNKNOWN's.
                    discoveredCounter += entry.value.size
                    val color = ContextCompat.getColor(this, R.color.colorPrimary)
                    entry.value.forEach { devInfo ->
                        scanResults.add(ModbusDevItem(devInfo.id, devInfo.pid, color, entry.key))
                    }
                    scanResults.add(LineItem())
                }
            }
            // setNewInstance replaces the adapter data with the recognised rows, and the two
            // addData calls append the UNKNOWN rows and then the NULL rows, which fixes the
            // display order.
            adapter.setNewInstance(scanResults)
            adapter.addData(unknownDevResults)
            adapter.addData(noneDevResults)

            tv_content.text =
                getString(R.string.fg_scanResult_last_sacn) + " " + lastScanTimeStr + "\n" + getString(
                    R.string.fg_scanResult_discovered
                ) + " " + discoveredCounter + " " + getString(R.string.common_devices)
        }

        // Only ModbusDevItem cells react to taps; header and separator rows are ignored. The
        // item's type holds its group key, so cells from the NULL and UNKNOWN groups show a tip
        // instead of opening a screen.
        adapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position)
            if (item is ModbusDevItem) {
                when (item.type) {
                    UNKNOWN -> {
                        showTipsWillUserClose("ID:${item.id} ${ getString(R.string.fg_scanResult__unknown_device)}")
                    }
                    NULL -> {
                        showTipsWillUserClose("ID:${item.id} ${getString(R.string.fg_scanResult__no_device_exist)}")
                    }
                    else -> {
                        // A null pid becomes -1. Both global values are assigned before
                        // startActivity is called.
                        ProtocolManager.currentProtocolNumber = item.pid?.toLong() ?:-1
                        InvRepository.repository = FlexGwInvRepository(item.id)
                        val intent = Intent(this, InvMainActivity::class.java)
                        intent.putExtra("TITLE", this@ModbusScanResultActivity.intent.getStringExtra("TITLE"))
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * TV_TYPE: 型号
     * IV_TYPE：modbus id
     * LINE_TYPE：分隔线
     */
    class ModbusDevListAdapter :
        BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {
        init {
            addItemType(TV_TYPE, R.layout.item_inverter_tv)
            addItemType(IV_TYPE, R.layout.item_sacn_modbus_dev_result)
            addItemType(LINE_TYPE, R.layout.item_inverter_view_line)
        }

        companion object {
            private const val SPAN_COUNT = 6
            const val TV_TYPE = 0
            const val IV_TYPE = 1
            const val LINE_TYPE = 2
        }

        /**
         * Span sizing is applied only when the RecyclerView uses a GridLayoutManager; in that case
         * its span count is replaced with SPAN_COUNT.
         */
        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            val manager = recyclerView.layoutManager
            if (manager is GridLayoutManager) {
                val gridLayoutManager = manager as GridLayoutManager?
                gridLayoutManager!!.spanCount =
                    SPAN_COUNT //设置为6列
                gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Headers and separators take the full SPAN_COUNT width, and LINE_TYPE reaches
                    // the final return for that. Device cells take one span, so each row holds up
                    // to six ids.
                    override fun getSpanSize(i: Int): Int {
                        when (getItemViewType(i)) {
                            LINE_TYPE -> {/*分隔线占满整行*/
                            }
                            IV_TYPE -> {
                                return 1
                            }
                            TV_TYPE ->  /*当为型号的Text时，占满整行*/ return SPAN_COUNT
                        }
                        return SPAN_COUNT
                    }
                }
            }
        }

        /**
         * LineItem has no case here, so the separator layout is shown as inflated.
         */
        override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
            when (item) {
                is TypeItem -> {
                    holder.setText(R.id.tv, item.text)
                }
                is ModbusDevItem -> {
                    // With getViewOrNull, a layout that lacks modbusDevTv leaves the cell unfilled
                    // instead of throwing.
                    val textView = holder.getViewOrNull<AppCompatTextView>(R.id.modbusDevTv)
                    textView?.let {
                        it.text = item.id.toString()
                        it.setBackgroundColor(item.color)
                    }
                }
            }
        }
    }

    class TypeItem(val text: String) : MultiItemEntity {
        override val itemType: Int = ModbusDevListAdapter.TV_TYPE
    }

    /**
     * color is gray for the NULL and UNKNOWN groups and colorPrimary for recognised ones; type is
     * the group key that the click handler checks.
     */
    class ModbusDevItem(val id: Int, val pid: Int?, val color: Int, val type: String) :
        MultiItemEntity {
        override val itemType: Int = ModbusDevListAdapter.IV_TYPE
    }

    class LineItem() : MultiItemEntity {
        override val itemType: Int = ModbusDevListAdapter.LINE_TYPE
    }
}
