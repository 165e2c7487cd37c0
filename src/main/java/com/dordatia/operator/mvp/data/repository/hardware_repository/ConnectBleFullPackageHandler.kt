package com.dordatia.operator.mvp.data.repository.hardware_repository

/**
 * Delivers a full reply both to a waiting sendWaitingResultsAsync and to every notify listener.
 */
internal class ConnectBleFullPackageHandler(private val deviceMac: String,private val sendData: ByteArray) : Function1<ByteArray, Unit> {
    override fun invoke(fullPackage: ByteArray) {
        // trySend never suspends. If the single slot is already full, this reply is not queued.
        DongleGatewayBleRepository.receiveChannel.trySend(fullPackage)
        DongleGatewayBleRepository.notifyResponseSet.forEach {
            it.invoke(deviceMac, sendData, fullPackage)
        }
    }

}
