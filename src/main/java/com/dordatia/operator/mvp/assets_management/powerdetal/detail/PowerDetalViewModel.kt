package com.dordatia.operator.mvp.assets_management.powerdetal.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * One site of the legacy details, shared with its pages through fragmentData; removing and
 * renaming its gateways. Failures go to the error / errorStringRes set.
 */
class PowerDetalViewModel : BaseViewModel() {
    private val singleSite = MutableLiveData<PowerDetailBean>()
    private val fragment = MutableLiveData<PowerDetailBean?>()
    private val removed = MutableLiveData<Any?>()

    fun getsingleSiteLiveData(): LiveData<PowerDetailBean> = singleSite
    fun getfragmentLiveData(): LiveData<PowerDetailBean?> = fragment

    /** A gateway was removed or renamed. */
    fun getremoveSiteLiveData(): LiveData<Any?> = removed

    /** Hands the loaded site on to the data and picture pages. */
    fun fragmentData(bean: PowerDetailBean?) {
        fragment.value = bean
    }

    fun getSingleSite(id: String) = request({ it: PowerDetailBean? -> singleSite.postValue(it) }, true) {
        RemoteDataSource.getSingleSite(id)
    }

    fun removeSite(id: String) = request({ it: Any? -> removed.postValue(it ?: Unit) }, true) {
        RemoteDataSource.removeDevice(id)
    }

    fun renameSite(body: RenameDeviceRq) = request({ it: Any? -> removed.postValue(it ?: Unit) }, true) {
        RemoteDataSource.renameDevice(body)
    }
}
