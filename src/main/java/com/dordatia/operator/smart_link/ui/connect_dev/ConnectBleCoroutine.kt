/*
 * Tries a BLE connection through the connector. A true result hands off to the view model's MTU
 * test; a false result or any thrown exception posts -1 to the connect status.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import com.dordatia.operator.smart_link.data.connector.BleConnector

internal class ConnectBleCoroutine(
  private val connector: BleConnector,
  private val model: ConnectViewModel,
  private val name: String?,
  private val firmwareId: String?,
) {

  suspend operator fun invoke() {
    runCatching {
      connector.connect()
    }.onSuccess { isConnected ->
      if (isConnected) {
        model.testMtu(name, connector, firmwareId = firmwareId)
      } else {
        model._connectStatusLiveData.postValue(-1)
      }
    }.onFailure {
      model._connectStatusLiveData.postValue(-1)
    }
  }
}
