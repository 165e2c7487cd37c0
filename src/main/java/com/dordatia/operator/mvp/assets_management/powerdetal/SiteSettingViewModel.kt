/*
 * Loads and saves site settings through RemoteRepository and publishes the results as LiveData.
 * Each network method launches a coroutine on Dispatchers.IO and wraps the call in runCatching. A
 * failure goes through getHttpErrorInfo to postError, and a success goes to that method's own
 * LiveData with postValue, because the coroutine runs off the main thread. Each of these methods
 * returns the launched Job. The remaining methods build lists locally without network access.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal

import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.MySiteSettingCountryZoneBean
import com.dordatia.operator.bean.MySiteSettingTypeBean
import com.dordatia.operator.httpclient.error.GetHttpErrorInfo
import com.dordatia.operator.httpclient.error.GetHttpErrorInfoDelegate
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.remote_repository.RemoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SiteSettingViewModel : BaseViewModel(), GetHttpErrorInfo {
    private val httpErrorInfoDelegate = GetHttpErrorInfoDelegate()
    /**
     * postValue hands values to the main thread, so when several results arrive before it runs,
     * only the latest reaches observers.
     */
    val assetLiveData = MutableLiveData<String>()
    val countryZoneLiveData = MutableLiveData<ArrayList<MySiteSettingCountryZoneBean>>()
    val currencyLiveData = MutableLiveData<CurrencyBean>()

    fun onEditSiteDetail(
        id: String?,
        siteName: String?,
        country: String?,
        timeZone: String?,
        address: String?,
        siteType: String?,
        gridType: String?,
        installedCapacity: String?,
        electricityPrice: String?,
        contactMobile: String?,
        gatewayInterval: String?,
        temperatureUnit: String?,
        remarks: String?,
        rateUnit: String?
    ) =
        launch(Dispatchers.IO) {
            // All fourteen values are passed on unchanged, nulls included, and the repository's
            // result string is posted to assetLiveData.
            runCatching {
                RemoteRepository.editSiteDetail(
                    id,
                    siteName,
                    country,
                    timeZone,
                    address,
                    siteType,
                    gridType,
                    installedCapacity,
                    electricityPrice,
                    contactMobile,
                    gatewayInterval,
                    temperatureUnit,
                    remarks,
                    rateUnit
                )
            }.onFailure {
                // On failure assetLiveData is not updated, so its observers see no change and only
                // the error is reported.
                postError.invoke(getHttpErrorInfo(it))
            }.onSuccess {
                assetLiveData.postValue(it)
            }
        }


    fun getSiteCountryZoneList(id: String) = launch(Dispatchers.IO) {
        runCatching {
            RemoteRepository.getSiteCountryZoneList(id)
        }.onFailure {
            postError.invoke(getHttpErrorInfo(it))
        }.onSuccess {
            countryZoneLiveData.postValue(it)
        }
    }

    fun getCurrency() = launch(Dispatchers.IO) {
        runCatching {
            RemoteRepository.getCurrency()
        }.onFailure {
            postError.invoke(getHttpErrorInfo(it))
        }.onSuccess {
            currencyLiveData.postValue(it)
        }
    }

    /**
     * Appends the time zones of every entry whose country equals select exactly, in list order.
     * Several matching entries add all their zones, and no match leaves arr empty.
     */
    fun onCheckZoneList(list: ArrayList<MySiteSettingCountryZoneBean>, select: String) {
        var arr = arrayListOf<String>()
        list.forEach {
            if (it.country == select) {
                arr.addAll(it.timeZone)
            }
        }

    }

    /**
     * Builds a new list on each call, so callers may change it without affecting later calls.
     */
    fun onShowNetTypeDialog(): ArrayList<MySiteSettingTypeBean> {
        var typeList = ArrayList<MySiteSettingTypeBean>()
        // The three lists are matched by index, so entry i gives the English label, the Chinese
        // label and the status code. They must keep the same order and length. The loop runs over
        // statusCodes.size, so a shorter englishLabels or chineseLabels throws IndexOutOfBoundsException.
        var englishLabels = arrayListOf<String>(
            "Distributed and All to the Grid",
            "Distributed and Self-Consumption",
            "Off Grid",
            "All to the Grid"
        )
        var chineseLabels = arrayListOf<String>(
            "分布式全额上网",
            "分布式自发自用余电上网",
            "离网",
            "地面全额上网"
        )
        var statusCodes = arrayListOf<String>(
            "1",
            "2",
            "3",
            "4"
        )
        // For example, i = 1 yields status "2" with the English label "Distributed and
        // Self-Consumption".
        for (i in 0 until statusCodes.size) {
            var data = MySiteSettingTypeBean()
            data.valueCN = chineseLabels[i]
            data.valueEN = englishLabels[i]
            data.status = statusCodes[i]
            typeList.add(data)
        }
        return typeList
    }

    /**
     * Used by every failure branch above; the mapping itself is done by GetHttpErrorInfoDelegate.
     */
    override fun getHttpErrorInfo(throwable: Throwable) =
        httpErrorInfoDelegate.getHttpErrorInfo(throwable)
}
