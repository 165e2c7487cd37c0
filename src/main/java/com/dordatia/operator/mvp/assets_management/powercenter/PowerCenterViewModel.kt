/*
 * Each public call hands a RemoteDataSource fetch to the base request helper and posts its result
 * into one private MutableLiveData, which the screen observes through a read-only getter. Results
 * are not combined or cached, and each LiveData keeps only the latest posted value. The write
 * calls post Unit when the reply has no body, so observers still fire.
 */
package com.dordatia.operator.mvp.assets_management.powercenter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.homepage.HomePageListBean
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Power center: figures by site type, the filtered site list and the site actions.
 */
class PowerCenterViewModel : BaseViewModel() {
    /**
     * Results arrive through postValue, so they may come from a background thread. If two posts
     * land before the main thread runs, observers see only the later one.
     */
    private val gatewayDetail = MutableLiveData<PowerCenterBean?>()
    private val homepage = MutableLiveData<HomePageListBean?>()
    private val siteScreen = MutableLiveData<List<ScreenPlantBean>?>()
    private val userScreen = MutableLiveData<List<ScreenPlantBean>?>()
    private val removed = MutableLiveData<Any?>()
    private val moved = MutableLiveData<Any?>()

    fun getGatewayDetailLiveData(): LiveData<PowerCenterBean?> = gatewayDetail
    fun getHomepageLiveData(): LiveData<HomePageListBean?> = homepage
    fun getSiteScreenLiveData(): LiveData<List<ScreenPlantBean>?> = siteScreen
    fun getUserScreenLiveData(): LiveData<List<ScreenPlantBean>?> = userScreen

    /** A site was removed or renamed. */
    fun getremoveSiteLiveData(): LiveData<Any?> = removed
    fun getsiteMoveLiveData(): LiveData<Any?> = moved

    fun getGatewayDetailData(type: Int) = request({ it: PowerCenterBean? -> gatewayDetail.postValue(it) }) {
        RemoteDataSource.getSiteStaticData(type)
    }

    /**
     * Only pageNumber is required. Every filter left null is passed on as null.
     */
    fun getSiteListData(
        pageNumber: Long,
        key: String? = null,
        thirdParty: Int? = null,
        customerAdminId: String? = null,
        customerId: String? = null,
        endUserId: String? = null
    ) = request({ it: HomePageListBean? -> homepage.postValue(it) }) {
        RemoteDataSource.getSiteListData(pageNumber, key, thirdParty, customerAdminId, customerId, endUserId)
    }

    fun getSiteScreen(customerAdminId: String? = null, customerId: String? = null) =
        request({ it: List<ScreenPlantBean>? -> siteScreen.postValue(it) }) {
            RemoteDataSource.getSiteScreen(customerAdminId, customerId)
        }

    fun getUserScreen(customerAdminId: String? = null, customerId: String? = null) =
        request({ it: List<ScreenPlantBean>? -> userScreen.postValue(it) }) {
            RemoteDataSource.getUserScreen(customerAdminId, customerId)
        }

    /**
     * it ?: Unit turns an empty reply into a non-null value, so observers of removed still learn
     * of the success.
     */
    fun removeSite(id: String) = request({ it: Any? -> removed.postValue(it ?: Unit) }) { RemoteDataSource.removeSite(id) }

    fun siteMove(siteMove: SiteMove) = request({ it: Any? -> moved.postValue(it ?: Unit) }) { RemoteDataSource.siteMove(siteMove) }

    /**
     * This call shares removed with removeSite, so an observer of that LiveData cannot tell a
     * rename from a removal.
     */
    fun renameSite(body: RenameRequest) = request({ it: Any? -> removed.postValue(it ?: Unit) }) { RemoteDataSource.renameSite(body) }
}
