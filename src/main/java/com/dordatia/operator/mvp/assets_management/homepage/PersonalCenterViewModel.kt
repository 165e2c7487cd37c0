/*
 * Fetches the user profile on the IO dispatcher and publishes it through detailLiveData, using
 * postValue because the coroutine runs off the main thread. runCatching catches any exception from
 * the remote call, and the error info built from it goes to postError instead of the live data.
 */
package com.dordatia.operator.mvp.assets_management.homepage

import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.httpclient.error.GetHttpErrorInfo
import com.dordatia.operator.httpclient.error.GetHttpErrorInfoDelegate
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.remote_repository.RemoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PersonalCenterViewModel : BaseViewModel(), GetHttpErrorInfo by GetHttpErrorInfoDelegate() {
    val detailLiveData: MutableLiveData<PersonalCenterBean> = MutableLiveData()

    fun getUserProfile(): Job = launch(Dispatchers.IO) {
        kotlin.runCatching {
            RemoteRepository.getUserProfile()
        }.onFailure {
            postError.invoke(it.getHttpErrorInfo())
        }.onSuccess {
            detailLiveData.postValue(it)
        }
    }

}
