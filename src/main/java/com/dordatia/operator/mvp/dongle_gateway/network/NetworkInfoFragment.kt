/*
 * Shows a read-only list of gateway network status values parsed from a JSON string. The view
 * first renders the status text cached by BleAnalysis. When a BLE_MAC argument is present, it then
 * asks an activity-scoped DGMainViewModel for a fresh string and re-renders on each LiveData
 * emission. setContent reads the subclass-supplied basicInfoList keys from the JSON root and the
 * fixed otherInfo keys from its "otif" object, turning each present key into a row through
 * getCellularItem and getShowValue, with title rows in front of the sections. CellularListAdapter
 * draws title rows and content rows from two layouts.
 */
package com.dordatia.operator.mvp.dongle_gateway.network

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade.DgBleCommunicationViewModelFactory
import com.dordatia.operator.mvp.dongle_gateway.main.DGMainViewModel
import com.dordatia.operator.mvp.dongle_gateway.network.cellular.CellularItem
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.bleanalysis.BleAnalysis
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Subclasses supply the toolbar title and the top-level keys to show, while the otif section and
 * all rendering are shared.
 */
abstract class NetworkInfoFragment : BaseSupportFragment() {
    private var cellularRv: RecyclerView? = null
    private var dgMainViewModel: DGMainViewModel? = null
    abstract val title: String
    /**
     * Each entry is (expected JSON type, key inside the "otif" object, label string resource), and
     * list order is display order. Keys absent from the JSON are skipped rather than shown blank.
     */
    private val otherInfo = listOf(
        Triple(String::class.java, "dApnn", R.string.dg_current_apn_name),
        Triple(String::class.java, "dApnu", R.string.dg_current_apn_username),
        Triple(String::class.java, "dApnp", R.string.dg_current_apn_password),
        Triple(Int::class.java, "dApna", R.string.dg_dapna),
        Triple(Int::class.java, "dReF", R.string.dg_dref),
        Triple(Int::class.java, "dPsF", R.string.dg_dpsf),
        Triple(Int::class.java, "dIpF", R.string.dg_dipf),
        Triple(Int::class.java, "dSmF", R.string.dg_dsmf),
        Triple(Int::class.java, "dAtF", R.string.dg_datf),
        Triple(String::class.java, "dMac", R.string.dg_dmac),
        Triple(Int::class.java, "dGAp", R.string.dg_dgap),
        Triple(Int::class.java, "dCApT", R.string.dg_dcapt),
        Triple(Int::class.java, "dCh", R.string.dg_dch),
        Triple(Int::class.java, "dCsq", R.string.dg_dcsq),
        Triple(Int::class.java, "dScy", R.string.dg_dscy),
        Triple(Int::class.java, "dGIp", R.string.dg_dgip),
        Triple(String::class.java, "dIp", R.string.dg_dip),
        Triple(String::class.java, "dMask", R.string.dg_dmask),
        Triple(String::class.java, "dGw", R.string.dg_dgw),
        Triple(String::class.java, "dDns1", R.string.dg_dns1),
        Triple(String::class.java, "dDns2", R.string.dg_dns2),
        Triple(String::class.java, "dDns3", R.string.dg_dns3)
    )
    private val cellularListAdapter = CellularListAdapter()

    /**
     * Same triple shape as otherInfo but read from the JSON root. The third element may be a
     * string resource id or a literal label, and any other type gives an empty label.
     */
    abstract val basicInfoList: List<Triple<Class<*>, String, Any>>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.dongle_cellular_fragment,
            container,
            false
        )
        view.findViewById<MyToolBar>(R.id.toolbar).setTvCenter(title)
        view.findViewById<MyToolBar>(R.id.toolbar).setLeftText(getString(R.string.common_back))
        view.findViewById<MyToolBar>(R.id.toolbar).tvLeftIcon.setOnClickListener {
            pop()
        }
        cellularRv = view.findViewById(R.id.cellularList)
        cellularRv?.run {
            adapter = cellularListAdapter
        }
        // Renders the last status string held by the BleAnalysis singleton right away, so the
        // screen is filled before the view model answers; a null string gives an empty list.
        setContent(BleAnalysis.getInstance().gatewayStatusInfoStr)
        return view
    }

    /**
     * Turns a raw JSON value into display text by key. Coded keys map known codes to labels and
     * give an empty string for any other code, and keys not listed are returned unchanged. For
     * example, dCsq "-70" becomes "-70 dBm" and dScy "3" becomes "WPA2_PSK".
     */
    fun getShowValue(key: String, value: String): String {
        return when (key) {
            "dCsq" -> {
                "$value dBm"
            }
            "dGAp" -> {
                when (value) {
                    "1" -> getString(R.string.dgmain_connected)
                    "0" -> getString(R.string.dgmain_disconnect)
                    else -> ""
                }
            }
            "css", "pses", "psgs" -> {
                // One code table is shared by css, pses and psgs, with codes 0 to 5 mapped to
                // registration state labels.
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
            "dGIp" -> {
                when (value) {
                    "1" -> getString(R.string.dg_acquired)
                    "0" -> getString(R.string.dg_not_obtained)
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
            "rssi" -> {
                "$value dBm"
            }
            "ber" -> {
                // This is a range test on strings, so it checks text order; values from "0" to "7"
                // are returned as they are, and anything outside gives an empty string.
                if (value in "0".."7") {
                    value
                } else {
                    ""
                }
            }
            "simt" -> {
                when (value) {
                    "0" -> getString(R.string.sim_not_detected)
                    "1" -> getString(R.string.soft_sim)
                    "2" -> getString(R.string.external_sim)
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
                // The value is in seconds and is scaled to milliseconds. For example, "3725"
                // becomes 3,725,000 ms and is shown as 1 hour, 2 minutes, 5 seconds using the
                // localized unit texts; a non-numeric value gives "".
                value.toIntOrNull()?.toLong()?.times(1000)?.let {
                    millis2FitTimeSpan(it, 4)
                } ?: ""
            }
            "rt" -> {
                // Unlike cusd and dCApT there is no scaling here, so the number is taken as
                // milliseconds already. A value from 1 to 999 matches no unit and yields an empty
                // string.
                value.toIntOrNull()?.toLong()?.let {
                    millis2FitTimeSpan(it, 4)
                } ?: ""
            }
            "dApna" -> {
                when (value) {
                    "0" -> NONE
                    "1" -> PAP
                    "2" -> CHAP
                    "3" -> PAP_CHAP
                    else -> ""
                }
            }
            "dCApT" -> {
                // Uses the same seconds-to-milliseconds scaling as cusd.
                value.toIntOrNull()?.toLong()?.times(1000)?.let {
                    millis2FitTimeSpan(it, 4)
                } ?: ""
            }
            else -> {
                value
            }
        }
    }

    /**
     * 时间转换
     *
     * @param millis    毫秒时长
     * @param precision 精度，1-天，2-时，3-分，4-秒（超过 4 按 4 处理）
     * @return 拼接后的时间文本，precision <= 0 时返回 null
     */
    private fun millis2FitTimeSpan(millis: Long, precision: Int): String? {
        var millis = millis
        if (precision <= 0) return null
        val precision = precision.coerceAtMost(4)
        val fmt = arrayOf(
            getString(R.string.common_unit_days), getString(R.string.common_string_hour),
            getString(R.string.common_unit_minute), getString(R.string.unit_seconds)
        )
        // Zero is shown as "0" followed by the smallest allowed unit, which is seconds for
        // precision 4.
        return if (millis == 0L) {
            "0" + fmt[precision - 1]
        } else {
            val sb = StringBuilder()
            // A negative duration gets a leading minus and is then formatted by its absolute
            // value.
            if (millis < 0) {
                sb.append("-")
                millis = -millis
            }
            // These are the day, hour, minute and second lengths in milliseconds. Each pass takes
            // as many whole units as fit and leaves the remainder for the next, and units with a
            // zero count are omitted, so 3605 seconds gives only the hour and second parts.
            val unit = intArrayOf(86400000, 3600000, 60000, 1000)
            for (i in 0 until precision) {
                if (millis >= unit[i]) {
                    val mode = millis / unit[i]
                    millis -= unit[i] * mode
                    sb.append(mode).append(fmt[i])
                }
            }
            sb.toString()
        }
    }

    private fun setContent(gatewayStatusInfoStr: String?) {
        val cellularList = ArrayList<CellularItem>()
        gatewayStatusInfoStr?.let {
            // Malformed text, or a root that is not an object, throws from here, and nothing in
            // this method catches it.
            val infoJsonObject = JsonParser().parse(it).asJsonObject
            val basicInfoItemList =
                basicInfoList.mapNotNull {
                    getCellularItem(
                        it,
                        infoJsonObject
                    )
                }
            // The first title row is added only when at least one basic key was found, so an empty
            // section gets no header.
            if (basicInfoItemList.isNotEmpty()) {
                cellularList.add(
                    CellularItem(
                        "t1",
                        getString(R.string.siteInvset_limited),
                        "",
                        type = 1
                    )
                )
                cellularList.addAll(basicInfoItemList)
            }
            if (infoJsonObject.has("otif")) {
                infoJsonObject.getAsJsonObject("otif")?.let { otjObject ->
                    val otherInfoItemList = otherInfo.mapNotNull {
                        getCellularItem(
                            it,
                            otjObject
                        )
                    }
                    if (otherInfoItemList.isNotEmpty()) {
                        // The second header is added only if rows already exist above it, so when
                        // the basic section is empty the otif rows appear without a title.
                        if (cellularList.isNotEmpty()) {
                            cellularList.add(
                                CellularItem(
                                    "t2",
                                    getString(R.string.lcd_others),
                                    "",
                                    type = 1
                                )
                            )
                        }
                        cellularList.addAll(otherInfoItemList)
                    }
                }
            }
        }
        // Replaces the whole adapter list on every call, so each emission redraws from scratch
        // instead of merging.
        cellularListAdapter.setList(cellularList)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a BLE_MAC argument no refresh is requested, and the screen keeps the cached
        // content from onCreateView.
        arguments?.getString("BLE_MAC")?.let { mac ->
            val owner = activity ?: return
            // The view model is scoped to the activity, so fragments in the same activity get the
            // same DGMainViewModel instance; the factory receives the MAC.
            dgMainViewModel = ViewModelProviders.of(
                owner,
                DgBleCommunicationViewModelFactory(mac)
            ).get(DGMainViewModel::class.java)
            // Bound to the view lifecycle, so updates stop when the view is destroyed. Each
            // emission rebuilds the list and closes the loading tip.
            dgMainViewModel?.gatewayStatusInfoStrLiveData?.observe(viewLifecycleOwner, Observer {
                setContent(it)
                cancelTips()
            })
            // The tip is shown before the request and closed only by the observer, so it stays up
            // until a value is emitted.
            showLoading(getString(R.string.common_loading))
            dgMainViewModel?.getGatewayStatusInfoStr()
        }
    }

    /**
     * Builds one content row when the key exists in the given object, and returns null otherwise
     * so mapNotNull drops it. The first triple element decides how the JSON value is read (int,
     * string or double), and the value then passes through getShowValue; any other class yields
     * null.
     */
    private fun getCellularItem(
        it: Triple<Class<*>, String, Any>,
        infoJsonObject: JsonObject
    ): CellularItem? {
        val value: String
        val name: String
        return when {
            Int::class.java.isAssignableFrom(it.first) -> {
                if (infoJsonObject.has(it.second)) {
                    // A JSON value that cannot be read as an int makes asInt throw here.
                    value = getShowValue(it.second, infoJsonObject[it.second].asInt.toString())
                    name = when (val data = it.third) {
                        is Int -> {
                            getString(data)
                        }
                        is String -> {
                            data
                        }
                        else -> ""
                    }
                    CellularItem(it.second, name, value, type = 0)
                } else null
            }
            String::class.java.isAssignableFrom(it.first) -> {
                if (infoJsonObject.has(it.second)) {
                    value =
                        getShowValue(it.second, infoJsonObject[it.second].asString)
                    name = when (val data = it.third) {
                        is Int -> {
                            getString(data)
                        }
                        is String -> {
                            data
                        }
                        else -> ""
                    }
                    CellularItem(it.second, name, value, type = 0)
                } else null
            }

            // Float and Double entries are read as double, so a JSON 3 reaches getShowValue as
            // "3.0".
            Float::class.java.isAssignableFrom(it.first) || Double::class.java.isAssignableFrom(it.first) -> {
                if (infoJsonObject.has(it.second)) {
                    value = getShowValue(it.second, infoJsonObject[it.second].asDouble.toString())
                    name = when (val data = it.third) {
                        is Int -> {
                            getString(data)
                        }
                        is String -> {
                            data
                        }
                        else -> ""
                    }
                    CellularItem(it.second, name, value, type = 0)
                } else null
            }
            else -> null
        }
    }

    companion object {
        const val CHAP: String = "CHAP"
        const val NONE: String = "NONE"
        const val PAP_CHAP: String = "PAP/CHAP"
        const val PAP: String = "PAP"
        /**
         * CONTENT_ITEM and TITLE_ITEM are the item type keys the adapter maps to layouts. The
         * title rows built in setContent pass type 1, the same value as TITLE_ITEM.
         */
        const val CONTENT_ITEM: Int = 0
        const val TITLE_ITEM: Int = 1
    }

    /**
     * Multi-type list adapter that starts with no data; rows arrive through setList in setContent.
     */
    class CellularListAdapter : BaseMultiItemQuickAdapter<CellularItem, BaseViewHolder>(null) {
        var onCheckedChangeListener: ((View, Boolean, Int) -> Unit)? = null

        init {
            addItemType(CONTENT_ITEM, R.layout.item_option)
            addItemType(TITLE_ITEM, R.layout.item_option_title_item)
        }

        override fun convert(holder: BaseViewHolder, item: CellularItem) {
            when (item.itemType) {
                TITLE_ITEM -> {
                    holder.setText(R.id.tv_title, item.name)
                }
                CONTENT_ITEM -> {
                    // Rows with operable set show the right arrow and other rows hide it. Because
                    // holders are reused, both branches must set the visibility.
                    if (item.operable) {
                        holder.setGone(R.id.tv_right_arrow, false)
                    } else {
                        holder.setGone(R.id.tv_right_arrow, true)
                    }

                    holder.setText(R.id.tv_key, item.name)
                    holder.setText(R.id.tv_value, item.value)
                }
            }
        }
    }
}
