package com.dordatia.operator.mvp.data.model

import com.dordatia.operator.db.dao.FirmwareInfo

/**
 * The cloud's list of the latest firmware, the ones synced without a login.
 */
data class FirmwareInfoBean(var firmwareInfo: List<FirmwareInfo?>? = null)
