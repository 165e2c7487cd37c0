/*
 * Loads one page of the installer's sites from the remote data source, filtered by key, using the
 * token from the email check.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * 按页搜索安装商的站点
 */
class FgG2SiteNameViewModel : BaseViewModel() {

    fun getSiteNameList(page: Int, key: String?, token: String): LiveData<SiteInfo?> = flow<SiteInfo?> {
        emit(RemoteDataSource.g2SiteList(page, key, LIMIT, token))
    }.catch {
        postError(it)
        // A failure posts the error and then emits null, which observers must handle.
        emit(null)
    }.flowOn(Dispatchers.IO).asLiveData()

    private companion object {
        // Every request asks for ten sites per page.
        const val LIMIT = 10
    }
}
