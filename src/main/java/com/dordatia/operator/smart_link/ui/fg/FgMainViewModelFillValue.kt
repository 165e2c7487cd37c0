/*
 * Builds the list of status lines shown on the main screen and emits it once to the collector. It
 * first calls FgInfo.mGetAll and, on a G2 device with no usable mqtt0.server, sets and saves a
 * default MQTT server. Each input line is then copied and filled from FgInfo according to its key.
 * The CONNECT_STATUS line only gets placeholder text here, because its real check runs in a
 * separate coroutine launched on the view model.
 */
package com.dordatia.operator.smart_link.ui.fg

import android.text.SpannableStringBuilder
import com.blankj.utilcode.util.Utils
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.fg.model.FgMainCommandLine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

//填入需要显示的数据
suspend fun FlowCollector<LinkedList<FgMainCommandLine>>.fillValue(showStatusArray: LinkedList<FgMainCommandLine>, model: FgMainViewModel) {
    FgInfo.mGetAll()
    if (FgInfo.isG2) {
        //检查是否需要设置默认mqtt服务器
        val key = FgInfo.getOtherInfoByKey(String::class, "mqtt0.server")
        // A missing value, "none" or an empty string counts as no server, so only then is the
        // default written and enabled.
        if (key == null || key == "none" || key == "") {
            //设置默认mqtt服务器地址和端口,并使能
            val info = FgInfo.mSet("mqtt0.server mqtt.cloud-gateway.example 1883", "mqtt0.enabled Y")
            info.commitSave(false)
        }
    }
    val hashMap = LinkedList<FgMainCommandLine>()
    showStatusArray.forEach { item ->
        //创建一份新的
        val fgMainCommandLine = FgMainCommandLine(
            item.valueType,
            item.key,
            SpannableStringBuilder(item.name),
            SpannableStringBuilder(item.value)
        )
        //清空一遍
        fgMainCommandLine.value.clear()
        when (fgMainCommandLine.key) {
            "MODEL" -> //型号
                fgMainCommandLine.value.append(FgInfo.model)
            "HARDWARE" ->//硬件版本
                fgMainCommandLine.value.append(FgInfo.hardwareVer)
            "HARDWARE_VER" ->   //软件版本
                fgMainCommandLine.value.append(FgInfo.firmwareVer)
            //处理特殊字段
            "TIME_ZONE" -> {//时区  从time.zone字段获取
                val zone = FgInfo.getOtherInfoByKey(String::class, "time.zone")
                // A value that is not an integer leaves the line empty. For example, "8" gives
                // "GMT +8" and "-5" gives "GMT -5".
                zone?.toIntOrNull()?.let {
                    fgMainCommandLine.value.append(
                        "GMT " + if (it >= 0) "+$it" else it.toString()
                    )
                }
            }
            "MAC" -> {
                val mac = FgInfo.getOtherInfoByKey(String::class, "MAC")
                val buffer = StringBuffer()
                if (mac != null) {
                    //每两个字符之间插入一个冒号
                    var i = 0
                    while (i < mac.length) {
                        buffer.append(mac[i])
                        // A colon follows each odd index except the last one, so "AABBCC" becomes
                        // "AA:BB:CC". A null MAC gives an empty value.
                        if (i % 2 != 0 && i != mac.length - 1) {
                            buffer.append(":")
                        }
                        i++
                    }
                }
                fgMainCommandLine.value.append(buffer)
            }
            "SN" -> fgMainCommandLine.value.append(FgInfo.getOtherInfoByKey(String::class, "SN") ?: "")
            "IP_ADDRESS" -> {//ip地址  从eth0.ip字段获取
                val ipInfo = FgInfo.getOtherInfoByKey(Array<String>::class, "eth0.ip")
                val ip = ipInfo?.getOrNull(0)
                //当ip为0.0.0.0时  说明处于dhcp开启状态
                if (ip == "0.0.0.0") { // ip为0.0.0.0 DHCP开启
                    fgMainCommandLine.value.append("DHCP " + Utils.getApp().getString(R.string.cm_enabled))
                } else {          // ip不为0.0.0.0 DHCP关闭
                    fgMainCommandLine.value.append("DHCP " + Utils.getApp().getString(R.string.cm_disabled))
                }
            }
            "CURRENT_TIME" -> {//当前时间
                fgMainCommandLine.value.append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(Date()))
                fgMainCommandLine.value.append(" --")
            }
            "CONNECT_STATUS" -> {//局域网状态   需要另外创建一个协程查询出来并显示
                fgMainCommandLine.value.append(Utils.getApp().getString(R.string.connect_connecting))
                // The launched check is not awaited, so the emitted line still holds the
                // connecting text.
                model.launch(Dispatchers.IO) {
                    model.connectStatusCheck()
                }
            }
            "SERVER" -> {//服务器地址
                //如果是g2网关  mqtt0.subserver改到了mqtt0.server中
                val servers: Array<String>? = if (FgInfo.isG2) FgInfo.getOtherInfoByKey(Array<String>::class, "mqtt0.server") else FgInfo.getOtherInfoByKey(
                    Array<String>::class, "mqtt0.subserver"
                )
                // Each element is followed by a space, so ["a","b"] becomes "a b ". A null array
                // leaves the value empty.
                servers?.forEach {
                    fgMainCommandLine.value.append(it).append(" ")
                }
            }
            "INV_BAUD_RATE" -> {//串口参数 从ser0.line字段获取
                val line = FgInfo.getOtherInfoByKey(Array<String>::class, "ser0.line")
                line?.forEach {
                    fgMainCommandLine.value.append(it).append(" ")
                }
            }
            else -> {

            }
        }
        hashMap.add(fgMainCommandLine)
    }
    // The whole list is emitted once, in the same order as showStatusArray.
    emit(hashMap)
}
