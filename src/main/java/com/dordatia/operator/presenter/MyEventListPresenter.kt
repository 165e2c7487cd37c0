/*
 * Fetches event data for an events screen through MyHttpClient, using the user token stored in
 * SPUtils. Requests run on an IO thread and deliver results on the main thread. Each request shows
 * the waiting indicator first and hides it on both success and failure. A failure shows its
 * message as a toast, or the network-error string when the message is empty.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils

import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.MyEventListView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MyEventListPresenter(context: Context) : BasePresenter<MyEventListView>(context) {

    override fun attachView(mvpView: MyEventListView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * Requests one page of events for the site, with the page size fixed at 10, and passes the
     * response's dateInfo to the view.
     */
    fun getSiteChartData(
        siteId: String,
        begin: String,
        end: String,
        model: String,
        page: Int,
        errorType: String,
        key: String
    ) {
        getMvpView().showWaitInfo(true)
        // Falls back to an empty token when none is stored; the cast assumes the stored value is a
        // String.
        val token = SPUtils.get(context, Constant.USER_TOKEN, "")
        MyHttpClient.getInstance(context).getEventList(
            siteId,
            begin,
            end,
            model,
            page,
            10,
            errorType,
            key,
            token as String
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it ->
                getMvpView().showWaitInfo(false)
                getMvpView().getSiteChartData(it.dateInfo)
            }) {
                getMvpView().showWaitInfo(false)
                // An exception with a null or empty message falls back to the generic
                // network-error text.
                if (TextUtils.isEmpty(it.message)) {
                    getMvpView().showToast(context.getString(R.string.network_error))
                } else {
                    getMvpView().showToast(it.message)
                }
            }
    }

    /**
     * Loads the event site list and hands the returned beans to the view unchanged.
     */
    fun getEventSiteList() {
        getMvpView().showWaitInfo(true)
        val token = SPUtils.get(context, Constant.USER_TOKEN, "")
        MyHttpClient.getInstance(context).getEventSiteList(token as String)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ siteListBeans ->
                getMvpView().showWaitInfo(false)
                getMvpView().getEventSiteList(siteListBeans)
            }) {
                getMvpView().showWaitInfo(false)
                if (TextUtils.isEmpty(it.message)) {
                    getMvpView().showToast(context.getString(R.string.network_error))
                } else {
                    getMvpView().showToast(it.message)
                }
            }
    }
}
