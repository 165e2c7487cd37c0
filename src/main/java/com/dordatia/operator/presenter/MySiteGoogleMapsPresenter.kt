/*
 * Sends the site's id, address and coordinates as a JSON body to the profile update, run on the IO
 * dispatcher from a main-thread scope. The view shows a wait indicator during the call, then
 * either updateAddressInfo on success or a toast of the error. Detaching cancels any pending call
 * and replaces the scope, so the presenter can be attached and used again.
 */
package com.dordatia.operator.presenter

import android.content.Context
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import com.dordatia.operator.view.MySiteGoogleMapsView
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves a site's address and position to the site profile.
 */
class MySiteGoogleMapsPresenter(context: Context) : BasePresenter<MySiteGoogleMapsView>(context) {

    /**
     * This is a var because detachView swaps in a fresh scope after cancelling this one.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun updateAddressInfo(siteId: String?, address: String?, latitude: Double, longitude: Double) {
        val params = JsonObject()
        params.addProperty("id", siteId)
        params.addProperty("address", address)
        params.addProperty("latitude", latitude)
        params.addProperty("longitude", longitude)
        if (isViewAttached()) getMvpView().showWaitInfo(true)
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) { RemoteDataSource.updateSiteProfile(params) }
            }
            // If the view detached while the call ran, nothing is shown, and the wait indicator is
            // not turned off.
            if (!isViewAttached()) return@launch
            getMvpView().showWaitInfo(false)
            result.onSuccess { getMvpView().updateAddressInfo() }
                .onFailure { getMvpView().showToast(it.message ?: it.toString()) }
        }
    }

    override fun detachView() {
        scope.cancel()
        // A cancelled scope would not start new coroutines, so a new one is needed for calls after
        // reattaching.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        super.detachView()
    }
}
