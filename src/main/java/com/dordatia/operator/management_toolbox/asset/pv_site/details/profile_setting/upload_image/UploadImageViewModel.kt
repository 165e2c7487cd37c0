package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.upload_image

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import java.io.File

/**
 * Uploads a site picture with its description; processLiveData follows the upload in percent.
 */
class UploadImageViewModel : BaseViewModel() {
    private val _processLiveData = MutableLiveData<Int?>()
    val processLiveData: LiveData<Int?> = _processLiveData

    /** true when the server took the picture; false or null when it did not. */
    fun uploadSiteImage(siteId: String, description: String, file: File): LiveData<Boolean?> =
        MutableLiveData<Boolean?>().also { live ->
            _processLiveData.postValue(0)
            request({ it: Boolean? -> live.postValue(it) }) {
                runCatching {
                    RemoteDataSource.uploadSiteImage(siteId, description, file) { _processLiveData.postValue(it) }
                }.getOrElse { e ->
                    live.postValue(false)
                    throw e
                }
            }
        }
}
