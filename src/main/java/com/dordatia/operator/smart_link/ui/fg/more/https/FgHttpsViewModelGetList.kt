/*
 * Builds the one-item tree that the HTTPS settings list shows from upload settings stored in
 * FgInfo, and emits it to the collector. A single switch node holds four child rows, each made
 * with a fixed key, a localized label and the current value. The switch's expanded state follows
 * the stored enabled flag, and missing text values fall back to empty strings.
 */
package com.dordatia.operator.smart_link.ui.fg.more.https

import com.blankj.utilcode.util.Utils
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.fg.FgInfo

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<FgHttpsActivity.SwitchOptionNode<String>>>.emitHttpsNodes() {
    val isEnable = FgInfo.getOtherInfoByKey(Boolean::class, "suns0.enabled")
    val url = FgInfo.getOtherInfoByKey(String::class, "suns0.url") ?: ""
    // Stored interval is divided by 60 for display
    val uInterval = FgInfo.getOtherInfoByKey(String::class, "suns0.uinterval")?.toIntOrNull()?.let {
        (it / 60).toString()
    } ?: ""
    val user = FgInfo.getOtherInfoByKey(String::class, "suns0.user") ?: ""

    val httpsNode = mutableListOf<BaseNode>()
    val urlNode = FgHttpsActivity.SecondNode(
        null, "URL", "URL", url, true
    )
    httpsNode.add(urlNode)
    val intervalNode = FgHttpsActivity.SecondNode(
        null,
        "UPLOAD_INTERVAL",
        Utils.getApp()
            .getString(R.string.fg_gw_interval),
        uInterval, true
    )
    httpsNode.add(intervalNode)
    val userNode = FgHttpsActivity.SecondNode(
        null,
        "USER",
        Utils.getApp()
            .getString(R.string.common_User),
        user, true
    )
    httpsNode.add(userNode)
    // The password row always starts empty, because no stored password is read here.
    val passwordNode = FgHttpsActivity.SecondNode(
        null,
        "PASSWORD",
        Utils.getApp()
            .getString(R.string.common_password),
        "", true
    )
    httpsNode.add(passwordNode)
    val httpsParent = FgHttpsActivity.SwitchOptionNode<String>(
        httpsNode,
        "HTTPS_ENABLE",
        Utils.getApp()
            .getString(R.string.gfmore_http_server),
        Utils.getApp()
            .getString(R.string.gfmore_http_server),
        null
    )
    // A missing enabled flag counts as disabled, so the child rows stay collapsed.
    httpsParent.isExpanded = isEnable ?: false
    emit(listOf(httpsParent))
}
