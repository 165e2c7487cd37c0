/*
 * Fetches site chart data, turns it into line-chart series, and hands the chart to the view as a
 * JSONObject. getModeChart and getSiteChartData each parse JSON objects that map time keys to
 * numeric values into NewSiteChartBean series, one series per chart or per chartArray entry. Both
 * then call onChangeChartData, which converts every series into a QSChartsLineBean, wraps the list
 * in MyChartBean and serialises it with Gson. onAllInverters is a separate fetch whose result goes
 * to the view unchanged. Every request reads the user token from SPUtils, with "" as its default.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils
import com.dordatia.g3.bean.AllChartBean
import com.dordatia.g3.bean.MySiteInfoAllDataParamsValueBean
import com.dordatia.g3.bean.MySiteInfoChartDeviceBean
import com.dordatia.g3.bean.SiteChartDataBean
import com.dordatia.g3.bean.site.NewSiteChartBean
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.MyChartBean
import com.dordatia.operator.bean.QSChartsLineBean
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.httpclient.postparam.ModeChartPost
import com.dordatia.operator.view.MySiteInfoChartView
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
class MySiteInfoChartPresenter(context: Context): BasePresenter<MySiteInfoChartView>(context){

    override fun attachView(mvpView: MySiteInfoChartView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * type becomes the line type, and description becomes the y-axis label through
     * dataBean.description and then line_YType. isTime and isChange are passed straight to
     * onChangeChartData.
     */
    fun getModeChart(sid: String, begin: String, end: String, chartMode: Int, type: String,isTime: Boolean,isChange: Boolean,description: String){
        getMvpView().showLoading()
        val post = ModeChartPost()
        post.begin =begin
        // When end is empty, post.end is not assigned and keeps the default ModeChartPost gives
        // it.
        if (!TextUtils.isEmpty(end)){
            post.end = end
        }
        post.mode = chartMode
        post.sid = sid
        MyHttpClient.getInstance(context).getNewModeChart(post, SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    val bean = NewSiteChartBean()
                    val dataBean = NewSiteChartBean.DataBean()
                    bean.list.add(dataBean)
                    val pointList = dataBean.data
                    if (!data.isJsonNull){
                        // Keys become point times and values are read as doubles and stored as
                        // text; for example, {"10": 5} gives time "10" and value "5.0". If a value
                        // cannot be read as a double, the exception thrown inside this callback
                        // reaches the error callback through RxJava.
                        for ((key, value) in data.entrySet()) {
                            val point = NewSiteChartBean.PointBean()
                            point.time = key
                            point.value = value.asDouble.toString()
                            pointList.add(point)
                        }
                    }
                    dataBean.symbolName = ""
                    dataBean.name = ""
                    // onChangeChartData takes its line type from the type argument rather than
                    // from this field.
                    dataBean.lineType = "line"
                    dataBean.description = description
                    // Stores the requested mode as text on the bean.
                    bean.settMode(post.mode.toString() + "")
                    // The chart is built and delivered to the view before the loading state is
                    // cleared.
                    onChangeChartData(bean, type,isTime,isChange)
                    getMvpView().hideLoading()
                }, { error ->
                    val message = error.message
                    if (TextUtils.isEmpty(message)){
                        getMvpView().showToast(context.getString(R.string.network_error))
                    }else{
                        getMvpView().showToast(message)
                    }
                    getMvpView().hideLoading()
                })
    }

    fun onAllInverters(model: String,siteId: String,id: String){
        getMvpView().showLoading()
        // model, siteId and id are wrapped in an AllChartBean request body, and the response goes
        // to the view as received.
        MyHttpClient.getInstance(context).getAllNewSiteInfo(AllChartBean(model,siteId,id), SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    getMvpView().hideLoading()
                    getMvpView().onAllInverters(data)
                }, { error ->
                   getMvpView().hideLoading()
                    if (TextUtils.isEmpty(error.message)) {
                        getMvpView().showToast(context.getString(R.string.network_error))
                    } else {
                        getMvpView().showToast(error.message)
                    }
                })
    }

    fun getSiteChartData(begin: String, end: String, sid: String, mode: String,
                         device: ArrayList<MySiteInfoChartDeviceBean>, keys: ArrayList<MySiteInfoAllDataParamsValueBean>,chartType: String,isTime: Boolean,isChange: Boolean){
        getMvpView().showLoading()
        // The request carries the begin and end range, site id, mode, device list, key list and a
        // fixed last argument.
        MyHttpClient.getInstance(context).
                getSiteChartData(SiteChartDataBean(begin, end, sid, mode, device, keys,"8"), SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    val bean = NewSiteChartBean()
                    // Each chartArray entry becomes one series, in array order; an empty array
                    // leads to an empty chart list being sent to the view.
                    val listSize = data.chartArray.size
                    if (listSize > 0){
                        for (i in 0 until listSize) {
                            val dataBean = NewSiteChartBean.DataBean()
                            bean.list.add(dataBean)
                            val pointList = dataBean.data
                            val pointObject = data.chartArray[i].data
                            if (!pointObject.isJsonNull) {
                                for ((key, value) in pointObject.entrySet()) {
                                    val point = NewSiteChartBean.PointBean()
                                    point.time = key
                                    point.value = value.asDouble.toString()
                                    pointList.add(point)
                                }
                            }
                            dataBean.symbolName = ""
                            // Each series takes its legend name from showName and its y-axis label
                            // from unit.
                            dataBean.name = data.chartArray[i].showName
                            dataBean.lineType = chartType
                            // All series share chartType as their line type.
                            dataBean.description = data.chartArray[i].unit
                        }
                    }
                    onChangeChartData(bean, chartType,isTime,isChange)
                    getMvpView().hideLoading()
                }, { error ->
                    getMvpView().hideLoading()
                    if (TextUtils.isEmpty(error.message)) {
                        getMvpView().showToast(context.getString(R.string.network_error))
                    } else {
                        getMvpView().showToast(error.message)
                    }
                })
    }

    fun onChangeChartData(chartBean: NewSiteChartBean,lineType: String,isTime: Boolean,isChange: Boolean){
        val charDataList = ArrayList<QSChartsLineBean>()
        val mList = chartBean.list

        for (listBean in mList) {
            val barBean = QSChartsLineBean()
            barBean.lineType = lineType
            barBean.line_YType = listBean.description
            barBean.setxType(if (isTime) "time" else "category")
            val chartData = ArrayList<Any>()
            val xArray = ArrayList<String>()
            for (pointBean in listBean.data) {
                if (isChange){
                    chartData.add(arrayOf(pointBean.time.toDouble(), pointBean.value.toDouble()))
                }else{
                    chartData.add(arrayOf(pointBean.time, pointBean.value))
                }
                // Category labels are collected only for a category axis; with a time axis, xArray
                // stays empty but is still assigned.
                if (!isTime) {
                    xArray.add(pointBean.time)
                }
            }
            barBean.lineData = chartData
            barBean.categoryXArray = xArray
            barBean.name = listBean.name
            charDataList.add(barBean)
        }
        // The series list is wrapped in MyChartBean, written to JSON by Gson and parsed back into
        // a JSONObject, so each pair arrives as a JSON array.
        getMvpView().onChangeChartData(JSONObject(Gson().toJson(MyChartBean(charDataList))))
    }

}
