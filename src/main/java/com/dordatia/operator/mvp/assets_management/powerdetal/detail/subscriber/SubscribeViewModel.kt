/*
 * Loads a site's subscriptions ten per page and deletes one by id. Each call goes through the base
 * request helper and posts into its own LiveData, and deletion posts Unit when the reply is empty.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * A site's event subscriptions: the list and deleting one.
 */
class SubscribeViewModel : BaseViewModel() {
    private val list = MutableLiveData<SubscribeListBean?>()
    private val deleted = MutableLiveData<Any?>()

    fun getreportListLiveData(): LiveData<SubscribeListBean?> = list
    fun deleteLiveData(): LiveData<Any?> = deleted

    fun reportList(siteId: String, page: Int) = request({ it: SubscribeListBean? -> list.postValue(it) }) {
        RemoteDataSource.notification(siteId, page, 10)
    }

    /**
     * Only the one id is sent. Refreshing the list afterwards is left to whoever observes deleted.
     */
    fun removeReport(id: String) = request({ it: Any? -> deleted.postValue(it ?: Unit) }) { RemoteDataSource.deleteSub(id) }
}
