/*
 * Each of the three calls runs a RemoteDataSource request through the base request helper, passing
 * true as its second argument, and posts the outcome to its own LiveData.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Events of one site, confirming one, and the e-mailed event report. Failures go to the
 * error / errorStringRes set.
 */
class EventAlarmlViewModel : BaseViewModel() {
    private val _assetLiveData = MutableLiveData<EventAlarmlBean?>()
    val assetLiveData: LiveData<EventAlarmlBean?> = _assetLiveData
    private val eventDownload = MutableLiveData<Any?>()
    private val evenCheck = MutableLiveData<String?>()

    fun eventDownloadLiveData(): LiveData<Any?> = eventDownload

    /** The id of the event just confirmed. */
    fun evenCheckLiveData(): LiveData<String?> = evenCheck

    fun getSingleAsset(
        id: String,
        page: String,
        key: String?,
        errorType: String?,
        checked: Boolean?,
        begin: String?,
        end: String?,
        errorReasonType: String?
    ) = request({ it: EventAlarmlBean? -> _assetLiveData.postValue(it) }, true) {
        RemoteDataSource.getEventList(id, page, key, errorType, checked, begin, end, errorReasonType)
    }

    /**
     * The reply body is ignored. The posted value is the id that was sent, so observers learn
     * which event the request was for.
     */
    fun evenCheck(id: String) = request({ _: Any? -> evenCheck.postValue(id) }, true) { RemoteDataSource.evenCheck(id) }

    /**
     * errorType and errorReasonType are Ints here, while getSingleAsset takes them as Strings.
     */
    fun eventDownload(
        lang: String,
        siteId: String,
        email: String,
        errorType: Int?,
        errorReasonType: Int?,
        checked: Boolean?,
        begin: String?,
        end: String?,
        locationId: String?,
        modbusId: String?,
        app: Int
    ) = request({ it: Any? -> eventDownload.postValue(it ?: Unit) }, true) {
        // The arguments are reordered for the data source: email moves to the end, and null fills
        // the slot after modbusId.
        RemoteDataSource.eventDownload(
            lang, siteId, errorType, errorReasonType, checked, begin, end, locationId, modbusId, null, app, email
        )
    }
}
