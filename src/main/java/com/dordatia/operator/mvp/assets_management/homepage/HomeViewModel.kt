/*
 * Backs the legacy asset home page. getGatewayDetailData loads the summary figures,
 * getSiteListData loads one page of sites, and getUserScreen loads the filter levels, each posting
 * to its own LiveData. removeSite and renameSite share the removed LiveData, while siteMove has
 * its own, so a move can be told apart from the other two actions.
 */
package com.dordatia.operator.mvp.assets_management.homepage

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.powercenter.RenameRequest
import com.dordatia.operator.mvp.assets_management.powercenter.SiteMove
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * The legacy asset home: its figures, its site list and the site actions.
 */
class HomeViewModel : BaseViewModel() {
    /**
     * Holds the HomePageBean figures that getGatewayDetailData loads from homepageDate.
     */
    private val _gatewayDetailLiveData = MutableLiveData<HomePageBean?>()
    val gatewayDetailLiveData: LiveData<HomePageBean?> = _gatewayDetailLiveData
    private val _homepageLiveData = MutableLiveData<HomePageListBean?>()
    val homepageLiveData: LiveData<HomePageListBean?> = _homepageLiveData
    private val _userScreenLiveData = MutableLiveData<List<ScreenPlantBean>?>()
    val userScreenLiveData: LiveData<List<ScreenPlantBean>?> = _userScreenLiveData
    private val removed = MutableLiveData<Any?>()
    /**
     * Kept apart from removed so that observers of a site move are not woken by removals or
     * renames.
     */
    private val moved = MutableLiveData<Any?>()

    /** A site was removed or renamed. */
    fun getremoveSiteLiveData(): LiveData<Any?> = removed

    fun getsiteMoveLiveData(): LiveData<Any?> = moved

    fun getGatewayDetailData() = request({ it: HomePageBean? -> _gatewayDetailLiveData.postValue(it) }) {
        RemoteDataSource.homepageDate()
    }

    fun getSiteListData(page: Long) = request({ it: HomePageListBean? -> _homepageLiveData.postValue(it) }) {
        // Only the page is passed, and the five other arguments are always null, so this list is
        // never filtered or searched.
        RemoteDataSource.getSiteListData(page, null, null, null, null, null)
    }

    fun getUserScreen(customerAdminId: String? = null, customerId: String? = null) =
        request({ it: List<ScreenPlantBean>? -> _userScreenLiveData.postValue(it) }) {
            RemoteDataSource.getUserScreen(customerAdminId, customerId)
        }

    /**
     * A null reply is posted as Unit, so the observer still fires after a removal.
     */
    fun removeSite(id: String) = request({ it: Any? -> removed.postValue(it ?: Unit) }) { RemoteDataSource.removeSite(id) }

    fun siteMove(siteMove: SiteMove) = request({ it: Any? -> moved.postValue(it ?: Unit) }) { RemoteDataSource.siteMove(siteMove) }

    /**
     * Posts to removed, the same signal as removeSite.
     */
    fun renameSite(body: RenameRequest) = request({ it: Any? -> removed.postValue(it ?: Unit) }) { RemoteDataSource.renameSite(body) }
}
