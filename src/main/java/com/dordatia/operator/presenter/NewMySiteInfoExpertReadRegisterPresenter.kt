/*
 * Presenter for the expert register read screen. It sends one read request built from the read
 * code, count, start address and a single device, using the token stored in SPUtils, which
 * defaults to an empty string. The result is shown as text through the view's onExpertRead. The
 * work runs on the io scheduler, and results come back on the main thread.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils

import com.dordatia.g3.bean.NewMySiteInfoExpertReadRagisterReadBean
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.NewMySiteInfoExpertReadRegisterView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NewMySiteInfoExpertReadRegisterPresenter(context: Context) : BasePresenter<NewMySiteInfoExpertReadRegisterView>(context) {
    override fun attachView(mvpView: NewMySiteInfoExpertReadRegisterView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * 高级读
     */
    fun onExpertRead(readCode: String, count: String, startAddress: String, devices: String) {
        getMvpView().showWaitInfo(true)
        MyHttpClient.getInstance(context).onExpertRead(NewMySiteInfoExpertReadRagisterReadBean(readCode, count, startAddress, arrayListOf(devices))
                , SPUtils[context, Constant.USER_TOKEN, ""] as String
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().showWaitInfo(false)
                    // The response's values are shown through toString and are not parsed.
                    getMvpView().onExpertRead(it.values.toString())
                }) {
                    getMvpView().showWaitInfo(false)
                    // On error the message goes both to a toast and to the result area through
                    // onExpertRead. A null or empty message is replaced by the network error
                    // string in both places.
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
