/*
 * Fetches the toolbox home counters and publishes each answer in liveData.
 */
package com.dordatia.operator.management_toolbox.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Counters of the toolbox home.
 */
class HomeViewModel : BaseViewModel() {
    private val _liveData = MutableLiveData<HomeBean?>()
    val liveData: LiveData<HomeBean?> = _liveData

    /**
     * Each call posts a new value that replaces the last one, so observers see the most recent
     * counters.
     */
    fun getHome() = request({ it: HomeBean? -> _liveData.postValue(it) }) { RemoteDataSource.getHome() }
}
