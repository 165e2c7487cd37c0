/*
 * Checks an installer email with the remote data source on the IO dispatcher and hands back the
 * result as LiveData.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * G2 激活第一步：校验安装商邮箱，取得 token
 */
class FgG2ActivationViewModel : BaseViewModel() {

    fun checkEmail(email: String): LiveData<CheckEmailResult?> = flow<CheckEmailResult?> {
        emit(RemoteDataSource.checkEmail(email))
    }.catch {
        // A failure posts the error and emits nothing, so observers are not called.
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()
}
