/*
 * Reports each phase of save-and-reboot through its own LiveData. startSave posts the command
 * result. sendReboot posts whether the reboot went through. The listener registered by
 * connectStatusListener posts false on a disconnect and starts reconnect. reconnect retries
 * connect plus login in a single job and posts true to either connectStatusLiveData or
 * connectFailLiveData. The listener must be registered before the reboot for the reconnect to
 * start on its own, and onCleared removes it.
 */
package com.dordatia.operator.smart_link.ui.dg

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 保存网关设置并重启：保存 → 等待网关断开（重启）→ 重新连接并登录
 */
class SaveAndRebootViewModel : BaseViewModel() {

    private val _saveSuccessLiveData = MutableLiveData<Boolean?>()
    val saveSuccessLiveData: LiveData<Boolean?> = _saveSuccessLiveData

    private val _rebootSuccessLiveData = MutableLiveData<Boolean?>()
    val rebootSuccessLiveData: LiveData<Boolean?> = _rebootSuccessLiveData

    /** false：网关已断开（正在重启）；true：已重新连接 */
    private val _connectStatusLiveData = MutableLiveData<Boolean?>()
    val connectStatusLiveData: LiveData<Boolean?> = _connectStatusLiveData

    private val _connectFailLiveData = MutableLiveData<Boolean?>()
    val connectFailLiveData: LiveData<Boolean?> = _connectFailLiveData

    private var reconnectJob: Job? = null

    private val disconnectedListener: (Boolean) -> Unit = { disconnected ->
        if (disconnected && reconnectJob?.isActive != true) {
            _connectStatusLiveData.value = false
            reconnect()
        }
    }

    /**
     * 发送命令 [fcode]，内容为 [content]（JSON，可为空）
     */
    fun startSave(fcode: Byte, content: String?) = launch(Dispatchers.IO) {
        _saveSuccessLiveData.postValue(sendDgCommand(fcode, content))
    }

    /**
     * 发送重启命令；网关可能来不及应答就断开，断开也算成功
     */
    fun sendReboot() = launch(Dispatchers.IO) {
        // Uses a 3 s timeout and no retries, because the gateway may drop the link before it
        // answers.
        val ok = sendDgCommand(DgCommand.REBOOT, null, 3000, 0)
        // If there is no reply but connectStatus is false, or the connector is null, the reboot
        // still counts as success.
        _rebootSuccessLiveData.postValue(ok || HardwareDataSource.connector?.connectStatus != true)
    }

    /**
     * 监听连接断开，断开后自动重连
     */
    fun connectStatusListener() {
        HardwareDataSource.registerDisconnectedListener(disconnectedListener)
    }

    /**
     * 重新连接并登录，网关重启需要一些时间，多试几次
     */
    fun reconnect() {
        // Cancels any earlier attempt so only one loop works with the connector.
        reconnectJob?.cancel()
        reconnectJob = launch(Dispatchers.IO) {
            val connector = HardwareDataSource.connector
            val repository = LinkRepository.repository
            // Without a connector or repository there is nothing to retry, so this fails at once.
            if (connector == null || repository == null) {
                _connectFailLiveData.postValue(true)
                return@launch
            }
            repeat(RECONNECT_TIMES) {
                // The wait comes before each try. Six tries at 5 s give the gateway about 30 s,
                // plus connect time, to come back.
                delay(RECONNECT_INTERVAL)
                val connected = runCatching { connector.reconnection() }.getOrNull() == true
                // If reconnection throws or returns false, or login throws, the loop moves on to
                // the next try.
                if (connected && runCatching { repository.login() }.isSuccess) {
                    _connectStatusLiveData.postValue(true)
                    return@launch
                }
            }
            // Reached only after all six tries have failed.
            _connectFailLiveData.postValue(true)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the listener so the shared data source no longer holds this cleared view model.
        HardwareDataSource.unregisterDisconnectedListener(disconnectedListener)
    }

    private companion object {
        const val RECONNECT_TIMES = 6
        const val RECONNECT_INTERVAL = 5_000L
    }
}
