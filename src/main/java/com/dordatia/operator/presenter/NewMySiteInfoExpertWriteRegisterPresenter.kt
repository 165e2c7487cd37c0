/*
 * Presenter for the expert register write screen. It sends one write request with the write code,
 * count, start address, value and a single device, authenticated with the token from SPUtils, on
 * the io scheduler. It hands the outcome to the view on the main thread. Both the response and any
 * error are reported through the view's onExpertRead method.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils

import com.dordatia.g3.bean.NewMySiteInfoExpertWriteRagisterReadBean
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.NewMySiteInfoExpertWriteRegisterView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NewMySiteInfoExpertWriteRegisterPresenter(context: Context) : BasePresenter<NewMySiteInfoExpertWriteRegisterView>(context) {
    override fun attachView(mvpView: NewMySiteInfoExpertWriteRegisterView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * 高级写
     */
    fun onExpertWrite(writeCode: String, count: String, startAddress: String, value: String, devices: String) {
        getMvpView().showWaitInfo(true)
        MyHttpClient.getInstance(context).onExpertWrite(NewMySiteInfoExpertWriteRagisterReadBean(writeCode, count, startAddress, value, arrayListOf(devices))
                , SPUtils[context, Constant.USER_TOKEN, ""] as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().showWaitInfo(false)
                    // The response values are turned into text with toString and shown as the
                    // write result.
                    getMvpView().onExpertRead(it.values.toString())
                }) {
                    getMvpView().showWaitInfo(false)
                    // Errors reach the view twice, as a toast and as result text. A null or empty
                    // message is replaced by the network error string.
                    if (TextUtils.isEmpty(it.message)){
                        getMvpView().showToast(context.getString(R.string.network_error))
                        getMvpView().onExpertRead(context.getString(R.string.network_error))
                    }else{
                        getMvpView().showToast(it.message)
                        getMvpView().onExpertRead(it.message.toString())
                    }
                }
    }
}
