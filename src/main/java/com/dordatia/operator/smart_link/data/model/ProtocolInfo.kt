/*
 * Holds one protocol document as parsed by Gson: an optional config item, the register groups, a
 * status language set and three alarm lists under the keys "PCS", "BMS" and "alarmHistory". Every
 * field is nullable, so a missing key arrives as null.
 */
package com.dordatia.operator.smart_link.data.model

import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.mvp.data.model.AlarmHistory
import com.dordatia.operator.mvp.data.model.AlarmStatus
import com.dordatia.operator.smart_link.ui.fg.model.FgConfigInfoItem
import com.google.gson.annotations.SerializedName

data class ProtocolInfo(
    @SerializedName("config")
    val config: FgConfigInfoItem?,
    @SerializedName("list")
    val list: List<RegisterGroup>?,

    @SerializedName("statusLanguageSet")
    val statusLanguageSet: List<AlarmStatus>?,
    @SerializedName("PCS")
    val pcs: List<AlarmHistory>?,
    @SerializedName("BMS")
    val bms: List<AlarmHistory>?,

    @SerializedName("alarmHistory")
    val alarmHistoryList: List<AlarmHistory>?

)
