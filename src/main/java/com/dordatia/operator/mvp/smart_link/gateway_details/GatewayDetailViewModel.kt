/*
 * Each read of gatewayDetailData starts a new request for the details of all the user's gateways,
 * since the request carries no agent id, and posts the returned list to gatewayDetailLiveData.
 */
package com.dordatia.operator.mvp.smart_link.gateway_details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Loads the gateway details; reading gatewayDetailData starts the load.
 */
class GatewayDetailViewModel : BaseViewModel() {
    private val _gatewayDetailLiveData = MutableLiveData<List<GatewayDetailBean>>()
    val gatewayDetailLiveData: LiveData<List<GatewayDetailBean>> = _gatewayDetailLiveData

    val gatewayDetailData: Unit
        get() {
            // Reading the property twice starts two requests, and each one posts its own list.
            request({ list: List<GatewayDetailBean> -> _gatewayDetailLiveData.postValue(list) }) {
                RemoteDataSource.getGatewayDetailData(GatewayDetailRequest())
            }
        }
}
