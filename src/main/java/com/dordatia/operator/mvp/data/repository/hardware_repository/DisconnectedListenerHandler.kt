package com.dordatia.operator.mvp.data.repository.hardware_repository

/**
 * Turns the link's disconnected events (true = disconnected) into the connect status codes of
 * the device: 32 disconnected, 16 connected.
 */
internal class DisconnectedListenerHandler(
    private val statusCallback: (String, Int) -> Unit,
    private val deviceMac: String
) : (Boolean) -> Unit {
    override fun invoke(disconnected: Boolean) {
        statusCallback(deviceMac, if (disconnected) 32 else 16)
    }
}
