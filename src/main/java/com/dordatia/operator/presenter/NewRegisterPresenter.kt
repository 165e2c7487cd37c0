/*
 * Registers a new account by sending a NewRegisterBean (serial number, email and the password
 * passed through MD5Util.MD5) through MyHttpClient and reporting the outcome to the attached
 * NewRegisterView. A view must be attached before onRegister runs, because the loading indicator
 * and both result callbacks go through getMvpView.
 */
package com.dordatia.operator.presenter

import android.content.Context

import com.dordatia.g3.common.MD5Util
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.NewRegisterBean
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.httpclient.reslutbean.LoginError
import com.dordatia.operator.view.NewRegisterView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class NewRegisterPresenter(context: Context) : BasePresenter<NewRegisterView>(context) {
    override fun attachView(mvpView: NewRegisterView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun onRegister(sn: String, email: String, pwd: String) {
        getMvpView().showLoading()
        // The request runs on a new thread and its result arrives on the main thread; delay holds
        // back a successful emission by 500 ms, while errors pass through without that wait by
        // default.
        MyHttpClient.getInstance(context).onRegister(NewRegisterBean(sn, email, MD5Util.MD5(pwd)))
            .delay(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                it.message
                getMvpView().onRegister(true, "")
            }, { t ->
                getMvpView().hideLoading()
                // Failures always report false with the throwable's message, which may be null.
                getMvpView().onRegister(false, t.message)
                if (t is LoginError){

                }

            })
    }


}
