/*
 * Keeps a nullable reference to the attached view and offers helpers for a presenter. One helper
 * reads the user token and another fetches server settings over HTTP, saving the result through
 * SPUtils. attachView must run before getMvpView, and detachView clears the reference again.
 * getMqttServer sends the request on the IO scheduler and handles the reply on the main thread.
 */
package com.dordatia.operator.base

import android.content.Context
import android.text.TextUtils
import com.dordatia.operator.common.Constant
import com.dordatia.operator.common.SPUtils
import com.dordatia.operator.httpservice.OperatorHttpClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

open class BasePresenter<V: MvpView>(var context: Context) : Presenter<V> {

    var mMvpView: V? = null

    override fun attachView(mvpView: V) {
        mMvpView = mvpView
    }

    override fun detachView() {
        mMvpView = null
    }

    fun cancleRequest() {
    }

    fun isViewAttached(): Boolean {
        return mMvpView != null
    }

    /**
     * Precondition: isViewAttached() must be true, because the !! throws a NullPointerException
     * while no view is attached.
     */
    fun getMvpView(): V {
        return mMvpView!!
    }

    fun getUserToken(): String {
        // Gives an empty string when nothing is stored under USER_TOKEN, and the cast expects a
        // String back.
        return SPUtils.get(context, Constant.USER_TOKEN, "") as String
    }

    /**
     * 获取MQTT服务地址等信息
     */
    fun getMqttServer() {
        OperatorHttpClient.getInstance(context)
            .getServerConfig().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                it.host
                // Nothing is saved unless host is non-empty. After that, each optional field is
                // written only when it is non-empty or non-zero, so a blank field keeps the value
                // saved earlier. The enable flag is written every time.
                if (!TextUtils.isEmpty(it.host)) {
                    if (!TextUtils.isEmpty(it.host)) {
                        SPUtils.put(context, Constant.MQTT_SERVER, it.host)
                    }
                    if (!TextUtils.isEmpty(it.sunsURL)) {
                        SPUtils.put(context, Constant.SUNS_URL, it.sunsURL)
                    }
                    if (!TextUtils.isEmpty(it.sunsPwd)) {
                        SPUtils.put(context, Constant.SUNS_PSD, it.sunsPwd)
                    }
                    if (!TextUtils.isEmpty(it.sunsUser)) {
                        SPUtils.put(context, Constant.SUNS_USER, it.sunsUser)
                    }
                    if (it.sunsIntv != 0) {
                        SPUtils.put(context, Constant.SUNS_INTV, it.sunsIntv)
                    }
                    SPUtils.put(context, Constant.SUNS_ENA, it.isSunsEn)
                }
            }, { })
    }
}
