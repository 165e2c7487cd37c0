/*
 * Serves a screen that edits a gateway's HTTPS upload settings. onShowSelectTime builds the
 * choices for the interval picker. onEditHttps wraps the entered values in a request bean and
 * sends it with the stored user token on an IO thread. The outcome is reported to the attached
 * view on the main thread.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils
import com.dordatia.g3.bean.EditBaudHttpsBean
import com.dordatia.g3.bean.EditBaudHttpsInfoBean
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.MySiteSettingDetailHttpsView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MySiteSettingDetailHttpsPresenter(context: Context) : BasePresenter<MySiteSettingDetailHttpsView>(context) {

    override fun attachView(mvpView: MySiteSettingDetailHttpsView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun onShowSelectTime() {
        var i = 0
        var list = ArrayList<String>()
        // i is raised before it is used, so the labels run from 1 to 10 minutes, ten entries in
        // all, each a number followed by the localized minute unit.
        do {
            i++
            list.add(i.toString() + context.getString(R.string.common_unit_minute))
        } while (i < 10)

        getMvpView().onShowSelectTime(list)
    }

    fun onEditHttps(gatewayLocationId: String, interval: String,
                    password: String, url: String, user: String, enable: Boolean) {
        // The wait indicator turned on here is turned off in both the success and the error
        // callback, and the token falls back to an empty string when none is stored.
        getMvpView().showWaitInfo(true)
        MyHttpClient.getInstance(context).onEditHttps(EditBaudHttpsBean(
                gatewayLocationId,
                EditBaudHttpsInfoBean(interval, password, url,
                        user, enable)),
                SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().showWaitInfo(false)
                    getMvpView().showToast(context.getString(R.string.action_done))
                }, { t ->
                    getMvpView().showWaitInfo(false)
                    val msg = t.message
                    // An error without a message shows the generic network error text instead of
                    // an empty toast.
                    if (TextUtils.isEmpty(msg)) {
                        getMvpView().showToast(context.getString(R.string.network_error))
                    } else {
                        getMvpView().showToast(msg)
                    }
                })
    }
}
