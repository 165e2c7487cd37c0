/*
 * Builds a status report as a list of command lines, headed by a green label and white timestamp,
 * then adds the lines for the active connection channel and emits the list to the collector.
 */
package com.dordatia.operator.smart_link.ui.fg

import android.graphics.Color
import com.blankj.utilcode.util.Utils
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.fg.model.FgMainCommandLine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FgMainViewModel.emitStatus(collector: FlowCollector<List<FgMainCommandLine>>) {
    val gList = LinkedList<FgMainCommandLine>()
    val now = Date()
    val formatDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(now)
    Utils.getApp().getString(R.string.fgmain_test_connect_g3).apply {
        FgMainViewModel.getLineContent(
            Date::class.java,
            "CURRENT_TIME",
            "-- $this:", Color.GREEN,
            "$formatDate --", Color.WHITE
        ).let { gList.add(it) }
    }
    FgInfo.mShowAll()
    // Only non-G2 devices read the submodule channel, and any value outside the three known ones
    // gets the unknown-status lines.
    if (!FgInfo.isG2) {
        // Submodule channel: "0" ethernet, "1" 4G, "2" Wi-Fi
        when (val ichannelStatus =
            FgInfo.getOtherInfoByKey(String::class, "submodule.ichannel")) {
            "1" -> gList.addAll(show4gStatus())
            "2" -> gList.addAll(showWiFiStatus())
            "0" -> gList.addAll(getEthernetStatus())
            else -> gList.addAll(showUnknownStatus())
        }
    } else {
        // G2 devices skip the channel lookup and always report ethernet status.
        gList.addAll(getEthernetStatus())
    }
    // The list is emitted once, after every line is added, so the collector gets the header and
    // status lines together.
    collector.emit(gList)
}
