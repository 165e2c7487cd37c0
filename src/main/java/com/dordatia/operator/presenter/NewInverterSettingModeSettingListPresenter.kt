/*
 * Presenter for a screen of grouped inverter setting registers. It turns register group beans into
 * display names for the view, and runs register read and write requests through MyHttpClient on
 * the io scheduler, with results posted back on the Android main thread. Each request shows the
 * view's wait indicator before it starts and hides it in both the success and the error callback.
 */
package com.dordatia.operator.presenter

import android.content.Context

import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.g3.common.CommonUtil
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.httpclient.postparam.WriteRegisterPost
import com.dordatia.operator.view.NewInverterSettingModeSettingListView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NewInverterSettingModeSettingListPresenter(context: Context) : BasePresenter<NewInverterSettingModeSettingListView>(context) {
    override fun attachView(mvpView: NewInverterSettingModeSettingListView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    //格式化数据
    fun onSelectSettingModeList(list: ArrayList<NewRegisterGroupBean>) {
        // The output keeps the input's order and size, one name per bean: language "zh" picks
        // groupName, and any other language picks enName.
        var groupNames = ArrayList<String>()
        for (bean in list) {
            var name = ""
            if (CommonUtil.getLanguage() == "zh") {
                name = bean.groupName
            } else {
                name = bean.enName
            }
            groupNames.add(name)
        }
        getMvpView().onSelectSettingModeList(groupNames)
    }

    /**
     * 写寄存器
     * @param position          数据所在位置
     */
    fun writeRegister(position: Int, registerPost: WriteRegisterPost) {
        getMvpView().showWaitInfo(true)
        // The server answers with a boolean. True means the write was accepted; false is reported
        // as a failure without raising an error.
        MyHttpClient.getInstance(context).writeRegister(registerPost, getUserToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().showWaitInfo(false)
                    if (it) {
                        getMvpView().showToast("Write Success")
                        // On success the view gets back the position passed in and the written
                        // value as text, so a value of 50 becomes "50".
                        getMvpView().writeRegister(position, "${registerPost.value}")
                    } else {
                        getMvpView().showToast("Write Fail")
                    }

                }) {
                    // Transport or parsing errors end up here. The view gets only a generic toast
                    // and no row update.
                    getMvpView().showWaitInfo(false)
                    getMvpView().showToast("write fail")
                }
    }

    /**
     * 获取该站点所有分类寄存器数据
     * @param id                站点id
     * @param gatewayLocationId 网关id
     * @param modbusId          设备modbusId
     */
    fun newReadAllRegister(id: String, gatewayLocationId: String, modbusId: String) {
        getMvpView().showWaitInfo(true)
        // modbusId must be a decimal integer string, because toInt throws NumberFormatException on
        // anything else.
        MyHttpClient.getInstance(context).newReadGroupRegister(id, gatewayLocationId, modbusId.toInt()
                , getUserToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The data reaches the view before the wait indicator is hidden.
                    getMvpView().newReadAllRegister(it)
                    getMvpView().showWaitInfo(false)
                }) {
                    // On error the view loses the wait indicator and shows a failure message.
                    getMvpView().showWaitInfo(false)
                    getMvpView().showToast(context.getString(R.string.http_fail_text))
                }
    }
}
