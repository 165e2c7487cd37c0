/*
 * Builds a one-line label for the gateway's internet channel from cached values and emits it to
 * the collector. The "submodule.state" value picks the shape: Ethernet alone, an unknown label,
 * Ethernet plus 4G, or Ethernet plus WiFi. For the two combined shapes, "submodule.ichannel" and
 * "submodule.Auto" decide which link, if any, gets the localized automatic tag. Every path appends
 * to one builder, and the builder is emitted once at the end.
 */
package com.dordatia.operator.smart_link.ui.fg.more

import com.blankj.utilcode.util.Utils
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 *@Description 網路(互聯網通道)
 */
suspend fun FlowCollector<String>.emitInternetChannel() {
    // Exactly one branch below appends text, so the builder holds one complete label when it is
    // emitted.
    StringBuilder().let {
        // A null state falls back to plain Ethernet, as do values outside "0" to "3", through the
        // final else.
        when (FgInfo.getOtherInfoByKey(String::class, "submodule.state")) {
            "0", null -> {
                //Ethernet
                it.append(Utils.getApp().getString(R.string.fgmain_ethernet))
            }
            "1" -> {
                // State "1" shows only the unknown label and reads no other keys.
                it.append(Utils.getApp().getString(R.string.mainscan_unknow))
            }
            "2" -> {
                // Here an ichannel of "1" puts the automatic tag on 4G. Any other value, null
                // included, puts it on Ethernet.
                when (FgInfo.getOtherInfoByKey(String::class, "submodule.ichannel")) {
                    "1" -> {
                        // The comparison with true makes a missing or false "submodule.Auto" give
                        // the untagged "Ethernet + 4G".
                        if (FgInfo.getOtherInfoByKey(Boolean::class, "submodule.Auto") == true) {
                            //Ethernet +
                            it.append("${Utils.getApp().getString(R.string.fgmain_ethernet)} + ")
                            //4G (Auto)
                            it.append("4G(${Utils.getApp().getString(R.string.cm_auto)})")
                        } else {
                            //Ethernet +
                            it.append("${Utils.getApp().getString(R.string.fgmain_ethernet)} + ")
                            //4G
                            it.append("4G")
                        }
                    }
                    else -> {
                        // For example, state "2", ichannel "0" and Auto true give "Ethernet(Auto)
                        // + 4G", with the localized words.
                        if (FgInfo.getOtherInfoByKey(Boolean::class, "submodule.Auto") == true) {
                            //Ethernet (Auto) +
                            it.append("${Utils.getApp().getString(R.string.fgmain_ethernet)}(" +
                                    "${Utils.getApp().getString(R.string.cm_auto)}) + ")
                            //4G
                            it.append("4G")
                        } else {
                            //Ethernet +
                            it.append("${Utils.getApp().getString(R.string.fgmain_ethernet)} + ")
                            //4G
                            it.append("4G")
                        }
                    }
                }
            }
            "3" -> {
                // State "3" works the same way with WiFi, but the channel value that tags WiFi
                // here is "2", not "1".
                when (FgInfo.getOtherInfoByKey(String::class, "submodule.ichannel")) {
                    "2" -> {
                        // For example, ichannel "2" and Auto true give "Ethernet + WiFi(Auto)".
                        // With Auto false or missing, the result is "Ethernet + WiFi".
                        if (FgInfo.getOtherInfoByKey(Boolean::class, "submodule.Auto") == true) {
                            //Ethernet +
                            it.append("${Utils.getApp().getString(R.string.fgmain_ethernet)} + ")
                            //WiFi (Auto)
                            it.append("WiFi(${Utils.getApp().getString(R.string.cm_auto)})")
                        } else {
                            //Ethernet +
                            it.append("${Utils.getApp().getString(R.string.fgmain_ethernet)} + ")
                            //WiFi
                            it.append("WiFi")
                        }
                    }
                    else -> {
                        if (FgInfo.getOtherInfoByKey(Boolean::class, "submodule.Auto") == true) {
                            //Ethernet (Auto) +
                            it.append("${Utils.getApp().getString(R.string.fgmain_ethernet)}(" +
                                    "${Utils.getApp().getString(R.string.cm_auto)}) + ")
                            //WiFi
                            it.append("WiFi")
                        } else {
                            //Ethernet +
                            it.append("${Utils.getApp().getString(R.string.fgmain_ethernet)} + ")
                            //WiFi
                            it.append("WiFi")
                        }
                    }
                }
            }
            else -> {
                //Ethernet
                it.append(Utils.getApp().getString(R.string.fgmain_ethernet))
            }
        }
        // Only one value is emitted per call, so a collector gets a single label.
        emit(it.toString())
    }
}
