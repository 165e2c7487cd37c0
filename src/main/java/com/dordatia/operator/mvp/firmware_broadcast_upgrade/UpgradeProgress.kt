package com.dordatia.operator.mvp.firmware_broadcast_upgrade

/**
 * One progress line of an upgrade: its text, its percent, and the device it belongs to
 * (-1 for the file transfer itself).
 */
data class UpgradeProgress(val content: String, val progress: Float, val id: Int = -1)
