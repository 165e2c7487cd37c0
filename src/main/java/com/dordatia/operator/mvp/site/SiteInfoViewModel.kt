package com.dordatia.operator.mvp.site

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

import kotlinx.coroutines.Job

/**
 * Actions of the site-owner's site page that go through the cloud: deleting one of its gateways.
 * Failures go to the error / errorStringRes set the page shows, an expired login to notLoggedIn.
 */
class SiteInfoViewModel : BaseViewModel() {

    private val _deleteGwSuccessLiveData = MutableLiveData<Boolean>()
    /** Set once a gateway was deleted; the page then reloads its gateway list. */
    val deleteGwSuccessLiveData: LiveData<Boolean> = _deleteGwSuccessLiveData

    fun deleteGw(id: String): Job = request({ _: Boolean? ->
        _deleteGwSuccessLiveData.postValue(true)
    }, true) {
        RemoteDataSource.deleteGateway(id)
    }
}
