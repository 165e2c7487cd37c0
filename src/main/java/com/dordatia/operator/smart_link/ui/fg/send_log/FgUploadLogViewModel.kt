/*
 * Uploads a gateway log through RemoteDataSource on the IO dispatcher and exposes the result as
 * LiveData. A null reply is emitted as Unit, so observers still get a value on success. On failure
 * nothing is emitted. The exception's message is posted to error, or its class name when there is
 * no message.
 */
package com.dordatia.operator.smart_link.ui.fg.send_log

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * 上传 FlexGateway 控制台日志到云端；成功时发出应答，失败时发出错误信息
 */
class FgUploadLogViewModel : BaseViewModel() {

    fun upload(fgLog: FgLog): LiveData<Any> = flow<Any> {
        emit(RemoteDataSource.uploadFgLog(fgLog) ?: Unit)
    }.catch {
        error.postValue(it.message ?: it.javaClass.simpleName)
    }.flowOn(Dispatchers.IO).asLiveData()
}
