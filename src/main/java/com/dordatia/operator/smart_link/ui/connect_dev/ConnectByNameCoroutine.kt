/*
 * Scans for a BLE device whose name ends with the given name. It posts -2 for an empty name, then
 * the scan's awaited result, then -3 if no callback marked the device found.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import android.content.Context
import com.dordatia.operator.smart_link.data.connector.BleScanner

internal class ConnectByNameCoroutine(
  private val name: String,
  private val model: ConnectViewModel,
  private val context: Context,
  private val firmwareId: String?,
) {
  suspend operator fun invoke() {
    if (name.isEmpty()) {
      model._scannerBleByNameLiveData.postValue(-2)
      return
    }
    model.apply {
      // Creates the scanner once and reuses it; ScanStatusCallback later cancels it through
      // model.bleScanner.
      if (bleScanner == null) {
        bleScanner = BleScanner(context)
      }
    }
    model.bleScanner!!.scanAsync(
      ScanStatusCallback(
        name,
        model,
        firmwareId = firmwareId,
      )
    )
      .await().apply {
        model._scannerBleByNameLiveData.postValue(this)
      }
    if (!model.isFound) {
      model._scannerBleByNameLiveData.postValue(-3)
    }
  }
}
