package com.dordatia.operator.mvp.site

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

import kotlinx.coroutines.Job

/**
 * Actions of the site-owner's site list that go through the cloud: deleting a site. Failures go
 * to the error_2 / errorStringRes_2 set the list shows, an expired login to notLoggedIn.
 */
class SiteViewModel : BaseViewModel() {

    private val _deleteSuccessLiveData = MutableLiveData<Boolean>()
    /** Set once a site was deleted; the list then reloads its first page. */
    val deleteSuccessLiveData: LiveData<Boolean> = _deleteSuccessLiveData

    fun deleteSite(siteId: String): Job = request({ _: Boolean? ->
        _deleteSuccessLiveData.postValue(true)
    }) {
        RemoteDataSource.deleteSite(siteId)
    }
}
