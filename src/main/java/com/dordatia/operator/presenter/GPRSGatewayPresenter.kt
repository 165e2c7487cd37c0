/*
 * Loads gateway data for its screen: the data a gateway has scanned, looked up by serial number,
 * and one day's chart data for a site in a chosen mode. Both requests run on the IO scheduler with
 * the saved user token and report on the main thread. They clear the wait indicator and, on
 * failure, show the error message or a network-error fallback. Chart results arrive as a JSON
 * object keyed by time. getModeChart wraps them into a single-series NewSiteChartBean, and
 * onChangeChartData turns each series into a QSChartsLineBean of numeric points before giving the
 * serialized MyChartBean to the view as a JSONObject.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils
import com.dordatia.g3.bean.site.NewSiteChartBean
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.MyChartBean
import com.dordatia.operator.bean.QSChartsLineBean
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.httpclient.postparam.ModeChartPost
import com.dordatia.operator.view.GPRSGatewayView
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class GPRSGatewayPresenter(context:Context) : BasePresenter<GPRSGatewayView>(context) {

    override fun attachView(mvpView: GPRSGatewayView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * 网关扫描到的数据
     * */
    fun getScanInfo(sn:String){
        getMvpView().showWaitInfo(true)
        MyHttpClient.getInstance(context)
            .getScanInfo(sn,
                SPUtils.get(context, Constant.USER_TOKEN, "") as String)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean ->
                getMvpView().showWaitInfo(false)
                getMvpView().getScanInfo(bean)
            }, { t ->
                getMvpView().showWaitInfo(false)
                val str = t.message
                if (TextUtils.isEmpty(str)) {
                    getMvpView().showToast(context.getString(R.string.network_error))
                } else {
                    getMvpView().showToast(str)
                }
            })
    }

    /**
     * 获取模式下图表数据
     * */
    fun getModeChart(sid:String,chartMode:Int,type:String){
        val modeChartPost = ModeChartPost()
        // Begin and end are both today's date as yyyy-MM-dd in the device's default time zone, so
        // the request covers a single day.
        modeChartPost.begin = SimpleDateFormat("yyyy-MM-dd").format(Date())
        modeChartPost.end = SimpleDateFormat("yyyy-MM-dd").format(Date())
        modeChartPost.mode = chartMode
        modeChartPost.sid = sid
        getMvpView().showWaitInfo(true)
        MyHttpClient
            .getInstance(context)
            .getNewModeChart(modeChartPost,SPUtils.
            get(context,Constant.USER_TOKEN,"") as String)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean ->
                getMvpView().showWaitInfo(false)
                // The response is rebuilt into one DataBean series so that onChangeChartData can
                // handle it like any multi-series chart bean.
                val newSiteChartBean = NewSiteChartBean()
                val dataBean = NewSiteChartBean.DataBean()
                newSiteChartBean.list.add(dataBean)
                val data = dataBean.data
                // A JSON null body leaves the series empty; otherwise each member becomes one
                // point, e.g. "3600": 3 gives time "3600" and value "3.0".
                if (!bean.isJsonNull) {
                    for ((key, value) in bean.entrySet()) {
                        val popintBean = NewSiteChartBean.PointBean()
                        popintBean.time = key
                        popintBean.value = value.asDouble.toString()
                        data.add(popintBean)
                    }
                }
                dataBean.symbolName = ""
                dataBean.name = ""
                dataBean.lineType = "line"
                // The series is named after the requested mode number, e.g. mode 2 gives the name
                // "2".
                newSiteChartBean.tMode = "" + modeChartPost.mode
                // The type argument becomes the line type of every series built from this bean.
                onChangeChartData(newSiteChartBean, type)
            }, { t ->
                getMvpView().showWaitInfo(false)
                val str = t.message
                if (TextUtils.isEmpty(str)) {
                    getMvpView().showToast(context.getString(R.string.network_error))
                } else {
                    getMvpView().showToast(str)
                }
            })
    }

    /**
     * 将数据转化jsonObject
     * */
    fun onChangeChartData(chartBean:NewSiteChartBean,lineType:String){
        val chartsLineBeans = ArrayList<QSChartsLineBean>()
        for (dataBean in chartBean.list){
            val qsChartsLineBean = QSChartsLineBean()
            qsChartsLineBean.lineType = lineType
            // Every series gets a kWh Y axis and a time X axis, whatever the mode.
            qsChartsLineBean.line_YType = "kWh"
            qsChartsLineBean.xType = "time"
            val lineData = ArrayList<Any>()
            val values = ArrayList<String>()
            for (pointBean in dataBean.data){
                // Each point becomes a [time, value] pair of doubles, so point times must parse as
                // numbers; the point above becomes [3600.0, 3.0].
                lineData.add(arrayOf(pointBean.time.toDouble(),pointBean.value.toDouble()))

            }
            qsChartsLineBean.lineData = lineData
            qsChartsLineBean.categoryXArray = values
            qsChartsLineBean.name = chartBean.tMode
            chartsLineBeans.add(qsChartsLineBean)
        }
        val lineBean = MyChartBean(chartsLineBeans)
        // Gson serializes the bean, and that JSON text is parsed again into an org.json JSONObject
        // for the view.
        getMvpView().onChangeChartData(JSONObject(Gson().toJson(lineBean)))

    }
}
