/*
 * Reads the MQTT settings as nodes and saves a list of commands, the same way as the HTTPS screen.
 * Both run on the IO dispatcher as LiveData.
 */
package com.dordatia.operator.smart_link.ui.fg.more.mqtt

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dordatia.operator.mvp.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * FlexGateway MQTT 服务器设置：读取为节点列表，保存为一组 mset 命令
 */
class FgMqttViewModel : BaseViewModel() {

    fun getList(): LiveData<List<BaseNode>> = flow<List<BaseNode>> {
        // emitMqttNodes is called on the outer collector itself. It emits BaseNode lists directly,
        // without the re-emit step the HTTPS screen uses.
        this.emitMqttNodes()
    }.catch {
        // On a read failure the LiveData gets no value. The error goes to postError.
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * Any exception emits false. Observers see null until the first emission.
     */
    fun save(commands: List<String>): LiveData<Boolean?> = flow<Boolean?> {
        flow<Boolean> { this.saveCommands(ArrayList(commands)) }.collect { emit(it) }
    }.catch {
        emit(false)
    }.flowOn(Dispatchers.IO).asLiveData()
}
