package com.dordatia.operator.mvp.data.model

import com.dordatia.operator.db.dao.FirmwareInfo
import java.io.Serializable

/**
 * One firmware kind (model + module) of the user's cloud list, with its versions in
 * sameTypeFirmware.
 */
data class UserFirmwareInfo(
    var hardwareModel: String? = null,
    var module: String? = null,
    var uploadAt: String? = null,
    var firmwareVersion: String? = null,
    var sameTypeFirmware: List<FirmwareInfo?>? = null
) : Serializable
