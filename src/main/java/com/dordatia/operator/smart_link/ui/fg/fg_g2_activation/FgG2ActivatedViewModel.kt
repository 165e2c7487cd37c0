/*
 * Feeds the G2 activated page from three flows that run on the IO dispatcher and are exposed as
 * LiveData. The inverter list and the Modbus range come from collector extensions, and errors go
 * through the base class's postError.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * G2 已激活页：激活信息（activated 命令，已缓存则直接用）、逆变器列表、Modbus 范围
 */
class FgG2ActivatedViewModel : BaseViewModel() {

    /**
     * Keys card, MQTTTIME, MQTT, site, SUNSTIME, SUNS as the gateway reports them. Null when the
     * gateway does not answer.
     */
    fun showData(): LiveData<Map<String, String?>?> = flow<Map<String, String?>?> {
        if (FgInfo.g2ActivationInfo == null) {
            // The activated command is sent only while nothing is cached, so later calls reuse the
            // stored info.
            FgInfo.cacheG2ActivationInfo(FgInfo.send("activated"))
        }
        emit(FgInfo.g2ActivationInfo?.toMap())
    }.catch {
        postError(it)
        emit(null)
    }.flowOn(Dispatchers.IO).asLiveData()

    fun getList(): LiveData<List<FgG2ActivatedActivity.InvItem>> =
        flow<ArrayList<FgG2ActivatedActivity.InvItem>> {
            emitInvList()
        }.catch {
            postError(it)
            // A failure still gives the page an empty list rather than no value.
            emit(arrayListOf())
        }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * On failure nothing follows the posted error, so observers receive no value.
     */
    fun getModbusRangeStr(): LiveData<String?> = flow<String> {
        emitModbusRangeStr()
    }.catch {
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()
}
