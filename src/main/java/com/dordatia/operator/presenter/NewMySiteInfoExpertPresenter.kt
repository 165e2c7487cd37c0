/*
 * Presenter for the expert site-info screen. It fetches the register setting groups for a protocol
 * and a device, and splits an already fetched list into the groups of one category. The fetch runs
 * on a new thread and reports on the main thread. It shows loading first and hides it in both
 * outcomes.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils

import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.NewMySiteInfoExpertView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NewMySiteInfoExpertPresenter(context: Context) : BasePresenter<NewMySiteInfoExpertView>(context) {
    override fun attachView(mvpView: NewMySiteInfoExpertView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * 获取寄存器设置数据
     */
    fun getAppRegisterSetting(protocolNumber: String, deviceid: String) {
        getMvpView().showLoading()
        MyHttpClient.getInstance(context).getNewAppRegisterSetting(protocolNumber, deviceid, getUserToken())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().getAppRegisterSetting(it)
                    getMvpView().hideLoading()
                }) {
                    getMvpView().showWaitInfo(false)
                    // An error with a null or empty message falls back to the localized network
                    // error text; otherwise the raw message is shown. The error path also clears
                    // the wait indicator before it hides loading.
                    if (TextUtils.isEmpty(it.message)) {
                        getMvpView().showToast(context.getString(R.string.network_error))
                    } else {
                        getMvpView().showToast(it.message)
                    }
                    getMvpView().hideLoading()
                }
    }
    /**
     * 按照分类，也就是进入二级界面的页面对应的数据集合
     */
    fun onCheckSettingList(list: ArrayList<NewRegisterGroupBean>, position: Int) {
        val groupList = ArrayList<NewRegisterGroupBean>()
        // position is compared with each bean's type. With position 2, only beans whose type is 2
        // are kept, in input order, and the position goes back to the view with them.
        for (bean in list) {
            if (bean.type == position) {
                groupList.add(bean)
            }
        }
        getMvpView().onCheckSettingList(groupList, position)
    }

}
