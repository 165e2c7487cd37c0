/*
 * Shows a gateway's network details as a two-section list that can be refreshed by swiping.
 * Subclasses supply the first section's field list, and the second section comes from the fixed
 * otherInfo table read from the gateway's otif object. onCreate renders the cached DgInfo.dgGwInfo
 * at once. A swipe fetches fresh data with DgInfo.getGwInfo(true) on the IO dispatcher and passes
 * it to setContent on the main thread. setContent reads each field by name through reflection,
 * formats it with getShowValue and hands the rows to the adapter.
 */
package com.dordatia.operator.smart_link.ui.dg.network

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.dg.DgInfo
import com.dordatia.operator.smart_link.ui.dg.model.DgGwInfo
import com.dordatia.operator.smart_link.ui.item.OptionItem
import java.lang.reflect.Field
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The MainScope delegation gives the activity its own coroutine scope, which onDestroy cancels so
 * that pending fetches stop with the screen.
 */
abstract class NetworkInfoActivity : KeepScreenOnActivity(), CoroutineScope by MainScope() {

    /**
     * Each pair is a field name declared on DgGwInfo and its label, given either as an Int string
     * resource id or as a literal String; list order is display order.
     */
    abstract fun getBasicInfoList(): List<Pair<String, Any>>

    /**
     * Keys must match field names declared on the otif object's class, because getCellularItem
     * looks them up reflectively; a key with no matching field, or whose value is neither a String
     * nor a Number, yields no row.
     */
    private val otherInfo = listOf(
        "dApnn" to R.string.dg_current_apn_name,
        "dApnu" to R.string.dg_current_apn_username,
        "dApnp" to R.string.dg_current_apn_password,
        "dApna" to R.string.dg_dapna,
        "dReF" to R.string.dg_dref,
        "dPsF" to R.string.dg_dpsf,
        "dIpF" to R.string.dg_dipf,
        "dSmF" to R.string.dg_dsmf,
        "dAtF" to R.string.dg_datf,
        "dMac" to R.string.dg_dmac,
        "dGAp" to R.string.dg_dgap,
        "dCApT" to R.string.dg_dcapt,
        "dCh" to R.string.dg_dch,
        "dCsq" to R.string.dg_dcsq,
        "dScy" to R.string.dg_dscy,
        "dGIp" to R.string.dg_dgip,
        "dIp" to R.string.dg_dip,
        "dMask" to R.string.dg_dmask,
        "dGw" to R.string.dg_dgw,
        "dDns1" to R.string.dg_dns1,
        "dDns2" to R.string.dg_dns2,
        "dDns3" to R.string.dg_dns3,
    )

    fun getShowValue(key: String, value: String): String {
        return when (key) {
            "dApna" -> {
                when (value) {
                    "0" -> "NONE"
                    "1" -> "PAP"
                    "2" -> "CHAP"
                    "3" -> "PAP/CHAP"
                    else -> ""
                }
            }

            "dScy" -> {
                when (value) {
                    "0" -> "OPEN"
                    "1" -> "WEP"
                    "2" -> "WPA_PSK"
                    "3" -> "WPA2_PSK"
                    "4" -> "WPA_WPA2_PSK"
                    "5" -> "WPA2_ENTERPRISE"
                    "6" -> "WPA3_PSK"
                    "7" -> "WPA2_WPA3_PSK"
                    else -> ""
                }
            }

            "dCsq", "rssi" -> {
                "$value dBm"
            }

            "dGIp" -> {
                when (value) {
                    "0" -> getString(R.string.dg_not_obtained)
                    "1" -> getString(R.string.dg_acquired)
                    else -> ""
                }
            }

            "dCApT" -> {
                // The value is in seconds, so it is scaled to milliseconds, e.g. "3661" becomes
                // 3661000 ms and prints as 1 hour 1 minute 1 second; non-numeric input gives "".
                value.toIntOrNull()?.let { millis2FitTimeSpan(it * 1000L, 4) } ?: ""
            }

            "ber" -> {
                // This compares strings character by character, not as numbers.
                if (value >= "0" && value <= "7") {
                    value
                } else {
                    ""
                }
            }

            "css" -> {
                when (value) {
                    "0" -> getString(R.string.not_registered)
                    "1" -> getString(R.string.registered)
                    "2" -> getString(R.string.registering)
                    "3" -> getString(R.string.registration_denied)
                    "4" -> getString(R.string.unknown)
                    "5" -> getString(R.string.registered_roaming)
                    else -> ""
                }
            }

            "cus" -> {
                when (value) {
                    "0" -> getString(R.string.dgset_string_init)
                    "1" -> getString(R.string.lcd_turn_on)
                    "2" -> getString(R.string.cellular_registering_status)
                    "3" -> getString(R.string.cellular_opening_data_status)
                    "4" -> getString(R.string.cellular_ready_status)
                    else -> ""
                }
            }

            "cusd" -> {
                // Seconds, scaled to milliseconds as for dCApT.
                value.toIntOrNull()?.let { millis2FitTimeSpan(it * 1000L, 4) } ?: ""
            }

            "dGAp" -> {
                when (value) {
                    "0" -> getString(R.string.dgmain_disconnect)
                    "1" -> getString(R.string.dgmain_connected)
                    else -> ""
                }
            }

            "pses" -> {
                when (value) {
                    "0" -> getString(R.string.not_registered)
                    "1" -> getString(R.string.registered)
                    "2" -> getString(R.string.registering)
                    "3" -> getString(R.string.registration_denied)
                    "4" -> getString(R.string.unknown)
                    "5" -> getString(R.string.registered_roaming)
                    else -> ""
                }
            }

            "psgs" -> {
                when (value) {
                    "0" -> getString(R.string.not_registered)
                    "1" -> getString(R.string.registered)
                    "2" -> getString(R.string.registering)
                    "3" -> getString(R.string.registration_denied)
                    "4" -> getString(R.string.unknown)
                    "5" -> getString(R.string.registered_roaming)
                    else -> ""
                }
            }

            "rt" -> {
                // Unlike dCApT and cusd, this value is passed on as milliseconds without scaling.
                value.toIntOrNull()?.let { millis2FitTimeSpan(it.toLong(), 4) } ?: ""
            }

            "simt" -> {
                when (value) {
                    "0" -> getString(R.string.sim_not_detected)
                    "1" -> getString(R.string.soft_sim)
                    "2" -> getString(R.string.external_sim)
                    else -> ""
                }
            }

            else -> {
                value
            }
        }
    }

    /**
     * @param millis 毫秒
     * @param precision 精度，最大到秒
     */
    private fun millis2FitTimeSpan(millis: Long, precision: Int): String? {
        // Splits a duration into days, hours, minutes and seconds, keeping only the first
        // precision units and dropping any remainder below the last one kept.
        if (precision <= 0) return null
        var millis = millis
        // Unit sizes in milliseconds, from largest to smallest, lined up by index with unitName.
        val units = intArrayOf(86400000, 3600000, 60000, 1000)
        val unitName = arrayOf(
            getString(R.string.common_unit_days),
            getString(R.string.common_string_hour),
            getString(R.string.common_unit_minute),
            getString(R.string.unit_seconds)
        )
        val precision = minOf(precision, 4)
        // Zero prints as "0" with the smallest unit allowed by precision; with precision 4 that
        // unit is seconds.
        if (millis == 0L) return 0.toString() + unitName[precision - 1]
        val sb = StringBuilder()
        // A negative duration keeps its sign as a leading "-" and is then split as a positive
        // value.
        if (millis < 0) {
            sb.append("-")
            millis = -millis
        }
        var i = 0
        if (precision > 0) {
            // Units with a zero count are skipped, e.g. 86461000 ms gives 1 day and 1 minute with
            // no hour part, and 500 ms gives an empty string.
            while (true) {
                val unitLen = units[i]
                if (millis >= unitLen) {
                    // The count of this unit is subtracted before moving on, so smaller units only
                    // see the remainder.
                    val mode = millis / unitLen
                    millis -= unitLen * mode
                    sb.append(mode).append(unitName[i])
                }
                if (++i >= precision) break
            }
        }
        return sb.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartlink_with_title_list)

        // The status layout watches the activity lifecycle on its own.
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))

        val titleBar = findViewById<TitleBar>(R.id.titleBar)
        setSupportActionBar(titleBar)

        // The adapter is created when the activity is constructed, so it already exists here even
        // though it is declared further down.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = cellularListAdapter
        cellularListAdapter.setEmptyView(R.layout.empty_list)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            getGwInfoAndRefresh()
        }
        // The spinner is shown first; setContent below turns it off again once the cached info has
        // been rendered.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        setContent(DgInfo.dgGwInfo)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes the screen but still falls through to the superclass.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Cancels the scope before teardown so a fetch still running on IO cannot deliver results
        // to a destroyed activity.
        cancel()
        super.onDestroy()
    }


    private fun getGwInfoAndRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        launch(Dispatchers.IO) {
            // The blocking fetch runs on the IO dispatcher and so stays off the main thread.
            val gwInfo = DgInfo.getGwInfo(true)
            // Skips the UI update when the scope was cancelled during the fetch.
            if (isActive)
                withContext(Dispatchers.Main) { setContent(gwInfo) }
        }
    }

    /**
     * A null gwInfo produces an empty list, which shows the empty view; this method always hides
     * the refresh spinner at the end.
     */
    fun setContent(gwInfo: DgGwInfo?) {
        val items = ArrayList<OptionItem<String>>()
        if (gwInfo != null) {
            items.run {
                val basicInfoList = ArrayList<OptionItem<String>>()
                getBasicInfoList().forEach {
                    getCellularItem(it, gwInfo)?.let { basicInfoList.add(it) }
                }
                // The first section header is added only when at least one basic field produced a
                // row.
                if (basicInfoList.isNotEmpty()) {
                    add(
                        OptionItem(
                            "t1",
                            getString(R.string.siteInvset_limited),
                            "",
                            TITLE_ITEM,
                            false,
                            false
                        )
                    )
                    addAll(basicInfoList)
                }
                val otherInfoList = ArrayList<OptionItem<String>>()
                // The other section exists only when otif is non-null.
                gwInfo.otif?.let {
                    otherInfo.forEach {
                        getCellularItem(it, gwInfo.otif)?.let { otherInfoList.add(it) }
                    }
                    if (otherInfoList.isNotEmpty()) {
                        // The second header is added only when rows are already present, so if
                        // there are no basic rows the other rows appear without a header.
                        if (items.isNotEmpty())
                            add(
                                OptionItem(
                                    "t2",
                                    getString(R.string.lcd_others),
                                    "",
                                    TITLE_ITEM,
                                    false,
                                    false
                                )
                            )
                        addAll(otherInfoList)
                    }
                }
            }
        }
        cellularListAdapter.setList(items)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * Returns a row for one key/label pair, or null when info is null, the field is missing or
     * unreadable, or its value is neither a String nor a Number.
     */
    private fun <T> getCellularItem(entry: Pair<String, Any>, info: T): OptionItem<String>? {
        var item: OptionItem<String>? = null
        if (info != null) {
            val value = entry.second
            // Reads the field named by the key from the info object via reflection
            val result = runCatching {
                val field: Field = info.javaClass.getDeclaredField(entry.first)
                field.isAccessible = true
                field.get(info)
            }.getOrNull()
            // A String value is formatted directly, while a Number is first converted with
            // toString, so both go through the same getShowValue lookup.
            if (result is String) {
                item = OptionItem(
                    entry.first, when (value) {
                        is Int -> getString(value)
                        is String -> value
                        else -> ""
                    }, getShowValue(entry.first, result),
                    CONTENT_ITEM, false, false
                )
            } else if (result is Number) {
                item = OptionItem(
                    entry.first, when (value) {
                        is Int -> getString(value)
                        is String -> value
                        else -> ""
                    }, getShowValue(entry.first, result.toString()),
                    CONTENT_ITEM, false, false
                )
            }
        }
        return item

    }

    /**
     * One adapter instance lives for the whole activity, and setList replaces its contents on each
     * refresh.
     */
    private val cellularListAdapter: CellularListAdapter = CellularListAdapter()

    class CellularListAdapter :
        BaseMultiItemQuickAdapter<OptionItem<String>, BaseViewHolder>() {

        // Maps each item type to its row layout; convert relies on these two ids.
        init {
            addItemType(CONTENT_ITEM, R.layout.item_option)
            addItemType(TITLE_ITEM, R.layout.item_option_title_item)
        }

        private var onCheckedChangeListener: ((View, Boolean, Int) -> Unit)? = null

        fun setOnCheckedChangeListener(onCheckedChangeListener: ((View, Boolean, Int) -> Unit)?) {
            this.onCheckedChangeListener = onCheckedChangeListener
        }

        override fun convert(holder: BaseViewHolder, item: OptionItem<String>) {
            when (item.itemType) {
                CONTENT_ITEM -> {
                    // The right arrow is shown only for operable items.
                    if (item.operable) {
                        holder.setGone(R.id.tv_right_arrow, false)
                    } else {
                        holder.setGone(R.id.tv_right_arrow, true)
                    }
                    holder.setText(R.id.tv_key, item.name)
                    holder.setText(R.id.tv_value, item.value)
                }
                TITLE_ITEM -> {
                    holder.setText(R.id.tv_title, item.name)
                }
            }
        }
    }


    /**
     * CONTENT_ITEM and TITLE_ITEM are the item types registered in the adapter and passed to
     * OptionItem, so they must stay distinct.
     */
    companion object {
        const val CONTENT_ITEM = 0
        const val TITLE_ITEM = 1

        const val NONE = "NONE"
        const val PAP = "PAP"
        const val CHAP = "CHAP"
        const val PAP_CHAP = "PAP/CHAP"
    }
}
