/*
 * Shows a site's power chart inside a WebView that loads a local HTML page, with the data fetched
 * by MySiteInfoChartPresenter. At start the activity reads model, siteId, id and title from its
 * Intent and asks the presenter for the site's inverters. The presenter calls back onAllInverters,
 * which triggers the first chart request, and later calls onChangeChartData with chart JSON. That
 * JSON reaches the page through the WVJB bridge handler "updateChartsData", but only after
 * onPageFinished has run "initCharts"; earlier data is reposted on mHandler every 100 ms. The
 * radio buttons switch between a three-day line chart (mode 1, kW) and day, month or year bar
 * charts (mode 2, kWh). A selection dialog returns devices and parameters, which send later
 * requests to getSiteChartData instead of getModeChart.
 */
package com.dordatia.g3.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.RadioGroup

import com.dordatia.g3.bean.MySiteInfoAllDataBean
import com.dordatia.g3.bean.MySiteInfoAllDataParamsValueBean
import com.dordatia.g3.bean.MySiteInfoChartDeviceBean
import com.dordatia.g3.utils.StringUtil
import com.dordatia.g3.webview.WVJBWebViewClient
import com.dordatia.operator.R
import com.dordatia.operator.dialog.SelectCalendarPup
import com.dordatia.operator.presenter.MySiteInfoChartPresenter
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.MySiteInfoChartView
import com.j1adong.library.utils.DensityUtils
import kotlinx.android.synthetic.main.activity_my_site_info_chart.*

import org.json.JSONException
import org.json.JSONObject

import java.io.Serializable

class MySiteInfoChartActivity : BaseActivity(), MySiteInfoChartView, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Set to true only at the end of onPageFinished, after "initCharts" was sent, so that chart
     * data is never pushed into a page that has not been initialised.
     */
    private var mIsWebInited: Boolean = false

    var bean: MySiteInfoAllDataBean? = null
    var model: String = ""
    var siteId: String = ""
    var id: String = ""
    var title: String = ""
    private var mData: JSONObject? = null
    /**
     * The what code that marks the deferred chart-data messages posted on mHandler while the page
     * is still loading.
     */
    private val WAIT_WEBVIEW_INIT = 0x2001

    /**
     * When this list is empty, every request goes to getModeChart for the whole site; otherwise
     * getSiteChartData gets the chosen devices. Only onActivityResult fills it, and switching
     * between the top tabs clears it.
     */
    var deviceList: ArrayList<MySiteInfoChartDeviceBean>? = null
    var paramsList: ArrayList<MySiteInfoAllDataParamsValueBean>? = null
    var startDate: String = ""
    var endDate: String = ""

    /**
     * "1" is set by the three-day tab and "2" by the generation tab, and it is passed unchanged to
     * getSiteChartData; the day, month and year buttons keep whatever mode the generation tab set.
     */
    var mode: String = "1"
    /**
     * "1" for three-day, "2" for generation, day and month, "3" for year; onActivityResult reads
     * it to choose the chart type for a new device selection.
     */
    var selectType: String = "1"

    private var newmData :JSONObject?=null

    var presenter: MySiteInfoChartPresenter? = null
    /**
     * Passed through to the presenter: true for three-day and calendar requests, false for the bar
     * ranges, and restored to true only by those two paths.
     */
    var isChange = true;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_site_info_chart)
        initView()
    }

    private fun initView() {
        deviceList = ArrayList()
        paramsList = ArrayList()
        model = intent.getStringExtra("model") ?: ""
        siteId = intent.getStringExtra("siteId") ?: ""
        id = intent.getStringExtra("id") ?: ""
        title = intent.getStringExtra("title") ?: ""
        bean = MySiteInfoAllDataBean()
        titleTV.text = title
        backTV.setOnClickListener(this)
        sumPacTV.setOnClickListener(this)
        paramsRB.setOnClickListener(this)
        dayRB.setOnClickListener(this)
        monthRB.setOnClickListener(this)
        yearRB.setOnClickListener(this)
        selectCalendarTV.setOnClickListener(this)
        topRadioGroup.setOnCheckedChangeListener(this)
        btnRadio.setOnCheckedChangeListener(this)

        // The view is attached before onAllInverters is requested so that the presenter's callback
        // has somewhere to land.
        presenter = MySiteInfoChartPresenter(this)
        presenter!!.attachView(this)
        presenter!!.onAllInverters(model, siteId, id)

        // Loading is asynchronous; the chart is not usable until the client's onPageFinished below
        // has run.
        mSelfWebView.loadUrl("file:///android_asset/qs_inv_chart.html")
        mSelfWebView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // let the chart handle its own gestures instead of the parent layout
                v.parent.requestDisallowInterceptTouchEvent(true)
                return false
            }
        })
        mSelfWebView.setWebViewClient(object : WVJBWebViewClient(mSelfWebView) {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                try {
                    val data: JSONObject = JSONObject()
                    // The measured pixel height is converted to dp so the page can size its chart
                    // to the WebView; by the time the page finishes loading, the view has been
                    // laid out.
                    data.put("height", DensityUtils.px2dp(this@MySiteInfoChartActivity, mSelfWebView.measuredHeight.toFloat()))
                    mSelfWebView.callHandler("initCharts", data)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                mIsWebInited = true
            }
        })
        // 1000 * 3600 * 24 * 2 = 172,800,000 ms, which is two days and still fits in an Int.
        // Starting two days back gives a window of three calendar days that ends today.
        startDate = StringUtil.formatStringDataV2(System.currentTimeMillis() - 1000 * 3600 * 24 * 2)
        endDate = StringUtil.formatStringDataV2(System.currentTimeMillis())
        selectCalendarTV.text = getString(R.string.string_StartData) + " " + startDate
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.backTV -> finish()

            R.id.paramsRB -> {
                val bundle = Bundle()
                // bean starts as an empty MySiteInfoAllDataBean from initView and is replaced in
                // onAllInverters, so the dialog gets the empty bean if it is opened before the
                // inverters arrive.
                bundle.putSerializable(Constants.APP_PROJECT, bean!! as Serializable)
                val intent: Intent = Intent(this, MySiteInfoChartSelectTypeDialog::class.java)
                intent.putExtras(bundle)
                intent.putExtra("isTest", threeDayRB!!.isChecked)
                // onActivityResult tests the result code, not this request code, so the dialog
                // must finish with result code 2001 for its selection to be used.
                startActivityForResult(intent, 2001)
            }
            R.id.selectCalendarTV -> {
                SelectCalendarPup(SelectCalendarPup.SelectCalendarPupBuilder(
                    this@MySiteInfoChartActivity,
                    topRadioGroup, startDate
                ) { date ->
                    selectCalendarTV.text = getString(R.string.string_StartData) + " " + date
                    startDate = date
                    // The end date is the picked day parsed to milliseconds plus two days; the 2L
                    // makes the product a Long. For a picked day D the window covers D to D+2,
                    // keeping the three-day span of initView.
                    endDate = StringUtil.formatStringDataV2(StringUtil.formatData(date, "yyyy-MM-dd") + 1000 * 3600 * 24 * 2L)

                    isChange=true

                    // Devices picked in the dialog select the per-device request; with none
                    // picked, the site-wide kW line chart is requested.
                    if (deviceList!!.size > 0) {
                        presenter!!.getSiteChartData(
                            startDate, endDate, siteId, mode, deviceList!!,
                            paramsList!!, "line", true,isChange
                        )

                    } else {
                        presenter!!.getModeChart(siteId, startDate, endDate, 1, "line", true, isChange,
                            "kW"
                        )

                    }
                })
            }
        }
    }

    /**
     * topRadioGroup and btnRadio share this listener, so the checked id alone tells which button
     * fired.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.generationRB -> {

                // Switching to generation discards any device or parameter selection, so the lists
                // are empty when the size check below runs and getModeChart is called.
                deviceList!!.clear()
                paramsList!!.clear()
                isChange=false
                mode = "2"
                selectType = "2"
                btnRadio!!.visibility = View.VISIBLE

                selectCalendarTV!!.visibility = View.GONE
                // Bar ranges begin at the current month; the calendar picker is hidden because it
                // only sets three-day start dates.
                startDate = StringUtil.formatStringDataMonth(System.currentTimeMillis())
                endDate = StringUtil.formatStringDataMonth(System.currentTimeMillis())
                // RadioGroup.check calls this listener again with monthRB when that button was not
                // already checked, and that branch issues its own month request.
                btnRadio.check(R.id.monthRB)
                if (deviceList!!.size > 0){
                presenter!!.getSiteChartData(
                    startDate, endDate, siteId, mode, deviceList!!,
                    paramsList!!, "bar", false,isChange
                )

                } else {
                    presenter!!.getModeChart(siteId, StringUtil.formatStringDataMonth(System.currentTimeMillis()), StringUtil.formatStringDataMonth(System.currentTimeMillis()),
                        2, "bar", false, isChange,
                        "kWh"
                    )

                }
            }
            R.id.threeDayRB -> {
                deviceList!!.clear()
                paramsList!!.clear()
                // Restores the default window from initView, so returning to the three-day tab
                // drops any date picked earlier.
                startDate = StringUtil.formatStringDataV2(System.currentTimeMillis() - 1000 * 3600 * 24 * 2)
                endDate = StringUtil.formatStringDataV2(System.currentTimeMillis())
                selectCalendarTV.text = getString(R.string.string_StartData) + " " + startDate
                mode = "1"
                selectType = "1"
                isChange=true
                // INVISIBLE rather than GONE keeps the space of the day, month and year buttons in
                // the layout.
                btnRadio!!.visibility = View.INVISIBLE
                selectCalendarTV.visibility = View.VISIBLE

                if (deviceList!!.size > 0) {
                    presenter!!.getSiteChartData(
                        StringUtil.formatStringDataV2(java.lang.String.valueOf(System.currentTimeMillis() - 1000 * 3600 * 24 * 2)),
                        StringUtil.formatStringDataV2(java.lang.String.valueOf(System.currentTimeMillis())),
                        siteId, mode, deviceList!!, paramsList!!, "line", true,isChange
                    )

                } else {
                    presenter!!.getModeChart(siteId, startDate, endDate, 1, "line", true, isChange,
                        "kW"
                    )
                }
            }

            // mode is not reset here, so it stays "2" from the generation tab; only the date
            // format and selectType change.
            R.id.dayRB -> {
                selectType = "2"
                startDate = StringUtil.formatStringDataV2(System.currentTimeMillis().toString())
                endDate = StringUtil.formatStringDataV2(System.currentTimeMillis().toString())
                isChange=false

                if (deviceList!!.size > 0) {
                    presenter!!.getSiteChartData(
                        startDate, endDate, siteId, mode, deviceList!!,
                        paramsList!!, "bar", false,isChange
                    )

                } else {
                    presenter!!.getModeChart(
                        siteId, StringUtil.formatStringDataV2(System.currentTimeMillis()),
                        StringUtil.formatStringDataV2(System.currentTimeMillis()), 2, "bar", false, isChange,
                        "kWh"
                    )

                }
            }
            R.id.monthRB -> {
                selectType = "2"
                startDate = StringUtil.formatStringDataMonth(System.currentTimeMillis())
                endDate = StringUtil.formatStringDataMonth(System.currentTimeMillis())
                isChange=false

                if (deviceList!!.size > 0) {
                    presenter!!.getSiteChartData(
                        startDate, endDate, siteId, mode, deviceList!!,
                        paramsList!!, "bar", false,isChange
                    )

                } else {
                    presenter!!.getModeChart(
                        siteId, StringUtil.formatStringDataMonth(System.currentTimeMillis()),
                        StringUtil.formatStringDataMonth(System.currentTimeMillis()), 2, "bar", false, isChange,
                        "kWh"
                    )

                }
            }
            R.id.yearRB -> {
                selectType = "3"
                // The device path formats the year with "yyyy", while the site path below uses
                // formatStringDataYear.
                startDate = StringUtil.formatLongDateWithFormat(System.currentTimeMillis(), "yyyy")
                endDate = StringUtil.formatLongDateWithFormat(System.currentTimeMillis(), "yyyy")
                isChange=false

                if (deviceList!!.size > 0) {
                    presenter!!.getSiteChartData(
                        startDate, endDate, siteId, mode, deviceList!!,
                        paramsList!!, "bar", false,isChange
                    )

                } else {
                    presenter!!.getModeChart(
                        siteId, StringUtil.formatStringDataYear(System.currentTimeMillis()),
                        StringUtil.formatStringDataYear(System.currentTimeMillis()), 2, "bar", false, isChange,
                        "kWh"
                    )

                }
            }
        }
    }

    /**
     * Stores the inverter tree for later use by the parameter dialog, then issues the first chart
     * request with the same three-day, kW line settings that initView shows.
     */
    override fun onAllInverters(bean: MySiteInfoAllDataBean) {
        this.bean = bean

        val firstDevice = MySiteInfoChartDeviceBean()
        // This reads the first inverter of the first gateway, when there is one.
        if (this.bean!!.gateways.isNotEmpty() && this.bean!!.gateways[0].inverters.isNotEmpty()) {
        firstDevice.locationId = this.bean!!.gateways[0].inverters[0].gatewayLocationId.toString() + "-" + this.bean!!.gateways[0].inverters[0].modbusId
        firstDevice.name = this.bean!!.gateways[0].inverters[0].modbusId.toString() + ":" + this.bean!!.gateways[0].inverters[0].sn
        }
        // Before any dialog result the list is still empty, so the first load goes to
        // getModeChart.
        if (deviceList!!.size > 0) {
            presenter!!.getSiteChartData(
                StringUtil.formatStringDataV2(java.lang.String.valueOf(System.currentTimeMillis() - 1000 * 3600 * 24 * 2)),
                StringUtil.formatStringDataV2(java.lang.String.valueOf(System.currentTimeMillis())),
                siteId, mode, deviceList!!, paramsList!!, "line", true,isChange
            )

        } else {
            presenter!!.getModeChart(
                siteId, StringUtil.formatStringDataV2(System.currentTimeMillis() - 1000 * 3600 * 24 * 2),
                StringUtil.formatStringDataV2(System.currentTimeMillis()), 1, "line", true, true,
                "kW"
            )
        }
    }

    override fun onChangeChartData(json: JSONObject) {
        // The refresh label is updated when the data arrives, even if drawing is deferred.
        refreshTimeTV.text = CommApi.getCurrentTimeZoneTime()
        if (mIsWebInited) {
            mSelfWebView.callHandler("updateChartsData", json)
        } else {
            val msg = Message.obtain()
            msg.what = WAIT_WEBVIEW_INIT
            msg.obj = json
            // If the page is not ready yet, the JSON is held in the message and checked again
            // every 100 ms by mHandler.
            mHandler.sendMessageDelayed(msg, 100)
        }
    }
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * callHandler runs on the UI thread.
     */
    internal var mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == WAIT_WEBVIEW_INIT) {
                if (!mIsWebInited) {
                    // A new Message is obtained rather than resending msg, because the Looper
                    // recycles the delivered message after handleMessage returns.
                    val newMsg = Message.obtain()
                    newMsg.what = WAIT_WEBVIEW_INIT
                    newMsg.obj = msg.obj
                    sendMessageDelayed(newMsg, 100)
                } else {
                    mSelfWebView.callHandler("updateChartsData", msg.obj)
                }
            }
        }
    }

    /**
     * Only result code 2001 is acted on; other results, including cancellation, leave the current
     * selection and chart unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 2001) {
            // data!! and the unchecked casts require the dialog to put both extras as serializable
            // ArrayLists; otherwise this throws.
            deviceList = data!!.getSerializableExtra("deviceList") as ArrayList<MySiteInfoChartDeviceBean>
            paramsList = data.getSerializableExtra("paramsList") as ArrayList<MySiteInfoAllDataParamsValueBean>
                // Three-day uses a line chart. Year, day and month use a bar chart with false.
                if (selectType == "1") {
                    // The stored startDate, endDate and mode are reused, so the new selection is
                    // drawn over the range already shown.
                    presenter!!.getSiteChartData(
                        startDate, endDate, siteId, mode, deviceList!!,
                        paramsList!!, "line", true,isChange
                    )

                }else if (selectType == "3") {
                    presenter!!.getSiteChartData(
                        startDate, endDate, siteId, mode, deviceList!!,
                        paramsList!!, "bar", false,isChange
                    )

                } else {
                    presenter!!.getSiteChartData(
                        startDate, endDate, siteId, mode, deviceList!!,
                        paramsList!!, "bar", false,isChange
                    )

                }
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        // The request is cancelled before the view is detached so that no presenter callback
        // reaches a destroyed activity.
        presenter!!.cancleRequest()
        presenter!!.detachView()
        // Clears pending WAIT_WEBVIEW_INIT retries, which would otherwise keep reposting, or call
        // into the WebView, after destruction.
        mHandler.removeCallbacksAndMessages(null)
    }

}
