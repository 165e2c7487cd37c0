/*
 * Builds the rows of a gateway status screen from a freshly read gateway info record, publishes
 * them through LiveData, and asks the hardware link whether an upgrade is running. showStatus
 * works on the IO dispatcher. It copies each template row, fills the copy's value text and colour
 * spans by its key, and posts the finished list. Private helpers fill the internet port row and
 * the LTE and WiFi status rows. Rows whose data is absent are dropped, a missing info record posts
 * null instead of a list, and clearing the view model disconnects the hardware data source.
 */
package com.dordatia.operator.smart_link.ui.dg

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.blankj.utilcode.util.Utils
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade.UpgradeQueryResult
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.ui.dg.model.DgGwInfo
import com.google.gson.Gson
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DgMainViewModel : BaseViewModel() {

    /**
     * Only this class writes here, always through postValue from the background coroutine;
     * observers can receive null when no gateway info could be read.
     */
    private val _showStatusLiveData = MediatorLiveData<List<DgMainActivity.Item>>()
    val showStatusLiveData: LiveData<List<DgMainActivity.Item>> = _showStatusLiveData

    /**
     * The template list is never changed, because each row is copied first. When the gateway does
     * not report nets, the prefix of name ("CUGW" or "WFGW") chooses between LTE and WiFi.
     */
    fun showStatus(name: String?, showStatusArray: List<DgMainActivity.Item>) {
        launch(Dispatchers.IO) {
            val gwInfo = DgInfo.getGwInfo(true)
            if (gwInfo != null) {
                val showStatusList = arrayListOf<DgMainActivity.Item>()
                for (item in showStatusArray) {
                    // SpannableStringBuilder copies the template value, and the copy is cleared so
                    // no template text leaks into the result.
                    val nextItem = DgMainActivity.Item(item.valueType, item.key, SpannableString(item.name), SpannableStringBuilder(item.value))
                    nextItem.value.clear()
                    when (nextItem.key) {
                        "CLOUD_SERVER" -> {
                            gwInfo.mqHost?.let { nextItem.value.append(it) }
                            // A host of "h" and a port of 1883 give "h 1883"; a missing host
                            // leaves only " 1883".
                            gwInfo.mqPort?.let { nextItem.value.append(" ").append(it) }
                        }
                        "CLOUD_STATUS" -> {
                            if (gwInfo.mqSta != null && gwInfo.mqSta == 1) {
                                // The span covers the still empty value and is inclusive at both
                                // ends, so text inserted there later takes the colour. The visible
                                // word comes from valueStringRes.
                                nextItem.value.setSpan(ForegroundColorSpan(Color.GREEN), 0, nextItem.value.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                                nextItem.valueStringRes = R.string.common_online
                            } else {
                                nextItem.value.setSpan(ForegroundColorSpan(Color.RED), 0, nextItem.value.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                                nextItem.valueStringRes = R.string.sitelist_offline
                            }
                        }
                        "BAUD_RATE" -> {
                            if (gwInfo.bd != null) {
                                // With b=9600, p=2, s=1 and a=1 this builds "9600 EVEN 1(AUTO)".
                                // Parity values other than 0 to 2 add nothing.
                                gwInfo.bd!!.b?.let { nextItem.value.append(it.toString()) }
                                gwInfo.bd!!.p?.let { p ->
                                    when (p) {
                                        0 -> nextItem.value.append(" NONE")
                                        1 -> nextItem.value.append(" ODD")
                                        2 -> nextItem.value.append(" EVEN")
                                        else -> {}
                                    }
                                }
                                gwInfo.bd!!.s?.let { nextItem.value.append(" ").append(it.toString()) }
                                if (gwInfo.bd!!.a == 1) {
                                    nextItem.value.append("(AUTO)")
                                }
                            }
                        }
                        "CURRENT_TIME" -> {
                            // Uses the phone's own clock and default time zone, not a time read
                            // from the gateway.
                            nextItem.value.append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(Date()))
                        }
                        "WIFI_SSID" -> {
                            if (gwInfo.ssid != null) {
                                nextItem.value.append(gwInfo.ssid!!)
                            } else {
                                // The continue skips the add below, so the row is left out of the
                                // list.
                                continue
                            }
                        }
                        "INTERNET_PORT" -> {
                            setInternetPort(gwInfo, nextItem, name)
                        }
                        "INTERNET_STATUS" -> {
                            // A netu of 1 means WiFi and 2 means LTE. Any other netu leaves the
                            // row empty, but it is still shown.
                            if (gwInfo.nets != null) {
                                if (gwInfo.netu == 1) {
                                    setWifiStatus(gwInfo, nextItem)
                                } else if (gwInfo.netu == 2) {
                                    set4gStatus(gwInfo, nextItem)
                                }
                            } else if (name != null) {
                                if (name.startsWith("CUGW")) {
                                    set4gStatus(gwInfo, nextItem)
                                } else if (name.startsWith("WFGW")) {
                                    setWifiStatus(gwInfo, nextItem)
                                }
                            }
                        }
                        "INVERTER_ID" -> {
                            if (gwInfo.modSta != null) {
                                // Joins the ids with commas and skips null entries or ids, so ids
                                // 3, null, 5 give "3,5". An empty list still adds a row with an
                                // empty value.
                                for (index in 0..gwInfo.modSta!!.lastIndex) {
                                    val modSta = gwInfo.modSta!![index]
                                    modSta?.id?.let {
                                        if (nextItem.value.isNotEmpty()) {
                                            nextItem.value.append(",")
                                        }
                                        nextItem.value.append(it.toString())
                                    }
                                }
                            } else {
                                continue
                            }
                        }
                        else -> {
                            // Any other key is read from the DgGwInfo field of the same name
                            val fieldValue = runCatching {
                                // Reflection looks up a field whose name equals the key. A missing
                                // field makes runCatching return null, so renaming a DgGwInfo
                                // field silently removes its row.
                                val declaredField = gwInfo.javaClass.getDeclaredField(nextItem.key)
                                declaredField.isAccessible = true
                                declaredField.get(gwInfo)
                            }.getOrNull()

                            when (fieldValue) {
                                is String -> nextItem.value.append(fieldValue)
                                is Number -> nextItem.value.append(fieldValue.toString())
                                else -> continue
                            }
                        }
                    }
                    showStatusList.add(nextItem)
                }

                // postValue is needed because this runs off the main thread; only the last posted
                // list may be delivered if calls overlap.
                _showStatusLiveData.postValue(showStatusList)
            } else {
                _showStatusLiveData.postValue(null)
            }
        }
    }

    /**
     * nets is a bit set: bit 1 adds "LTE" and bit 0 adds "WiFi", so nets=3 gives "LTE + WiFi".
     * netu then marks the active link green and the other text white.
     */
    private fun setInternetPort(gwInfo: DgGwInfo, it: DgMainActivity.Item, networkBridgeMode: String?) {
        val nets = gwInfo.nets
        if (nets != null) {
            if (nets and 0x2 == 2) {
                it.value.append("LTE")
            }
            if (nets and 0x1 == 1) {
                if (it.value.isNotEmpty()) {
                    it.value.append(" + ")
                }
                it.value.append("WiFi")
            }
            when (gwInfo.netu) {
                1 -> {
                    val wifiStartIndex = it.value.indexOf("WiFi")
                    if (wifiStartIndex != -1) {
                        it.value.setSpan(ForegroundColorSpan(Color.GREEN), wifiStartIndex, wifiStartIndex + 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        // With "LTE + WiFi" and netu=1, WiFi starts at 6, so 6..10 is green and
                        // 0..6 is white.
                        it.value.setSpan(ForegroundColorSpan(Color.WHITE), 0, wifiStartIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                2 -> {
                    val lteStartIndex = it.value.indexOf("LTE")
                    if (lteStartIndex != -1) {
                        it.value.setSpan(ForegroundColorSpan(Color.GREEN), lteStartIndex, lteStartIndex + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        // With netu=2, "LTE" covers 0..3 in green and everything after index 3 is
                        // white.
                        it.value.setSpan(ForegroundColorSpan(Color.WHITE), lteStartIndex + 3, it.value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        } else if (networkBridgeMode != null) {
            // Without nets, the device name decides. Any other prefix leaves the value empty.
            if (networkBridgeMode.startsWith("CUGW")) {
                it.value.clear()
                it.value.append("LTE")
                it.value.setSpan(ForegroundColorSpan(Color.GREEN), 0, it.value.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            } else if (networkBridgeMode.startsWith("WFGW")) {
                it.value.clear()
                it.value.append("WiFi")
                it.value.setSpan(ForegroundColorSpan(Color.GREEN), 0, it.value.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
    }

    private fun set4gStatus(gwInfo: DgGwInfo, it: DgMainActivity.Item) {
        // Replaces the row label with a green "LTE" plus the localized status word, followed by
        // two spaces and a colon.
        val status = SpannableString("LTE ${Utils.getApp().getString(R.string.fgmain_status)}  :").apply {
            setSpan(ForegroundColorSpan(Color.GREEN), 0, this.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        it.name = status

        if (gwInfo.cus != null) {
            it.value.setSpan(ForegroundColorSpan(Color.WHITE), 0, it.value.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            // A cus of 4 reads as ready and any other value as not ready. A null cus leaves no
            // string resource, so the value stays empty.
            if (gwInfo.cus == 4) {
                it.value.setSpan(ForegroundColorSpan(Color.GREEN), 0, it.value.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                it.valueStringRes = R.string.ready
            } else {
                it.value.setSpan(ForegroundColorSpan(Color.RED), 0, it.value.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                it.valueStringRes = R.string.not_ready
            }
        }
    }

    private fun setWifiStatus(gwInfo: DgGwInfo, it: DgMainActivity.Item) {
        // Same label scheme as the LTE row, but prefixed with "WiFi".
        val status = SpannableString("WiFi ${Utils.getApp().getString(R.string.fgmain_status)}  :").apply {
            setSpan(ForegroundColorSpan(Color.GREEN), 0, this.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        it.name = status
        if (gwInfo.apSta != null) {
            it.value.setSpan(ForegroundColorSpan(Color.RED), 0, it.value.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            // An apSta of 1 or 2 counts as connected and every other value as disconnected. A null
            // apSta leaves the row without a status text.
            if (gwInfo.apSta == 1 || gwInfo.apSta == 2) {
                it.value.setSpan(ForegroundColorSpan(Color.GREEN), 0, it.value.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                it.valueStringRes = R.string.dgmain_connected
            } else {
                it.value.setSpan(ForegroundColorSpan(Color.RED), 0, it.value.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                it.valueStringRes = R.string.dgmain_disconnect
            }
        }
    }

    /**
     * Sends command byte 66 with the JSON body {"opt":0} and parses the reply as
     * UpgradeQueryResult. A null repository, a send failure or bad JSON all end as null and so as
     * false.
     */
    fun queryUpgradeStatusAsync(): Deferred<Boolean> = async(Dispatchers.IO) {
        val upgradeQueryResult = runCatching {
            LinkRepository.repository?.run {
                send(66.toByte(), "{\"opt\":0}".toByteArray())
            }?.let { resultBytes ->
                Gson().fromJson(String(resultBytes), UpgradeQueryResult::class.java)
            }
        }.getOrNull()
        // True only when isExec is true, source is 1 and step is between 0 and 3 inclusive.
        upgradeQueryResult?.isExec == true &&
                upgradeQueryResult.source == 1 &&
                (upgradeQueryResult.step == 0 || upgradeQueryResult.step == 1 || upgradeQueryResult.step == 2 || upgradeQueryResult.step == 3)
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the hardware connection when the view model is destroyed, so it must outlive
        // every pending send above.
        HardwareDataSource.disconnect()
    }
}
