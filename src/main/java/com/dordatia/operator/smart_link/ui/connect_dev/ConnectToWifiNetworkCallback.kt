/*
 * Binds the process to the requested Wi-Fi network when it becomes available and resumes the
 * waiting coroutine with true, or with false if it is unavailable.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.annotation.RequiresApi
import com.dordatia.operator.smart_link.data.connector.WiFiConnector
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

@RequiresApi(Build.VERSION_CODES.Q)
class ConnectToWifiNetworkCallback(
  private val continuation: CancellableContinuation<Boolean>,
) :
  ConnectivityManager.NetworkCallback() {
  override fun onAvailable(network: Network) {
    WiFiConnector.connectivityManager.bindProcessToNetwork(network)
    // The isActive check skips resuming a continuation that is already completed or cancelled.
    if (continuation.isActive) continuation.resume(true)
  }

  override fun onUnavailable() {
    continuation.resume(false)
  }


}
