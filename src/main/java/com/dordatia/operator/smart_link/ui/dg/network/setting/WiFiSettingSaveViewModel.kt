/*
 * Saves the gateway's Wi-Fi client settings and then watches whether the gateway joins the router.
 * A successful save, or reconnectAp, starts pollApStatus. That method first cancels any poll still
 * held in pollJob, so only one poll runs at a time. It then reads apSta every two seconds and
 * posts each value that differs from the last one.
 */
package com.dordatia.operator.smart_link.ui.dg.network.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.ui.dg.DgCommand
import com.dordatia.operator.smart_link.ui.dg.DgInfo
import com.dordatia.operator.smart_link.ui.dg.sendDgCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 保存网关 Wi-Fi 客户端设置，然后跟踪网关连接路由器的状态（apSta，0~9）
 */
class WiFiSettingSaveViewModel : BaseViewModel() {

    private val _saveSuccessLiveData = MutableLiveData<Boolean?>()
    val saveSuccessLiveData: LiveData<Boolean?> = _saveSuccessLiveData

    private val _apConnectStatusChangeLiveData = MutableLiveData<Int?>()
    val apConnectStatusChangeLiveData: LiveData<Int?> = _apConnectStatusChangeLiveData

    private var pollJob: Job? = null

    /** [json] 为 SetWiFiInfo 的 JSON */
    fun saveWiFiSetting(json: String) = launch(Dispatchers.IO) {
        val ok = sendDgCommand(DgCommand.SET_WIFI, json)
        // Posts false as well, so the screen learns of a failed save; polling starts only on
        // success.
        _saveSuccessLiveData.postValue(ok)
        if (ok) pollApStatus()
    }

    /** 重新等待网关连上路由器 */
    fun reconnectAp() {
        // This is set directly with value, so the method must run on the main thread. The screen
        // shows reconnecting before the first poll result arrives.
        _apConnectStatusChangeLiveData.value = RECONNECTING
        pollApStatus()
    }

    // 每隔一段时间读网关信息，直到连上（1、2）、明确失败或超时
    private fun pollApStatus() {
        pollJob?.cancel()
        pollJob = launch(Dispatchers.IO) {
            var last: Int? = null
            repeat(POLL_TIMES) {
                delay(POLL_INTERVAL)
                // A missing info or apSta skips this round without ending the poll, yet it still
                // uses up one of the 30 rounds.
                val status = DgInfo.getGwInfo(true)?.apSta ?: return@repeat
                if (status != last) {
                    last = status
                    _apConnectStatusChangeLiveData.postValue(status)
                }
                // Any status other than 9 ends the job without posting TIMEOUT. Only 30 rounds at
                // 2,000 ms, about 60 seconds, of reconnecting or missing status reach the timeout.
                if (status != RECONNECTING) return@launch
            }
            // 超时
            _apConnectStatusChangeLiveData.postValue(TIMEOUT)
        }
    }

    private companion object {
        const val RECONNECTING = 9
        const val TIMEOUT = 4
        const val POLL_TIMES = 30
        const val POLL_INTERVAL = 2_000L
    }
}
