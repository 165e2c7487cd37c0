/*
 * Each call wraps a RemoteDataSource request in the base request helper and posts the result to
 * its own LiveData. The write calls post Unit for an empty reply, so observers still fire.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.powercenter.DeviceBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * A site's reports: the list, deleting, re-sending, and creating one from chosen devices.
 */
class ReportViewModel : BaseViewModel() {
    private val reportList = MutableLiveData<ReportListBean?>()
    private val deleted = MutableLiveData<Any?>()
    private val updated = MutableLiveData<Any?>()
    private val devices = MutableLiveData<List<DeviceBean?>?>()
    private val created = MutableLiveData<Any?>()

    fun getreportListLiveData(): LiveData<ReportListBean?> = reportList
    fun deleteLiveData(): LiveData<Any?> = deleted
    fun upDataLiveData(): LiveData<Any?> = updated
    fun deviceListLiveData(): LiveData<List<DeviceBean?>?> = devices
    fun createLiveData(): LiveData<Any?> = created

    fun reportList(siteId: String, page: Int) = request({ it: ReportListBean? -> reportList.postValue(it) }) {
        // The page size is fixed at 10. Pair it with pageInfo.totalPage to know when to stop
        // asking for more.
        RemoteDataSource.reportList(siteId, page, 10)
    }

    fun removeReport(id: String) = request({ it: Any? -> deleted.postValue(it ?: Unit) }) {
        // A single id is wrapped in a one-element list because the delete request takes a list.
        RemoteDataSource.removeReport(DeleteReport(listOf(id)))
    }

    /** Sends the report again (type 1). */
    fun upDataReport(id: String) = request({ it: Any? -> updated.postValue(it ?: Unit) }) {
        RemoteDataSource.upDataReport(id, 1)
    }

    /** The site's gateways (asset type 1). */
    fun deviceList(siteId: String) = request({ it: List<DeviceBean?>? -> devices.postValue(it) }) {
        RemoteDataSource.deviceList(siteId, 1)
    }

    /**
     * The ArrayList is passed on as CreatReport's read-only List, and no copy is made here.
     */
    fun creatReport(deviceIds: ArrayList<String>, name: String, siteId: String, email: String) =
        request({ it: Any? -> created.postValue(it ?: Unit) }) {
            RemoteDataSource.creatReport(CreatReport(deviceIds, name, siteId, email))
        }
}
