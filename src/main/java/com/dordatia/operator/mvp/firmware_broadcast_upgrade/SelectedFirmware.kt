package com.dordatia.operator.mvp.firmware_broadcast_upgrade

import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository

/**
 * The stored firmware picked for a broadcast upgrade, or null when the id is unknown.
 */
internal fun selectedFirmwareFor(id: String?): FirmwareInfo? = FirmwareRepository.takeFirmwareInfoById(id)
