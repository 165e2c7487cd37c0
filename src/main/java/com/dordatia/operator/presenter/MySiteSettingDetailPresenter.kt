/*
 * Drives the site setting detail screen for a gateway: it loads the detail info, sends reboot and
 * baud rate edits, and turns stored baud rate and HTTPS settings into display text. Each network
 * call reads the user token from SPUtils and runs on an IO thread. It shows the wait indicator
 * until the reply arrives on the main thread, then maps an error to its message or to the generic
 * network error text. A reboot goes through showSendDialog, whose OK button calls
 * onSiteSettingReboot, and onSelectBaudRateList builds the fixed choices the view offers for
 * editing.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils
import com.dordatia.g3.bean.EditBaudRateBean
import com.dordatia.g3.bean.EditBaudRateInfoBean
import com.dordatia.g3.bean.MySiteSettingDetailBaudRateBean
import com.dordatia.g3.bean.MySiteSettingDetailHttpsBean
import com.dordatia.g3.bean.SelectBaudRateBean
import com.dordatia.g3.bean.SelectBaudRateListBean
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.dialog.LinkitSettingDialog
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.MySiteSettingDetailView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MySiteSettingDetailPresenter(context: Context) : BasePresenter<MySiteSettingDetailView>(context) {

    override fun attachView(mvpView: MySiteSettingDetailView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun onSiteSettingDetailInfo(id: String) {
        getMvpView().showWaitInfo(true)
        MyHttpClient.getInstance(context).onSiteSettingDetailInfo(id,
                SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().showWaitInfo(false)
                    // The loaded detail object is handed to the view unchanged.
                    getMvpView().onSiteSettingDetailInfo(it)
                }, { t ->
                    getMvpView().showWaitInfo(false)
                    val msg = t.message
                    if (TextUtils.isEmpty(msg)) {
                        getMvpView().showToast(context.getString(R.string.network_error))
                    } else {
                        getMvpView().showToast(msg)
                    }
                })
    }

    fun showSendDialog(id: String) {
        val msgInfo = context.getString(R.string.reboot_device_info)
        // Only the OK callback acts, sending the reboot for the id given here; the cancel callback
        // is left empty, so cancelling sends nothing.
        var dialog = LinkitSettingDialog(context)
        dialog.setCancelAble(false)
        dialog.setContent(msgInfo)
        dialog.setTitleIcon(R.drawable.ic_configuration_reboot)
        dialog.setOnOkClickListener(object : LinkitSettingDialog.OkOnClickListener {
            override fun onCancel() {

            }

            override fun onClick() {
                onSiteSettingReboot(id)
            }
        })
        dialog.setOnCancelListener()
        dialog.showMyDialog()
    }

    fun onSiteSettingReboot(id: String) {
        getMvpView().showWaitInfo(true)
        MyHttpClient.getInstance(context).onSiteSettingReboot(id,
                SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().showWaitInfo(false)
                    // The view is told only that the reboot request succeeded; nothing here waits
                    // for the device itself.
                    getMvpView().onSendRebootCmd()
                }, { t ->
                    getMvpView().showWaitInfo(false)
                    val msg = t.message
                    if (TextUtils.isEmpty(msg)) {
                        getMvpView().showToast(context.getString(R.string.network_error))
                    } else {
                        getMvpView().showToast(msg)
                    }
                })
    }

    fun onEditBaudRate(gatewayLocationId: String,
                       baudRate: String,
                       checkType: String,
                       endLocation: String) {
        getMvpView().showWaitInfo(true)
        // The view's update through onEditBaudRate and the success toast run only after the
        // request succeeds, so a failed request never reaches that update.
        MyHttpClient.getInstance(context).onEditBaudRate(EditBaudRateBean(
                "1",
                gatewayLocationId,
                EditBaudRateInfoBean(baudRate, checkType, endLocation)),
                SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().showWaitInfo(false)
                    getMvpView().onEditBaudRate(baudRate, checkType, endLocation)
                    getMvpView().showToast(context.getString(R.string.successful_setup))
                }, { t ->
                    getMvpView().showWaitInfo(false)
                    val msg = t.message
                    if (TextUtils.isEmpty(msg)) {
                        getMvpView().showToast(context.getString(R.string.network_error))
                    } else {
                        getMvpView().showToast(msg)
                    }
                })
    }

    /**
     * Builds the short form of baud rate, parity letter and endLocation; for example baudRate
     * "9600", checkType "0" and endLocation "1" give "9600N1". An unknown checkType adds no
     * letter, so the same values with checkType "7" give "96001".
     */
    fun onSiteBaudRate(bean: MySiteSettingDetailBaudRateBean) {
        // parity code -> N(one) / O(dd) / E(ven)
        val unit = when (bean.checkType) {
            "0" -> "N"
            "1" -> "O"
            "2" -> "E"
            else -> ""
        }
        getMvpView().onSiteBaudRate(bean.baudRate + unit + bean.endLocation)
    }

    fun onSiteHttps(httpsConfig: MySiteSettingDetailHttpsBean) {
        // The labels are fixed English strings, not localized resources.
        getMvpView().onSiteHttps(if (httpsConfig.enable) "Enabled" else "Disabled")
    }

    /**
     * Builds the three choice lists for the baud rate editor as SelectBaudRateBean values: eight
     * speeds, three parity labels and two stop values.
     */
    fun onSelectBaudRateList() {
        var selectBaudRateListBean = SelectBaudRateListBean()

        var speedList = ArrayList<SelectBaudRateBean>()
        // The standard rates, as the other baud rate lists of the app offer them.
        for (baudRate in arrayOf("1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200")) {
            var selectBaudRateBean = SelectBaudRateBean()
            selectBaudRateBean.value = baudRate
            speedList.add(selectBaudRateBean)
        }
        selectBaudRateListBean.speedList = speedList

        // The parity choices are the words NONE, ODD and EVEN, not the checkType codes "0", "1",
        // "2" that onSiteBaudRate reads. onEditBaudRate sends checkType as it is given, so any
        // mapping from these labels to codes happens outside this method.
        var parityList = ArrayList<SelectBaudRateBean>()
        var noneBean = SelectBaudRateBean()
        noneBean.value = "NONE"
        parityList.add(noneBean)
        var oddBean = SelectBaudRateBean()
        oddBean.value = "ODD"
        parityList.add(oddBean)
        var evenBean = SelectBaudRateBean()
        evenBean.value = "EVEN"
        parityList.add(evenBean)
        selectBaudRateListBean.parityList = parityList

        // The stop choices are the strings "1" and "2", in that order.
        var stopList = ArrayList<SelectBaudRateBean>()
        var stopBean = SelectBaudRateBean()
        stopBean.value = "1"
        stopList.add(stopBean)
        var stopBeanTo = SelectBaudRateBean()
        stopBeanTo.value = "2"
        stopList.add(stopBeanTo)
        selectBaudRateListBean.stopList = stopList

        getMvpView().onSelectBaudRateList(selectBaudRateListBean)
    }
}
