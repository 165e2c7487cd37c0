/*
 * Requests one page of sites of a given type into listLiveData, with an optional state filter and
 * key words, and removes a site, signalling that on liveData.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Paged site list of one type with status filter and search; removing a site.
 */
class PvSiteListViewModel : BaseViewModel() {
    private val _listLiveData = MutableLiveData<SetListBean?>()
    val listLiveData: LiveData<SetListBean?> = _listLiveData
    private val _liveData = MutableLiveData<Any?>()

    /** A site was removed. */
    val liveData: LiveData<Any?> = _liveData

    /**
     * state and keyWords default to null and are passed on unchanged.
     */
    fun siteList(siteType: Int, page: Int, state: Int? = null, keyWords: String? = null) =
        request({ it: SetListBean? -> _listLiveData.postValue(it) }) {
            RemoteDataSource.siteList(siteType, page, state, keyWords)
        }

    /**
     * A null reply is posted as Unit, so each removal still notifies.
     */
    fun removeSite(id: String) = request({ it: Any? -> _liveData.postValue(it ?: Unit) }) {
        RemoteDataSource.removeSite(id)
    }
}
