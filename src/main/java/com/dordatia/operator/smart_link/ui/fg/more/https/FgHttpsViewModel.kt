/*
 * Reads the HTTPS settings as a list of nodes and saves a list of commands. Both calls run as cold
 * flows on the IO dispatcher and are exposed as LiveData. Each call to getList or save builds a
 * new flow, which starts running once the LiveData is observed. A read failure goes to postError
 * and emits nothing. A save failure emits false.
 */
package com.dordatia.operator.smart_link.ui.fg.more.https

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dordatia.operator.mvp.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * FlexGateway HTTPS（SunSpec suns0）服务器设置：读取为节点列表，保存为一组 mset 命令
 */
class FgHttpsViewModel : BaseViewModel() {

    /**
     * The inner flow is typed for HTTPS switch option nodes. Collecting it and emitting each list
     * again widens the type to BaseNode for the adapter.
     */
    fun getList(): LiveData<List<BaseNode>> = flow<List<BaseNode>> {
        flow<List<FgHttpsActivity.SwitchOptionNode<String>>> { emitHttpsNodes() }
            .collect { emit(it) }
    }.catch {
        // An error ends the flow with no value, so observers get no list. The failure is reported
        // through postError instead.
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * Sets every command, saves and reboots the gateway. A failure gives false.
     */
    fun save(commands: List<String>): LiveData<Boolean?> = flow<Boolean?> {
        // commands is copied into a new ArrayList, so saveCommands works on a list separate from
        // the caller's.
        flow<Boolean> { saveCommands(ArrayList(commands)) }.collect { emit(it) }
    }.catch {
        emit(false)
    }.flowOn(Dispatchers.IO).asLiveData()
}
