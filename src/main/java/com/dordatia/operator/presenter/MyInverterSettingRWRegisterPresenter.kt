/*
 * Loads register groups for a protocol and device over HTTP and filters them by type for the
 * register read/write screen. Both methods report through getMvpView(), so they assume a view
 * attached through attachView. The load runs on a new thread and delivers its result or error
 * toast on the main thread.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils
import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.MyInverterSettingRWRegisterView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MyInverterSettingRWRegisterPresenter(context: Context) : BasePresenter<MyInverterSettingRWRegisterView>(context) {

    override fun attachView(mvpView: MyInverterSettingRWRegisterView) {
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
        // Uses the saved user token, and observeOn delivers the result and the error on the main
        // thread.
        MyHttpClient.getInstance(context).getNewAppRegisterSetting(protocolNumber,deviceid,getUserToken())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { list ->
                    getMvpView().getAppRegisterSetting(list)
                    getMvpView().hideLoading()
                }, { error ->
                    getMvpView().hideLoading()
                    // A null or empty exception message is replaced by the generic network error
                    // text.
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
        // Keeps groups whose type equals position, so an empty result is still passed to the view
        // as an empty list.
        val singleList = ArrayList<NewRegisterGroupBean>()
        for (item in list) {
            if (item.type == position) {
                singleList.add(item)
            }
        }
        getMvpView().onCheckSettingList(singleList)
    }
}
