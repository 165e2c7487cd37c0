/*
 * Runs a network switch as three steps, in the order save, reboot, detect. startSave sets and
 * saves one command. sendReboot sends mreset and waits for the gateway to report a restart.
 * detectingSubmodule polls the submodule state. Each step is a flow on the IO dispatcher, turned
 * into LiveData, that reports failure and caught exceptions as false. sendReboot also posts to
 * sendRebootOkLiveData whether the reboot command itself was accepted, separately from the wait
 * for the restart.
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * 切换 FlexGateway 联网通道：保存设置（mset + msave）→ 重启（mreset）→ 检测子模块
 */
class FgNetworkSwitchSaveAndRebootViewModel : BaseViewModel() {

    /** 重启命令已被网关接受 */
    private val _sendRebootOkLiveData = MutableLiveData<Boolean?>()
    val sendRebootOkLiveData: LiveData<Boolean?> = _sendRebootOkLiveData

    /** [cmd] 如 "submodule.ichannel 2" 或 "submodule.Auto Y" */
    fun startSave(cmd: String?): LiveData<Boolean?> = flow<Boolean?> {
        // A null or blank command emits false without contacting the gateway.
        if (cmd.isNullOrBlank()) {
            emit(false)
            return@flow
        }
        // The Ethernet screen passes true to commitSave, but this passes false. Here the reboot is
        // sent separately by sendReboot.
        emit(FgInfo.mSet(cmd).commitSave(false))
    }.catch { emit(false) }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * 发送重启命令并等待网关上报重启完成（Started）
     */
    fun sendReboot(): LiveData<Boolean?> = flow<Boolean?> {
        // A send failure gives a null reply, which counts as not accepted.
        val reply = runCatching { FgInfo.send("mreset") }.getOrNull()
        // The match ignores case, so "ok" or "STARTED" also count as accepted.
        val accepted = reply != null && (reply.contains("OK", true) || reply.contains("Started", true))
        _sendRebootOkLiveData.postValue(accepted)
        if (!accepted) {
            emit(false)
            return@flow
        }
        // The reply cannot be null here, because accepted was true. If the restart report came in
        // the same reply, there is nothing to wait for.
        if (reply!!.contains("Started", true)) {
            emit(true)
            return@flow
        }
        // waitRebootResult is tried up to 12 times. How long each try waits is set in the
        // repository.
        repeat(REBOOT_WAIT_TIMES) {
            if (FgInfo.flexGwRepository.waitRebootResult()) {
                emit(true)
                return@flow
            }
        }
        emit(false)
    }.catch { emit(false) }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * 重启后检测子模块（最长约 60 秒）：submodule.state 不为 0 且不为 1（未知）即为就绪
     */
    fun detectingSubmodule(): LiveData<Boolean?> = flow<Boolean?> {
        repeat(DETECT_TIMES) {
            // The delay comes before each query. So the first check happens 5 s after the call,
            // and the 12 checks span about 60 s plus query time.
            delay(DETECT_INTERVAL)
            runCatching { FgInfo.sendAndTryCacheResult("mshow submodule.state", 3_000, 0) }
            val state = FgInfo.getOtherInfoByKey(String::class, "submodule.state")
            // No value, "0" and "1" all mean not ready. Any other string, for example "2", ends
            // the polling with true.
            if (state != null && state != "0" && state != "1") {
                emit(true)
                return@flow
            }
        }
        emit(false)
    }.catch { emit(false) }.flowOn(Dispatchers.IO).asLiveData()

    private companion object {
        const val REBOOT_WAIT_TIMES = 12
        const val DETECT_TIMES = 12
        const val DETECT_INTERVAL = 5_000L
    }
}
