/*
 * Accepts a scan result whose advertised or device name ends with name. It then marks the model
 * found, stops scanning, publishes the name and MAC, and starts a connection by MAC.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import android.bluetooth.le.ScanResult

internal class ScanStatusCallback(
  private val name: String,
  private val model: ConnectViewModel,
  private val firmwareId: String?,
) :
  (ScanResult?) -> Unit {
  override fun invoke(scanResult: ScanResult?) {
    scanResult?.takeIf { result ->
      (result.scanRecord?.deviceName ?: result.device.name)?.endsWith(name) == true
    }?.apply {
      model.isFound = true
      val deviceName = scanRecord?.deviceName ?: device.name
      model.bleScanner!!.cancelScan()
      model._nameAndMacLiveData.postValue(deviceName to (device!!.address))
      model.connectByMac(device.address, deviceName, firmwareId = firmwareId)
    }
  }
}
