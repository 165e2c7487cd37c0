/*
 * Offers null to the repository's single-slot receive channel, ignoring both mac and data.
 */
package com.dordatia.operator.mvp.data.repository.hardware_repository

internal object ConnectBleNullOfferHandler : Function2<String, ByteArray?, Unit> {
    override fun invoke(deviceMac: String, data: ByteArray?) {
        DongleGatewayBleRepository.receiveChannel.trySend(null)
    }
}
