/*
 * Shows a site's chart screen: a bridged web view loads a local chart page, and a presenter
 * supplies either a power line chart or an energy bar chart plus summary figures. Chart JSON goes
 * to the page's updateChartsData handler, but only once onPageFinished has called initCharts and
 * set mIsWebInited. Data that arrives earlier is parked in mHandler and re-posted every 100 ms
 * until then. The radio group and the filter dialog pick the chart type and date range, and
 * showSiteInfo fills the summary labels. The presenter is attached in initView and cancelled and
 * detached in onDestroy.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dordatia.g3.adapter.MySiteInfoViewPageAdapter
import com.dordatia.g3.bean.MySiteInfoBean
import com.dordatia.g3.bean.MySiteInfoViewPageBean
import com.dordatia.g3.bean.site.NewSiteChartBean
import com.dordatia.g3.ui.activity.MySiteInfoChartActivity
import com.dordatia.g3.utils.StringUtil
import com.dordatia.g3.webview.WVJBWebView
import com.dordatia.g3.webview.WVJBWebViewClient
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.bean.MySiteInfoModelsBean
import com.dordatia.operator.common.ToastUtil
import com.dordatia.operator.dialog.SelectTimeDialog
import com.dordatia.operator.presenter.MySiteInfoPresenter
import com.dordatia.operator.util.dialog.StateDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.view.MySiteInfoView
import com.google.gson.Gson
import com.j1adong.library.utils.DensityUtils

import java.util.ArrayList
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Implementing MySiteInfoView lets the presenter call back into refreshChart, showSiteInfo and
 * onChangeChartData; Tips is supplied by delegation to TipsDelegate.
 */
class ChartDataFragment : Fragment(), MySiteInfoView, RadioGroup.OnCheckedChangeListener, Tips by TipsDelegate() {

    var mySiteInfoBean: MySiteInfoBean? = null
    var title: String = ""
    var changeTimeTextView: TextView? = null
    var adapter: MySiteInfoViewPageAdapter? = null
    var allList: ArrayList<ArrayList<MySiteInfoViewPageBean>>? = null
    var presenter: MySiteInfoPresenter? = null
    var sid: String = ""
    /**
     * Holds the last chart JSON built by refreshChart. If parsing fails it keeps its previous
     * value, and that older data is what gets sent.
     */
    private var mData: JSONObject? = null
    /**
     * Set only in onPageFinished, and it decides whether chart data is sent straight to the page
     * or queued in mHandler.
     */
    private var mIsWebInited: Boolean = false
    private val WAIT_WEBVIEW_INIT = 8193
    private var stateDialog: StateDialog? = null
    val CHART_TYPE_LINE = "line"
    /**
     * startTime and endTime are yyyy-MM-dd strings, which is the pattern every onChangeTimeFormat
     * call parses them with.
     */
    var startTime = ""
    var endTime = ""
    val CHART_TYPE_BAR = "bar"
    /**
     * Set from the suffix of the total-energy text in showSiteInfo; it keeps its old value when
     * neither suffix matches.
     */
    var units = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chart_data, container, false)
    }

    override fun onResume() {
        super.onResume()
        activity?.title = getString(R.string.cm_sitecenter_chartdata)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // findItem returns null for an id the host's menu lacks, so all three items must already
        // be in the menu.
        menu.findItem(R.id.filtrate).isVisible = true
        menu.findItem(R.id.download).isVisible = false
        menu.findItem(R.id.subscribe).isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filtrate) {
            // The callback stores the chosen range, re-requests whichever chart is checked,
            // reloads the summary for the range and relabels both time texts.
            SelectTimeDialog(SelectTimeDialog.SelectTimeDialogBuilder(activity, 30) { startDate: String, endDate: String ->
                startTime = startDate
                endTime = endDate
                if (view!!.findViewById<RadioButton>(R.id.selectTimeRB).isChecked) {
                    presenter?.onMySiteChartSelectTime(sid, startDate, endDate, CHART_TYPE_BAR, "kWh")
                } else if (view!!.findViewById<RadioButton>(R.id.pacRB).isChecked) {
                    // The power line request takes no dates, so only the bar chart and the summary
                    // follow the chosen range.
                    presenter?.getModeChart(sid, 1, 5, CHART_TYPE_LINE, isTime = true, isChange = true, description = "kW")
                }
                presenter?.getSiteInfo(sid, startDate, endDate)
                // Both dates are reformatted from yyyy-MM-dd to MM/dd, joined with a dash and
                // given a (kWh) suffix.
                view!!.findViewById<RadioButton>(R.id.selectTimeRB).text = StringUtil.onChangeTimeFormat(startDate, "yyyy-MM-dd", "MM/dd") + "-" + StringUtil.onChangeTimeFormat(endDate, "yyyy-MM-dd", "MM/dd") + "(kWh)"
                onChangeTextTime(startTime, endTime)
            })
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { stateDialog = StateDialog(it) }
        initView()
    }

    private fun initView() {
        mySiteInfoBean = MySiteInfoBean()
        allList = ArrayList()
        // Reads the values stored by newInstance; a fragment created without them uses empty
        // strings.
        sid = arguments?.getString("id") ?: ""
        title = arguments?.getString("siteName") ?: ""
        view!!.findViewById<RadioGroup>(R.id.barRadioGroup).setOnCheckedChangeListener(this)
        // Appending -01 to the month string makes the default range run from the start of the
        // current month to today.
        startTime = StringUtil.formatStringDataMonth(System.currentTimeMillis()) + "-01"
        endTime = StringUtil.formatStringDataV2(System.currentTimeMillis())
        view!!.findViewById<WVJBWebView>(R.id.mSelfWebView).loadUrl("file:///android_asset/qs_inv_chart.html")
        view!!.findViewById<WVJBWebView>(R.id.mSelfWebView).setOnTouchListener(object : View.OnTouchListener {
            private var lastX: Int = 0
            private var lastY: Int = 0

            // Every ACTION_UP opens MySiteInfoChartActivity for this site. Returning false leaves
            // the touch for the web view to handle as well.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        val intent = Intent(context, MySiteInfoChartActivity::class.java)
                        intent.putExtra("title", title)
                        intent.putExtra("model", "")
                        intent.putExtra("siteId", sid)
                        intent.putExtra("id", mySiteInfoBean?.siteInformation?.id)
                        startActivity(intent)
                    }
                }
                return false
            }
        })

        // The bridge client is built around the same web view, so callHandler can reach the page's
        // JavaScript handlers.
        view!!.findViewById<WVJBWebView>(R.id.mSelfWebView).webViewClient = object : WVJBWebViewClient(view!!.findViewById(R.id.mSelfWebView)) {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The page can finish loading after the fragment's view is gone.
                if (this@ChartDataFragment.view == null) return
                try {
                    val temp = JSONObject()
                    // Sends the web view's measured height, converted from pixels with px2dp, so
                    // the page can size its chart.
                    temp.put("height", DensityUtils.px2dp(context, this@ChartDataFragment.view!!.findViewById<WVJBWebView>(R.id.mSelfWebView).measuredHeight.toFloat()))
                    this@ChartDataFragment.view!!.findViewById<WVJBWebView>(R.id.mSelfWebView).callHandler("initCharts", temp)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Set even when building the height object failed; from here on, queued and new
                // data go straight to updateChartsData.
                mIsWebInited = true
            }
        }
        // With no context the presenter stays null, and every later presenter?. call silently does
        // nothing.
        context?.let { presenter = MySiteInfoPresenter(it) }
        presenter?.attachView(this)
        // Initial load: the power line chart plus summary figures for the default range.
        presenter?.getModeChart(sid, 1, 5, CHART_TYPE_LINE, isTime = true, isChange = true, description = "kW")
        presenter?.getSiteInfo(sid, startTime, endTime)
        view!!.findViewById<RadioButton>(R.id.selectTimeRB).text = StringUtil.onChangeTimeFormat(startTime, "yyyy-MM-dd", "MM/dd") + "-" + StringUtil.onChangeTimeFormat(endTime, "yyyy-MM-dd", "MM/dd") + "(kWh)"
    }


    /**
     * Switching buttons requests the matching chart; the bar chart uses the range currently stored
     * in startTime and endTime.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            com.zeninfor.operator.googleMapChint.R.id.selectTimeRB -> {
                presenter?.onMySiteChartSelectTime(sid, startTime, endTime, CHART_TYPE_BAR, "kWh")
            }
            com.zeninfor.operator.googleMapChint.R.id.pacRB -> {
                presenter?.getModeChart(sid, 1, 5, CHART_TYPE_LINE, isTime = true, isChange = true, description = "kW")
            }
        }
    }

    /**
     * Paints every series the same colour, tags the bean with the chart type, converts it through
     * Gson into a JSONObject, then sends it to the page or queues it.
     */
    override fun refreshChart(scb: NewSiteChartBean, siteChartType: String) {
        run {
            var i = 0
            // With len = size - 1 the loop visits indexes 0..size-1; an empty list gives -1 and
            // the loop is skipped.
            val len = scb.list.size - 1
            while (i <= len) {
                val obj: NewSiteChartBean.DataBean = scb.list[i]
                obj.color = "#ff5a22"
                i++
            }
        }
        scb.tType = siteChartType

        val json = Gson().toJson(scb)
        try {
            mData = JSONObject(json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (mIsWebInited) {
            view!!.findViewById<WVJBWebView>(R.id.mSelfWebView).callHandler("updateChartsData", mData)
        } else {
            val msg = Message.obtain()
            msg.what = WAIT_WEBVIEW_INIT
            msg.obj = mData
            // Queued for mHandler, which re-checks mIsWebInited every 100 ms.
            mHandler.sendMessageDelayed(msg, 100)
        }
    }

    override fun showSiteInfo(data: MySiteInfoBean) {
        mySiteInfoBean = data
        // This changes the default locale for the whole process, not only for this screen.
        Locale.setDefault(Locale.US)
        view!!.findViewById<TextView>(R.id.pacTV).text = data.currentPowerWithUnit
        view!!.findViewById<TextView>(R.id.todayTV).text = data.etodayWithUnit
        view!!.findViewById<TextView>(R.id.totalTV).text = data.someDayEtotalUnit
        view!!.findViewById<TextView>(R.id.annualTV).text = data.yearTotalWithUnit
        view!!.findViewById<TextView>(R.id.pacUnitTV).text = context?.getString(R.string.sitedetail_pac)
        view!!.findViewById<TextView>(R.id.todayUnitTV).text = context?.getString(R.string.lcd_today)
        view!!.findViewById<TextView>(R.id.annualUnitTV).text = context?.getString(R.string.cm_site_yearTotal).toString()
        // kWh is tested before MWh; any other suffix leaves units as it was.
        if (data.someDayEtotalUnit.endsWith("kWh")) {
            units = "kWh"
        } else if (data.someDayEtotalUnit.endsWith("MWh")) {
            units = "MWh"
        }
        // changeTimeTextView is assigned only here, so the filter callback's onChangeTextTime does
        // nothing until the first showSiteInfo.
        changeTimeTextView = view?.findViewById(R.id.totalUnitTV)
        onChangeTextTime(startTime, endTime)
    }

    /**
     * Uses the same send-or-queue rule as refreshChart, but the presenter supplies ready JSON.
     */
    override fun onChangeChartData(json: JSONObject) {
        if (mIsWebInited) {
            view!!.findViewById<WVJBWebView>(R.id.mSelfWebView).callHandler("updateChartsData", json)
        } else {
            val msg = Message.obtain()
            msg.what = WAIT_WEBVIEW_INIT
            msg.obj = json
            mHandler.sendMessageDelayed(msg, 100)
        }
    }

    override fun showToast(string: String) {
        ToastUtil.showShort(context, string)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending retries are removed before the web view is destroyed; a retry that ran
        // afterwards would call into a destroyed or missing view.
        mHandler.removeCallbacksAndMessages(null)
        view?.findViewById<WVJBWebView>(R.id.mSelfWebView)?.destroy()
        // Requests are cancelled before detaching, so no late result reaches this fragment.
        presenter?.cancleRequest()
        presenter?.detachView()
    }

    // Re-posts chart data until the web view has finished loading the chart page
    internal var mHandler: Handler = @SuppressLint("HandlerLeak")
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // A new Message is built because the one being handled is recycled after dispatch
                // and cannot be sent again. The payload is carried over unchanged.
                WAIT_WEBVIEW_INIT -> if (!mIsWebInited) {
                    val newMsg = Message.obtain()
                    newMsg.what = WAIT_WEBVIEW_INIT
                    newMsg.obj = msg.obj
                    sendMessageDelayed(newMsg, 100)
                } else {
                    view!!.findViewById<WVJBWebView>(R.id.mSelfWebView).callHandler("updateChartsData", msg.obj)
                }
            }
        }
    }

    /**
     * Formats the parameters passed in rather than the fields, with the same MM/dd pattern as the
     * radio label but no unit suffix.
     */
    private fun onChangeTextTime(startTime: String, endTime: String) {
        changeTimeTextView?.text = StringUtil.onChangeTimeFormat(startTime, "yyyy-MM-dd", "MM/dd") + "-" + StringUtil.onChangeTimeFormat(endTime, "yyyy-MM-dd", "MM/dd")
    }

    /**
     * This and the following MySiteInfoView callbacks are left empty, so those presenter events
     * have no effect on this screen.
     */
    override fun onViewPage(list: ArrayList<View>) {
    }

    override fun getModelsList(bean: MySiteInfoModelsBean) {
    }

    override fun setServerConfig(mBeanConfig: com.dordatia.operator.httpservice.resultbean.ServerConfig?) {
    }

    override fun showSiteInfoGatewayList(mData: ArrayList<MySiteInfoGatewayBean>) {
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun showWaitInfo(isShow: Boolean?) {
    }

    /**
     * newInstance stores id and siteName in the fragment's arguments, so each instance keeps its
     * own values and they survive recreation.
     */
    companion object {
        fun newInstance(id: String, siteName: String): ChartDataFragment {
            val fragment = ChartDataFragment()
            fragment.arguments = Bundle().apply { putString("id", id); putString("siteName", siteName) }
            return fragment
        }
    }
}
