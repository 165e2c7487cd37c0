/*
 * Drives the inverter settings screen by loading register groups, filtering them by type, writing
 * single registers and reading all registers over HTTP through MyHttpClient. Each network method
 * shows the view's loading state, sends the request with the saved user token, switches to the
 * Android main thread and then either passes the result to a matching view method or shows a
 * toast. Every method reports through getMvpView(), so calls assume a view already attached
 * through attachView.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils
import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.httpclient.postparam.WriteRegisterPost
import com.dordatia.operator.view.MyInverterSettingView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MyInverterSettingPresenter(context: Context) : BasePresenter<MyInverterSettingView>(context) {

    override fun attachView(mvpView: MyInverterSettingView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * 获取app寄存器信息
     */
    fun getAppRegisterSetting(protocolNumber: String,deviceid:String) {
        getMvpView().showLoading()
        // Schedulers.newThread() starts a fresh thread for each subscription, and observeOn moves
        // both callbacks to the main thread so they can touch the UI.
        MyHttpClient.getInstance(context).getNewAppRegisterSetting(protocolNumber,deviceid,getUserToken())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { list ->
                    getMvpView().hideLoading()
                    getMvpView().getAppRegisterSetting(list)
                }, { error ->
                    getMvpView().hideLoading()
                    // TextUtils.isEmpty is true for both null and "", so an exception without a
                    // message falls back to the generic network error string.
                    if (TextUtils.isEmpty(error.message)) {
                        getMvpView().showToast(context.getString(R.string.network_error))
                    } else {
                        getMvpView().showToast(error.message)
                    }
                    getMvpView().hideLoading()
                })
    }

    /**
     * 筛选出指定类型的寄存器组
     */
    fun onCheckSettingList(list: ArrayList<NewRegisterGroupBean>, position: Int) {
        // Keeps only groups whose type equals position; for example, types [0, 1, 0] with position
        // 0 keep the first and third groups.
        val singleList = ArrayList<NewRegisterGroupBean>()
        for (item in list) {
            if (item.type == position) {
                singleList.add(item)
            }
        }
        // An empty or unmatched input still reaches the view, as an empty list.
        getMvpView().onCheckSettingList(singleList)
    }

    /**
     * Only clears the loading state and shows no message.
     */
    fun onCheckSettingListError() {
        getMvpView().hideLoading()
    }

    /**
     * position is not sent to the server; it is handed back to the view unchanged so the view can
     * match the reply to the row it belongs to.
     */
    fun writeRegister(position: Int, registerPost: WriteRegisterPost) {
        getMvpView().showLoading()
        MyHttpClient.getInstance(context)
                .writeRegister(registerPost, getUserToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    getMvpView().hideLoading()
                    // data is the server's success flag; on false the view only gets the failure
                    // toast and no writeRegister callback.
                    if (data) {
                        getMvpView().showToast(context.getString(R.string.common_write_success))
                        // The value reported back is the text form of the value that was posted,
                        // not a value read back from the device.
                        getMvpView().writeRegister(position, registerPost.value.toString())
                    } else {
                        getMvpView().showToast(context.getString(R.string.http_fail_text))
                    }
                }, { error ->
                    getMvpView().hideLoading()
                    // The error's content is ignored here, so every failure shows the same
                    // message.
                    getMvpView().showToast(context.getString(R.string.http_fail_text))
                })
    }

    /**
     * 直接读取所有寄存器
     */
    fun newReadAllRegister(id: String, gatewayLocationId: String, modbusId: String) {
        getMvpView().showLoading()
        // modbusId must parse as a decimal integer, because Integer.valueOf throws
        // NumberFormatException on the calling thread before any request is built.
        MyHttpClient.getInstance(context)
                .newReadGroupRegister(id, gatewayLocationId, Integer.valueOf(modbusId), getUserToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    getMvpView().newReadAllRegister(data)
                    // The view receives the data before the loading state is cleared.
                    getMvpView().hideLoading()
                }, { error ->
                    getMvpView().hideLoading()
                    getMvpView().showToast(context.getString(R.string.http_fail_text))
                })
    }
}
