/*
 * Trims the SN and asks the cloud to add the site, posting true to successLiveData unless the
 * reply is false, in which case common_execut_fail goes through postErrorStringRes2.
 */
package com.dordatia.operator.mvp.site.add_site

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Adds a site to the account by its gateway SN.
 */
class AddSiteModel : BaseViewModel() {
    private val _successLiveData = MutableLiveData<Boolean>()
    val successLiveData: LiveData<Boolean> = _successLiveData

    fun addSite(sn: String) {
        val trimmed = sn.trim()
        // A blank or whitespace-only SN sends no request and posts nothing.
        if (trimmed.isEmpty()) return
        // A null reply is not false, so it counts as success.
        request({ ok: Boolean? ->
            if (ok == false) postErrorStringRes2(R.string.common_execut_fail)
            else _successLiveData.postValue(true)
        }) { RemoteDataSource.addSite(trimmed) }
    }
}
