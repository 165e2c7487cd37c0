/*
 * Submits the G2 activation request to the cloud, using the token from the email check.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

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
 * G2 激活：把已连接网关的序列号、站点、网关名称与时区提交到云端
 */
class FgG2SettingSiteInfoViewModel : BaseViewModel() {

    fun activation(siteName: String, gwName: String, timezone: String, token: String): LiveData<Any> = flow<Any> {
        val sn = FgInfo.getOtherInfoByKey(String::class, "SN")
        // The serial number is read from FgInfo's cached SN key and may be null. A null reply is
        // emitted as Unit, so observers hear of every call that did not throw.
        emit(RemoteDataSource.activation(ActivationBody(sn, siteName, gwName, timezone), token) ?: Unit)
    }.catch {
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()
}
