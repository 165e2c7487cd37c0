/*
 * Loads the owner levels a site can move to into userScreenLiveData and sends the move itself,
 * reporting its end through the LiveData that getsiteMoveLiveData returns.
 */
package com.dordatia.operator.management_toolbox.asset

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.mvp.assets_management.powercenter.SiteMove
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * The owner levels a site can be moved to, and the move itself.
 */
class MoveSiteViewModel : BaseViewModel() {
    private val _userScreenLiveData = MutableLiveData<List<ScreenPlantBean>?>()
    val userScreenLiveData: LiveData<List<ScreenPlantBean>?> = _userScreenLiveData
    private val siteMoved = MutableLiveData<Any?>()

    fun getsiteMoveLiveData(): LiveData<Any?> = siteMoved

    /**
     * Both ids default to null and are passed on as they are.
     */
    fun getUserScreen(customerAdminId: String? = null, customerId: String? = null) =
        request({ it: List<ScreenPlantBean>? -> _userScreenLiveData.postValue(it) }) {
            RemoteDataSource.getUserScreen(customerAdminId, customerId)
        }

    /**
     * A null reply is posted as Unit, so observers still get a non-null value for each finished
     * move.
     */
    fun siteMove(siteMove: SiteMove) =
        request({ it: Any? -> siteMoved.postValue(it ?: Unit) }) { RemoteDataSource.siteMove(siteMove) }
}
