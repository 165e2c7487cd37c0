/*
 * Sends a gateway transfer request from an old serial number to a new one and reports the outcome
 * to the attached view. The request runs on the IO scheduler with the saved user token, and its
 * result is handled on the main thread. There the wait indicator is cleared before a toast is
 * shown.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.view.ChangeGatewayView
import com.dordatia.operator.httpclient.MyHttpClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ChangeGatewayPresenter(context: Context) : BasePresenter<ChangeGatewayView>(context) {

    override fun attachView(mvpView: ChangeGatewayView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * 网关转移
     * */
    fun onChangeGateway(oldSN:String,newSN:String){
        getMvpView().showWaitInfo(true)
        // The token comes from shared preferences with an empty-string default, and the cast
        // expects a String to be stored under that key.
        MyHttpClient
            .getInstance(context)
            .onChangeGateway(oldSN,newSN,
                SPUtils.get(context, Constant.USER_TOKEN,"") as String)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean ->
                getMvpView().showWaitInfo(false)
                // The response body is not inspected, and any successful emission counts as
                // success.
                getMvpView().showToast(context.getString(R.string.common_execut_success))
            }, { t ->
                getMvpView().showWaitInfo(false)
                val str = t.message
                // An error with a null or empty message falls back to the generic network error
                // text; otherwise the error's own message is shown.
                if (TextUtils.isEmpty(str)){
                    getMvpView().showToast(context.getString(R.string.network_error))
                }else{
                    getMvpView().showToast(str)
                }
            })
    }
}
