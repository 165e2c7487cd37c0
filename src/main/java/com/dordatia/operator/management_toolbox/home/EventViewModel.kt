/*
 * Loads pages of events with optional filters into assetLiveData and confirms single events,
 * reporting each confirmed id through evenCheck.
 */
package com.dordatia.operator.management_toolbox.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.EventAlarmlBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Event list with its filters, event confirmation and the e-mailed event report.
 */
class EventViewModel : BaseViewModel() {
    private val _assetLiveData = MutableLiveData<EventAlarmlBean?>()
    val assetLiveData: LiveData<EventAlarmlBean?> = _assetLiveData
    private val eventDownload = MutableLiveData<Any?>()
    private val evenCheck = MutableLiveData<String?>()

    fun eventDownloadLiveData(): LiveData<Any?> = eventDownload

    /** The id of the event just confirmed. */
    fun evenCheckLiveData(): LiveData<String?> = evenCheck

    /**
     * Every filter is forwarded as given, and each answer replaces the value in assetLiveData, so
     * a caller showing several pages must join them itself.
     */
    fun getAllEvent(
        siteType: Int?,
        page: Int,
        limit: Int,
        key: String? = null,
        siteId: String? = null,
        eventType: Int? = null,
        checked: Boolean? = null,
        begin: String? = null,
        end: String? = null,
        errorReasonType: Int? = null
    ) = request({ it: EventAlarmlBean? -> _assetLiveData.postValue(it) }) {
        RemoteDataSource.getAllEvent(siteType, page, limit, key, siteId, eventType, checked, begin, end, errorReasonType)
    }

    /**
     * The reply is ignored and the id given here is posted instead, so observers learn which event
     * to mark as confirmed.
     */
    fun evenCheck(id: String) = request({ _: Any? -> evenCheck.postValue(id) }) { RemoteDataSource.evenCheck(id) }

}
