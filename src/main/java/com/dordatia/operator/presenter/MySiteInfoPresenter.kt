/*
 * Presenter for a site-detail screen that fetches chart series, site info, gateway lists and model
 * lists, and hands each result to a MySiteInfoView. Every request reads the user token from
 * SPUtils, runs on the io scheduler, delivers on the main thread, and is added to one
 * CompositeDisposable that detachView clears. Chart responses arrive as a JSON object of
 * time-to-value entries, are copied into a NewSiteChartBean, then reshaped by onChangeChartData
 * into chart-line beans and passed to the view as a JSONObject. onViewPage builds three pager
 * pages and stores a TextView and unit string that onChangeTextTime reuses, so onViewPage must run
 * first.
 */
package com.dordatia.operator.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dordatia.g3.bean.MySiteInfoBean
import com.dordatia.g3.bean.site.NewSiteChartBean
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.g3.utils.StringUtil
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.ModelsListBean
import com.dordatia.operator.bean.MyChartBean
import com.dordatia.operator.bean.MySiteChartSelectTimeBean
import com.dordatia.operator.bean.QSChartsLineBean
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.httpclient.postparam.ModeChartPost
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.view.MySiteInfoView
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class MySiteInfoPresenter(context: Context) : BasePresenter<MySiteInfoView>(context) {

    /**
     * Stays null until onViewPage assigns the total-unit label; onChangeTextTime dereferences it
     * with !! and throws if called earlier.
     */
    var changeTimeTextView: TextView? = null
    /**
     * Set by onViewPage to "kWh" or "MWh" from someDayEtotal and appended by onChangeTextTime to
     * the date range.
     */
    var units = ""
    /**
     * Collects every request subscription so detachView can dispose them together.
     */
    private val mDisposables = CompositeDisposable()

    override fun attachView(mvpView: MySiteInfoView) {
        super.attachView(mvpView)

    }

    override fun detachView() {
        // Disposing before the view is released stops pending callbacks, which all call
        // getMvpView(), from firing after detach.
        mDisposables.clear()
        super.detachView()
    }

    /**
     * chartRange 0: today, 1: this month, 5 and 6: the last two days, otherwise: this year
     */
    fun getModeChart(sid: String, chartMode: Int, chartRange: Int, type: String, isTime: Boolean, isChange: Boolean, description: String) {
        // Range 0 sends today as both begin and end in yyyy-MM-dd form; range 1 sends only the
        // current yyyy-MM as begin; unlisted ranges send only the current yyyy.
        val mSiteChartBean = ModeChartPost()
        var mBeginTime = ""
        var mEndTime = ""
        when (chartRange) {
            0 -> {
                mBeginTime = getCurrentDate(true, true)
                mEndTime = getCurrentDate(true, true)
            }
            1 -> {
                mBeginTime = getCurrentDate(true, false)
            }
            5 -> {
                // 24*60*60*1000*2 is 172,800,000 ms, which fits in Int and is subtracted from the
                // Long clock to go back two days; ranges 5 and 6 build identical begin and end
                // values.
                mBeginTime = StringUtil.formatStringDataV2(System.currentTimeMillis() - 24 * 60 * 60 * 1000 * 2)
                mEndTime = StringUtil.formatStringDataV2(System.currentTimeMillis())
            }
            6 -> {
                mBeginTime = StringUtil.formatStringDataV2(System.currentTimeMillis() - 24 * 60 * 60 * 1000 * 2)
                mEndTime = StringUtil.formatStringDataV2(System.currentTimeMillis())
            }
            else -> mBeginTime = getCurrentDate(false, false)
        }
        mSiteChartBean.begin = mBeginTime
        // The end field is only set when an end time was computed, so ranges 1 and the default
        // branch send no explicit end.
        if (!TextUtils.isEmpty(mEndTime) && mEndTime.isNotEmpty()) {
            mSiteChartBean.end = mEndTime
        }
        mSiteChartBean.mode = chartMode
        mSiteChartBean.sid = sid
        // The wait indicator is shown here and hidden in both the success and error callbacks.
        getMvpView().showWaitInfo(true)
        mDisposables.add(MyHttpClient.getInstance(context).getNewModeChart(mSiteChartBean, SPUtils.get(context, Constant.USER_TOKEN, "") as String).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ element ->
                    getMvpView().showWaitInfo(false)
                    // Builds a single series: each response entry becomes a point with the key as
                    // time and the numeric value turned into a string, so {"3": 1.5} gives time
                    // "3" and value "1.5"; points follow the JSON object's entry order.
                    val mBean = NewSiteChartBean()
                    val mNewBean = NewSiteChartBean.DataBean()
                    mBean.list.add(mNewBean)
                    val mList = mNewBean.data
                    // A JSON null response produces an empty series instead of an error.
                    if (!element.isJsonNull) {
                        for ((key, value) in element.entrySet()) {
                            val mValueBean = NewSiteChartBean.PointBean()
                            mValueBean.time = key
                            mValueBean.value = value.asDouble.toString()
                            mList.add(mValueBean)
                        }
                    }
                    mNewBean.symbolName = ""
                    mNewBean.name = ""
                    mNewBean.lineType = "line"
                    mNewBean.description = description
                    // The request mode is stored on the bean so onChangeChartData can use it as
                    // the series name.
                    mBean.settMode(mSiteChartBean.mode.toString() + "")
                    onChangeChartData(mBean, type, isTime, isChange)
                }, { error ->
                    getMvpView().showWaitInfo(false)
                    // A null or empty error message falls back to the localized network_error
                    // text.
                    val throwableMessage = error.message
                    if (TextUtils.isEmpty(throwableMessage)) {
                        context.let { getMvpView().showToast(it.getString(R.string.network_error)) }
                    } else {
                        getMvpView().showToast(throwableMessage)
                    }
                }))
    }


    /**
     * Fetches a chart for an explicit begin/end range and converts it like getModeChart, but
     * always as a category axis with string pairs.
     */
    fun onMySiteChartSelectTime(sid: String, begin: String, end: String, type: String, description: String) {
        getMvpView().showWaitInfo(true)
        mDisposables.add(MyHttpClient.getInstance(context).onMySiteChartSelectTime(
                MySiteChartSelectTimeBean(sid, begin, end), SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ element ->
                    getMvpView().showWaitInfo(false)
                    val mBean = NewSiteChartBean()
                    val mNewBean = NewSiteChartBean.DataBean()
                    mBean.list.add(mNewBean)
                    val mList = mNewBean.data
                    if (!element.isJsonNull) {
                        for ((key, value) in element.entrySet()) {
                            val mValueBean = NewSiteChartBean.PointBean()
                            mValueBean.time = key
                            mValueBean.value = value.asDouble.toString()
                            mList.add(mValueBean)
                        }
                    }
                    mNewBean.symbolName = ""
                    mNewBean.name = ""
                    mNewBean.lineType = "line"
                    mNewBean.description = description
                    // settMode is not called here, so the series name read back in
                    // onChangeChartData is whatever the bean holds by default.
                    onChangeChartData(mBean, type, false, false)
                }, { error ->
                    getMvpView().showWaitInfo(false)
                    val throwableMessage = error.message
                    if (TextUtils.isEmpty(throwableMessage)) {
                        context.let { getMvpView().showToast(it.getString(R.string.network_error)) }
                    } else {
                        getMvpView().showToast(throwableMessage)
                    }
                }))
    }

    /**
     * Runs inside the onNext callbacks, so a parse exception from Double conversion or JSONObject
     * is routed by RxJava to the error callback and shown as a toast.
     */
    @Throws(JSONException::class)
    fun onChangeChartData(chartBean: NewSiteChartBean, lineType: String, isTime: Boolean, isChange: Boolean) {
        // One chart-line bean is produced per series in the input bean.
        val mChartBean = ArrayList<QSChartsLineBean>()
        for (mNewBean in chartBean.list) {
            val mDataBean = QSChartsLineBean()
            mDataBean.lineType = lineType
            mDataBean.line_YType = mNewBean.description
            // "time" lets the chart place points by their time values; "category" relies on the
            // label list filled below.
            mDataBean.xType = if (isTime) "time" else "category"
            val mData = ArrayList<Any>()
            val categoryXArray = ArrayList<String>()
            for (mValueBean in mNewBean.data) {
                // With isChange both fields are parsed as Double, so ("3", "1.5") becomes [3.0,
                // 1.5] and a non-numeric time throws; otherwise the raw strings are passed.
                if (isChange) {
                    mData.add(arrayOf<Any>(mValueBean.time.toDouble(), mValueBean.value.toDouble()))
                } else {
                    mData.add(arrayOf<Any>(mValueBean.time, mValueBean.value))
                }
                if (!isTime) {
                    categoryXArray.add(mValueBean.time)
                }
            }
            mDataBean.lineData = mData
            mDataBean.categoryXArray = categoryXArray
            mDataBean.name = chartBean.gettMode()
            mChartBean.add(mDataBean)
        }
        // Serializing with Gson and reparsing gives the view a JSONObject with the beans' field
        // names as keys.
        val mChartData = MyChartBean(mChartBean )
        val mGson = Gson()
        getMvpView().onChangeChartData(JSONObject(mGson.toJson(mChartData)))
    }


    /**
     * 获取当前时间
     *
     * @param needMonth 是否需要月份
     * @param needDay   是否需要天
     */
    private fun getCurrentDate(needMonth: Boolean, needDay: Boolean): String {
        // needDay takes precedence over needMonth; (true, true) gives pattern yyyy-MM-dd, (true,
        // false) yyyy-MM, (false, false) yyyy, formatted in the default locale.
        val currentTime = Date()
        var sdf: SimpleDateFormat? = null
        if (needDay) {
            sdf = SimpleDateFormat("yyyy-MM-dd")
        } else if (needMonth) {
            sdf = SimpleDateFormat("yyyy-MM")
        } else {
            sdf = SimpleDateFormat("yyyy")
        }
        return sdf.format(currentTime)
    }

    /**
     * Loads site details for the given range and passes the response object unchanged to
     * showSiteInfo.
     */
    fun getSiteInfo(siteid: String, begin: String, end: String) {
        getMvpView().showWaitInfo(true)
        mDisposables.add(MyHttpClient.getInstance(context).getNewSiteInfo(siteid, begin, end, SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ models ->
                    getMvpView().showWaitInfo(false)
                    getMvpView().showSiteInfo(models)
                }, { error ->
                    getMvpView().showWaitInfo(false)
                    if (TextUtils.isEmpty(error.message)) {
                        context.let { getMvpView().showToast(it.getString(R.string.network_error)) }
                    } else {
                        getMvpView().showToast(error.message)
                    }
                }))
    }

    /**
     * Builds three pager pages from the site bean; the list order is the energy page, then the
     * address page, then the photo page, which differs from the inflate order.
     */
    @SuppressLint("SetTextI18n")
    fun onViewPage(bean: MySiteInfoBean) {
        val list = ArrayList<View>()
        val view = LayoutInflater.from(context).inflate(R.layout.item_my_site_info_one_view, null)
        val addressTV = view.findViewById<TextView>(R.id.addressTV)
        val launchedTV = view.findViewById<TextView>(R.id.launchedTV)
        val timeTV = view.findViewById<TextView>(R.id.timeTV)
        addressTV.text = bean.siteInformation.address
        // createdAt is parsed with an ISO-style pattern including milliseconds and zone offset
        // before display.
        launchedTV.text = CommApi.myStrToDate(bean.siteInformation.createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        timeTV.text = bean.siteInformation.timeZone

        val viewTwo = LayoutInflater.from(context).inflate(R.layout.item_my_site_info_two_view, null)
        val pacTV = viewTwo.findViewById<TextView>(R.id.pacTV)
        val todayTV = viewTwo.findViewById<TextView>(R.id.todayTV)
        val totalTV = viewTwo.findViewById<TextView>(R.id.totalTV)
        val monthTV = viewTwo.findViewById<TextView>(R.id.monthTV)
        var annualTV = viewTwo.findViewById<TextView>(R.id.annualTV)
        //units
        val pacUnitTV = viewTwo.findViewById<TextView>(R.id.pacUnitTV)
        val todayUnitTV = viewTwo.findViewById<TextView>(R.id.todayUnitTV)
        val totalUnitTV = viewTwo.findViewById<TextView>(R.id.totalUnitTV)
        val annualUnitTV = viewTwo.findViewById<TextView>(R.id.annualUnitTV)
        // This changes the default locale for the whole process, so DecimalFormat below uses '.'
        // as the decimal separator and later default-locale formatting is affected too.
        Locale.setDefault(Locale.US)
        pacTV.text = bean.currentPower
        todayTV.text = bean.etoday
        // Values below 1000 are shown as-is with up to two decimals, e.g. 56.789 gives "56.79";
        // larger values are divided by 1000, e.g. 1234.567 gives "1.23".
        totalTV.text = if (bean.someDayEtotal.toDouble() < 1000) DecimalFormat("#0.##").format(bean.someDayEtotal.toDouble()) else DecimalFormat("#0.##").format(bean.someDayEtotal.toDouble() / 1000)
        annualTV.text = if (bean.eTotal.toDouble() < 1000) DecimalFormat("#0.##").format(bean.eTotal.toDouble()) else DecimalFormat("#0.##").format(bean.eTotal.toDouble() / 1000)
        pacUnitTV.text = context.getString(R.string.sitedetail_pacKw)
        todayUnitTV.text = context.getString(R.string.sitedetail_e_power_today)
        // The unit in the label uses the same 1000 threshold as the annual value above, so number
        // and unit agree.
        annualUnitTV.text = context.getString(R.string.common_total_power_generation) + "(" + (if (bean.eTotal.toDouble() < 1000) "kWh" else "MWh") + ")"
        units = if (bean.someDayEtotal.toDouble() < 1000) "kWh" else "MWh"
        // The total-unit label gets no text here; onChangeTextTime fills it later with the date
        // range and this unit.
        changeTimeTextView = totalUnitTV
        val viewThree = LayoutInflater.from(context).inflate(R.layout.item_my_site_info_three_view, null)
        val photoView = viewThree.findViewById<ImageView>(R.id.photoIV)
        // Glide loads the configured picture into the photo page asynchronously.
        Glide.with(context).load(bean.siteInformation.config.picture).into(photoView)
        list.add(viewTwo)
        list.add(view)
        list.add(viewThree)
        getMvpView().onViewPage(list)
    }


    /**
     * The localized "all models" label is sent as an empty model filter; no wait indicator is
     * shown here, though both callbacks hide one.
     */
    fun getGatewayList(siteId: String, model: String) {
        mDisposables.add(MyHttpClient.getInstance(context)
                .getGatewayList(siteId, if (model == context.getString(R.string.sitedetail_all_model)) "" else model, SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ models ->
                    getMvpView().showWaitInfo(false)
                    getMvpView().showSiteInfoGatewayList(models)
                }, { error ->
                    getMvpView().showWaitInfo(false)
                    if (TextUtils.isEmpty(error.message)) {
                        context.let { getMvpView().showToast(it.getString(R.string.network_error)) }
                    } else {
                        getMvpView().showToast(error.message)
                    }
                }))
    }

    @SuppressLint("SetTextI18n")
    fun onChangeTextTime(startTime: String, endTime: String) {
        // Each date is reformatted from yyyy-MM-dd to MM/dd, joined with "-", and the unit is
        // appended with no space, giving the shape "MM/dd-MM/ddkWh".
        changeTimeTextView!!.text = StringUtil.onChangeTimeFormat(startTime, "yyyy-MM-dd", "MM/dd") + "-" +
                StringUtil.onChangeTimeFormat(endTime, "yyyy-MM-dd", "MM/dd") + units
    }

    /**
     * Requests the model list for a site and passes the response to the view's getModelsList; like
     * getGatewayList it only hides the wait indicator.
     */
    fun getModelsList(siteId: String) {
        mDisposables.add(MyHttpClient.getInstance(context)
                .getModelsList(ModelsListBean(siteId), SPUtils.get(context, Constant.USER_TOKEN, "") as String)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ models ->
                    getMvpView().showWaitInfo(false)
                    getMvpView().getModelsList(models)
                }, { error ->
                    getMvpView().showWaitInfo(false)
                    if (TextUtils.isEmpty(error.message)) {
                        context.let { getMvpView().showToast(it.getString(R.string.network_error)) }
                    } else {
                        getMvpView().showToast(error.message)
                    }
                }))
    }

}
