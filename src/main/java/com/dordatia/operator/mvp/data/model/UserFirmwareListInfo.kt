package com.dordatia.operator.mvp.data.model

/**
 * The user's (or installer's) firmware list.
 */
data class UserFirmwareListInfo(var firmwareInfo: List<UserFirmwareInfo>? = null)
