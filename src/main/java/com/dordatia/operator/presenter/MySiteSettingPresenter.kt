/*
 * Backs the site setting edit screen: it loads the country and time zone table, saves the edited
 * site detail, and prepares the choices for the time zone, site type, grid type and upload
 * interval pickers. The two network calls read the user token from SPUtils and run on an IO
 * thread. They report to the view on the main thread, bracketed by showLoading and hideLoading.
 * onCheckZoneList filters a list the caller passes in, such as the table getSiteCountryZoneList
 * delivered.
 */
package com.dordatia.operator.presenter

import android.content.Context
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.EditSiteDetailBean
import com.dordatia.operator.bean.MySiteSettingCountryZoneBean
import com.dordatia.operator.bean.MySiteSettingTypeBean
import com.dordatia.operator.dialog.MySelectStringListDialog
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.MySiteSettingView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MySiteSettingPresenter(context: Context) : BasePresenter<MySiteSettingView>(context) {

    override fun attachView(mvpView: MySiteSettingView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun getSiteCountryZoneList(id: String) {
        getMvpView().showLoading()
        MyHttpClient.getInstance(context).getSiteCountryZoneList(id,
                SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // On success the table goes to the view before the loading indicator is
                    // hidden. On error the throwable's message is shown as it is, with no fallback
                    // text for an empty message.
                    getMvpView().getSiteCountryZoneList(it)
                    getMvpView().hideLoading()
                }, { t ->
                    getMvpView().hideLoading()
                    getMvpView().showToast(t.message)
                })
    }

    fun onEditSiteDetail(id: String,
                         siteName: String,
                         country: String,
                         timeZone: String,
                         address: String,
                         siteType: String,
                         gridType: String,
                         installedCapacity: String,
                         electricityPrice: String,
                         contactMobile: String,
                         gatewayInterval: String,
                         temperatureUnit: String,
                         remarks: String) {
        getMvpView().showLoading()
        // All thirteen form values go positionally into one EditSiteDetailBean in the order of the
        // parameters, so an added field must be placed to match that bean's constructor.
        MyHttpClient.getInstance(context).onEditSiteDetail(EditSiteDetailBean(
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
                remarks),
                SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().onEditSiteDetail()
                    getMvpView().hideLoading()
                }, { t ->
                    getMvpView().hideLoading()
                    getMvpView().showToast(t.message)
                })
    }

    fun onCheckZoneList(list: ArrayList<MySiteSettingCountryZoneBean>, select: String) {
        var zoneChildList = ArrayList<String>()
        // Every entry whose country equals select adds all its time zones, so repeated country
        // entries are joined into one list, and no match sends an empty list to the view.
        list.forEach {
            if (it.country == select) {
                zoneChildList.addAll(it.timeZone)
            }
        }
        getMvpView().onCheckZoneList(zoneChildList)
    }

    fun onShowSiteTypeDialog() {
        var siteTypeList = ArrayList<MySiteSettingTypeBean>()
        val engInfoList = arrayListOf("Residential", "Commercial", "Other")
        val cnInfoList = arrayListOf("家用屋顶", "商业用屋顶", "其它")
        val codeInfoList = arrayListOf("1", "2", "4")
        // The three lists are read by the same index, so they must stay the same length and order.
        // The loop runs while i is below the list size, giving three entries here with codes 1, 2
        // and 4.
        var i = 0
        if (codeInfoList.size > 0) {
            do {
                var siteTypeBean = MySiteSettingTypeBean()
                siteTypeBean.valueCN = cnInfoList[i]
                siteTypeBean.valueEN = engInfoList[i]
                siteTypeBean.status = codeInfoList[i]
                siteTypeList.add(siteTypeBean)
                i++
            } while ((i + 1) <= codeInfoList.size)
        }
        getMvpView().onShowSiteTypeDialog(siteTypeList)
    }

    fun onShowNetTypeDialog() {
        var netTypeList = ArrayList<MySiteSettingTypeBean>()
        val engInfoList = arrayListOf("Distributed and All to the Grid", "Distributed and Self-Consumption", "Off Grid", "All to the Grid")
        val cnInfoList = arrayListOf("分布式全额上网", "分布式自发自用余电上网", "离网", "地面全额上网")
        val codeInfoList = arrayListOf("1", "2", "3", "4")
        // Same parallel list pattern as the site type picker, giving four grid type entries with
        // codes 1 to 4.
        var i = 0
        if (codeInfoList.size > 0) {
            do {
                var siteTypeBean = MySiteSettingTypeBean()
                siteTypeBean.valueCN = cnInfoList[i]
                siteTypeBean.valueEN = engInfoList[i]
                siteTypeBean.status = codeInfoList[i]
                netTypeList.add(siteTypeBean)
                i++
            } while ((i + 1) <= codeInfoList.size)
        }
        getMvpView().onShowNetTypeDialog(netTypeList)
    }

    fun onSelectUploadTime() {
        var timeList = ArrayList<String>()
        timeList.add("1")
        timeList.add("5")
        timeList.add("10")
        timeList.add("20")
        // The interval choices are the strings 1, 5, 10 and 20 under the fg_gw_interval title, and
        // the picked string is passed back to the view unchanged through onSelectUploadTime.
        MySelectStringListDialog(MySelectStringListDialog.MySelectStringListDialogBuilder(
                context,
                context.getString(R.string.fg_gw_interval),
                timeList,
                object : MySelectStringListDialog.SelectStringListener {
                    override fun selectStringListener(choiceItem: String) {
                        getMvpView().onSelectUploadTime(choiceItem)
                    }
                }))
    }
}
