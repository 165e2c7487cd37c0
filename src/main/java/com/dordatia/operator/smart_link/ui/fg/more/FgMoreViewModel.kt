/*
 * Each action runs as a flow on the IO dispatcher and is exposed as LiveData. Reads send a query
 * through FgInfo and then look the key up in what FgInfo cached; writes go through mSet and
 * commitSave. Failures become null or false, and only the cloud reset notification also posts an
 * error.
 */
package com.dordatia.operator.smart_link.ui.fg.more

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * FlexGateway 更多设置：Modbus 地址范围、联网通道、HTTPS 状态、串口参数、重启、重置
 */
class FgMoreViewModel : BaseViewModel() {

    fun getModbusRangeString(): LiveData<String?> = flow<String?> {
        flow<String> { this.emitModbusRangeString() }.collect { emit(it) }
    }.catch { emit(null) }.flowOn(Dispatchers.IO).asLiveData()

    fun getInternetChannel(): LiveData<String?> = flow<String?> {
        // Each query may fail on its own, so emitInternetChannel still runs on whatever was
        // cached.
        runCatching { FgInfo.sendAndTryCacheResult("mshow submodule.state") }
        runCatching { FgInfo.sendAndTryCacheResult("mget submodule.ichannel") }
        runCatching { FgInfo.sendAndTryCacheResult("mget submodule.Auto") }
        flow<String> { this.emitInternetChannel() }.collect { emit(it) }
    }.catch { emit(null) }.flowOn(Dispatchers.IO).asLiveData()

    /** HTTPS（SUNS）上传是否开启 */
    fun getHttpsValue(): LiveData<Boolean> = flow<Boolean> {
        runCatching { FgInfo.sendAndTryCacheResult("mget suns0.enabled") }
        // Only a stored true counts as enabled; a missing key gives false.
        emit(FgInfo.getOtherInfoByKey(Boolean::class, "suns0.enabled") == true)
    }.catch { emit(false) }.flowOn(Dispatchers.IO).asLiveData()

    /** 如 "ser0.line 9600 N81"，保存后生效 */
    fun saveInvBaudRate(cmd: String): LiveData<Boolean?> = flow<Boolean?> {
        emit(FgInfo.mSet(cmd).commitSave(false))
    }.catch { emit(false) }.flowOn(Dispatchers.IO).asLiveData()

    fun reboot(): LiveData<Boolean?> = flow<Boolean?> {
        val reply = FgInfo.send("mreset")
        emit(
            when {
                // The checks run in this order and ignore case. OK waits for the reboot result,
                // while Started counts as success at once; any other reply is false.
                reply.contains("OK", true) -> FgInfo.flexGwRepository.waitRebootResult()
                reply.contains("Started", true) -> true
                else -> false
            }
        )
    }.catch { emit(false) }.flowOn(Dispatchers.IO).asLiveData()

    fun reset(): LiveData<Boolean?> = flow<Boolean?> {
        flow<Boolean> { this.emitReset() }.collect { emit(it) }
    }.catch { emit(false) }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * G2 网关重置后通知云端，参数为网关序列号与其所属用户
     */
    fun notifyG2ServerReset(sn: String?, user: String?): LiveData<Any?> = flow<Any?> {
        // A null serial number or user is sent as an empty string.
        emit(RemoteDataSource.reset(sn ?: "", user ?: ""))
    }.catch {
        postError(it)
        emit(null)
    }.flowOn(Dispatchers.IO).asLiveData()
}
