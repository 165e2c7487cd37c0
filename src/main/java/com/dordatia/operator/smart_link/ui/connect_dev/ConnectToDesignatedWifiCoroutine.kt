/*
 * Joins the Wi-Fi access point named by name and emits to the collector whether that worked. A
 * blank name emits false; disabled Wi-Fi posts -4 to the connect status and emits nothing. On
 * Android 10 and later, a network request with a WPA2 specifier suspends until its callback
 * resumes it. On older versions, the WifiManager path enables a saved or newly created
 * configuration and then polls until the join is seen.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import androidx.core.app.ActivityCompat
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.Utils
import com.dordatia.operator.smart_link.data.connector.WiFiConnector
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ConnectToDesignatedWifiCoroutine(
  private val name: String,
  private val model: ConnectViewModel,
) {
  suspend operator fun invoke(collector: FlowCollector<Boolean>) {
    if (name.isBlank()) {
      collector.emit(false)
      return
    }
    if (!NetworkUtils.getWifiEnabled()) {
      model._connectStatusLiveData.postValue(-4)
      return
    }
    if (SDK_INT >= Build.VERSION_CODES.Q) {
      val specifier = WifiNetworkSpecifier.Builder()
        .setSsid(name)
        .setWpa2Passphrase("Password")
        .build()
      val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .setNetworkSpecifier(specifier)
        .build()
      // Suspends until ConnectToWifiNetworkCallback resumes it, with true from onAvailable or
      // false from onUnavailable.
      val result = suspendCancellableCoroutine<Boolean> {
        val callback = ConnectToWifiNetworkCallback(it)
        WiFiConnector.networkCallback = callback
        WiFiConnector.connectivityManager.requestNetwork(request, callback)
      }
      collector.emit(result)
    } else {
      @Suppress("DEPRECATION") val wifiManager =
        Utils.getApp().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      // Reuses a saved configuration whose SSID equals the quoted name, looked up only when fine
      // location permission is granted; otherwise the config from createWifiConfig is added and
      // its returned id is used.
      val networkId =
        (
            if (ActivityCompat.checkSelfPermission(
                Utils.getApp(),
                Manifest.permission.ACCESS_FINE_LOCATION
              ) == PackageManager.PERMISSION_GRANTED
            ) {
              @Suppress("DEPRECATION")
              wifiManager.configuredNetworks?.firstOrNull {
                it.SSID == "\"$name\""
              }
            } else {
              null
            })?.networkId
          ?: model.createWifiConfig(name).run {
            @Suppress("DEPRECATION")
            wifiManager.addNetwork(this)
          }
      @Suppress("DEPRECATION")
      wifiManager.enableNetwork(networkId, true)

      // After the first 200 ms wait, the loop polls every 200 ms. tryCount starts at 1 and fails
      // once it exceeds 50, so 51 checks over about 10.2 seconds run before false is emitted.
      var tryCount = 1
      delay(200)
      // Wait until the device's access point is joined and an address in its subnet is assigned
      while (true) {
        val ssid = NetworkUtils.getSSID()
        val localIp = NetworkUtils.getIpAddressByWifi()
        if (name == ssid && localIp.startsWith("192.168.80")) {
          delay(500)
          break
        }
        if (tryCount > 50) {
          collector.emit(false)
          return
        }
        tryCount++
        delay(200)
      }
      collector.emit(true)
    }
  }
}
