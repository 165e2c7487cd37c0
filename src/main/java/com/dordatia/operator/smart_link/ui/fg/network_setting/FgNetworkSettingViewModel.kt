/*
 * Queries a device through FgInfo commands and turns the replies into LiveData for a network
 * settings screen. Each getter builds a flow that sends a command with sendAndTryCacheResult,
 * discarding any failure, and then reads the value by key with getOtherInfoByKey. The flows run on
 * Dispatchers.IO, pass exceptions to postError and are exposed with asLiveData. getIChannelList
 * also polls the submodule state and posts to gotoDetectingSubmoduleLiveData while that state is
 * "1".
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.blankj.utilcode.util.Utils
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.smart_link.utils.ConvertUtils
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

class FgNetworkSettingViewModel : BaseViewModel() {

    /**
     * Posted true on every poll in getIChannelList that reads state "1"; nothing in this class
     * posts false.
     */
    private val _gotoDetectingSubmoduleLiveData = MutableLiveData<Boolean>()
    val gotoDetectingSubmoduleLiveData: LiveData<Boolean> = _gotoDetectingSubmoduleLiveData

    suspend fun getEthernetInfo(): LiveData<String> {
        return flow {
            // runCatching drops a failed send so the read below still runs.
            runCatching { FgInfo.sendAndTryCacheResult("mshow submodule.ichannel") }
            val iChannelValue = FgInfo.getOtherInfoByKey(String::class, "submodule.ichannel")

            runCatching { FgInfo.sendAndTryCacheResult("mget eth0.ip") }
            val ethernetInfo = FgInfo.getOtherInfoByKey(Array<String>::class, "eth0.ip")
            val ethernetSettingsString: String = when (iChannelValue) {
                "0" -> {
                    val firstElementIp = ethernetInfo?.getOrNull(0) ?: ""
                    // if the ip set 0.0.0.0 -> auto
                    // else -> static
                    if (firstElementIp == "0.0.0.0") {
                        Utils.getApp().getString(R.string.ip_auto)
                    } else {
                        Utils.getApp().getString(R.string.common_static)
                    }
                } else -> ""
            }
            emit(ethernetSettingsString)
        }
            .catch { postError(it) }
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }

    /**
     * No command is sent, so the result comes only from whatever getOtherInfoByKey holds for
     * wifi.ssid at collection time.
     */
    suspend fun getWiFiInfo(): LiveData<String> {
        return flow {
            val ssidHex: String? = FgInfo.getOtherInfoByKey(String::class, "wifi.ssid")
            var ssid = ""
            if (!ssidHex.isNullOrBlank() && ssidHex != "-") {
                // The SSID is read as hex and its bytes become a String; a hex value that cannot
                // be decoded falls back to an empty array and so yields "".
                ssid = String(runCatching { ConvertUtils.hex2ByteArray(ssidHex) }.getOrNull() ?: byteArrayOf())
            }
            emit(ssid)
        }
            .catch { postError(it) }
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }

    /**
     * The Ethernet option (key "0") is always first, and it is operable and checked only when
     * ichannel is "0". The other option keys follow the ichannel values they are checked for: "1"
     * for cellular and "2" for Wi-Fi.
     */
    suspend fun getIChannelList(): LiveData<List<OptionItem<String>>> {
        return flow {
            runCatching { FgInfo.sendAndTryCacheResult("mshow submodule.ichannel") }
            val iChannelValue = FgInfo.getOtherInfoByKey(String::class,"submodule.ichannel")

            runCatching { FgInfo.sendAndTryCacheResult("mget eth0.ip") }
            val ethernetInfo = FgInfo.getOtherInfoByKey(Array<String>::class,"eth0.ip")
            val optionList = LinkedList<OptionItem<String>>()
            optionList.add(
                OptionItem(
                    key = "0",
                    name = Utils.getApp().getString(R.string.fgmain_ethernet),
                    value = when (iChannelValue) {
                        "0" -> {
                            val firstElementIp = ethernetInfo?.getOrNull(0) ?: ""
                            // if the ip set 0.0.0.0 -> auto
                            // else -> static
                            if (firstElementIp == "0.0.0.0") {
                                Utils.getApp().getString(R.string.ip_auto)
                            } else {
                                Utils.getApp().getString(R.string.common_static)
                            }
                        } else -> ""
                    },
                    type = 1,
                    operable = iChannelValue == "0",
                    isChecked = iChannelValue == "0",
                )
            )

            // poll the submodule state until it settles or the retries run out
            val waitTimeout: Int = 60
            // The counter drops before each poll, and the loop exits at the end of the pass where
            // it reaches -1, so there are at most 61 polls. Only state "1" waits 1000 ms between
            // polls; a null or unlisted state polls again at once.
            var sendShowCounter: Int = waitTimeout

            while (true) {
                sendShowCounter--

                runCatching { FgInfo.sendAndTryCacheResult("mshow submodule.state") }
                // Unlisted or missing state values match no branch and fall through to the retry
                // check.
                when (FgInfo.getOtherInfoByKey(String::class,"submodule.state")) {
                    // state 0 READY
                    "0" -> {
                        emit(optionList)
                        // In the READY state the flow ends with only the Ethernet option, and the
                        // Auto query is skipped.
                        return@flow
                    }

                    "1" -> { // state 1 DetectingSubmodule
                        _gotoDetectingSubmoduleLiveData.postValue(true)
                        delay(1000)
                        // stop when the scope is no longer active
                        if (!isActive) {
                            emit(optionList)
                            return@flow
                        }
                    }

                    "2" -> { //state 2 Cellular
                        // The Cellular option is never operable; it is checked only when ichannel
                        // is "1".
                        val cellularString = Utils.getApp().getString(R.string.new_config_internet_setting_cellular)
                        optionList.add(
                            OptionItem(
                                key = "1",
                                name = cellularString,
                                value = "",
                                type = 1,
                                operable = false,
                                isChecked = iChannelValue == "1",
                            )
                        )
                        // break, unlike return, goes on to the Auto query below.
                        break
                    }

                    "3" -> { // state 3 WiFi
                        // The SSID is shown only when ichannel is "2"; otherwise the Wi-Fi option
                        // has an empty value.
                        val ssidHex: String? = FgInfo.getOtherInfoByKey(String::class,"wifi.ssid")
                        var ssid = ""
                        if (!ssidHex.isNullOrBlank() && ssidHex != "-") {
                            ssid = String(runCatching { ConvertUtils.hex2ByteArray(ssidHex) }.getOrNull() ?: byteArrayOf())
                        }
                        val wifiString = Utils.getApp().getString(R.string.new_config_internet_setting_wifi)
                        optionList.add(
                            OptionItem(
                                key = "2",
                                name = wifiString,
                                value = if (iChannelValue == "2") {
                                    ssid
                                } else {
                                    ""
                                },
                                type = 1,
                                operable = iChannelValue == "2",
                                isChecked = iChannelValue == "2",
                            )
                        )
                        break
                    }
                }

                // retries exhausted, emit what we have
                if (sendShowCounter < 0) {
                    emit(optionList)
                    return@flow
                }
            }

            // This is reached only after state "2" or "3" breaks out of the loop.
            runCatching { FgInfo.sendAndTryCacheResult("mshow submodule.Auto") }
            val isAuto = FgInfo.getOtherInfoByKey(Boolean::class,"submodule.Auto")

            // A null reply leaves out the Auto option entirely, while false adds it unchecked.
            if (isAuto != null) {
                // only show when get the Auto
                val autoString = Utils.getApp().getString(R.string.cm_auto)
                optionList.add(
                    OptionItem(
                        key = "AUTO",
                        name = autoString,
                        value = "",
                        type = 1,
                        operable = false,
                        isChecked = isAuto,
                    )
                )
            }

            // if user select Auto
            // unselect other channel options
            if (isAuto == true) {
                // This runs after AUTO is added, so only AUTO stays checked. operable is left
                // unchanged.
                optionList.forEach {
                    // For example, with ichannel "2" and Auto true, the Wi-Fi and Ethernet options
                    // become unchecked and AUTO stays checked, but Wi-Fi keeps its SSID value and
                    // stays operable.
                    if (it.key != "AUTO") {
                        it.isChecked = false
                    }
                }
            }

            // The emitted list has the Ethernet option, then Cellular or Wi-Fi, then AUTO if it
            // was read.
            emit(optionList)
        }
            .catch { postError(it) }
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }
}
