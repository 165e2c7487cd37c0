/*
 * Reconnects to the hardware link on the IO dispatcher and posts the outcome to
 * connectStatusLiveData: -2 when a WiFiConnector is active but the SSID matches none of four
 * prefixes, -1 when reconnection or login fails, and 1 when login succeeds. Posting -2 does not
 * end the run, so -1 or 1 can follow it.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.NetworkUtils
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.data.connector.WiFiConnector
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReconnectViewModel:BaseViewModel() {
    private val _connectStatusLiveData = MutableLiveData<Int>()
    val connectStatusLiveData: LiveData<Int> = _connectStatusLiveData

    fun reconnect() = launch(Dispatchers.IO) {
        if (HardwareDataSource.connector is WiFiConnector) {
            val ssid = NetworkUtils.getSSID()
            if (ssid?.startsWith("CUGW") != true) {
                if (!ssid.startsWith("WFGW") && !ssid.startsWith("CPLK") && !ssid.startsWith("ZELK")) {
                    // not connected to a known gateway hotspot
                    _connectStatusLiveData.postValue(-2)
                }
            }
        }
        //连接失败
        if (runCatching { HardwareDataSource.connector?.reconnection() }.getOrNull() != true) {
            // A thrown exception, a null connector or any result other than true counts as failure
            // and stops before login.
            _connectStatusLiveData.postValue(-1)
            return@launch
        }
        //登录id
        runCatching {
            LinkRepository.repository?.login()
        }.getOrNull()?.let {
            // let returns Unit here, so the elvis branch runs only when login throws or yields
            // null.
            _connectStatusLiveData.postValue(1)
        }?: _connectStatusLiveData.postValue(-1)
    }
}
