/*
 * Shows one site's details: a chart drawn by a local HTML page in a WebView through a JavaScript
 * bridge, a paged summary with dot indicators, and a list of gateways with their inverters.
 * onCreate wires ViewModel observers for errors, gateway deletion and logout, then initView reads
 * the site id, sets listeners, loads the chart page and issues the presenter's first requests.
 * Results come back through the MySiteInfoView overrides. Chart data that arrives before the page
 * finishes loading is held in Handler messages that retry every 100 ms until mIsWebInited is true.
 * startTime and endTime are shared by the time picker, the radio buttons and site info requests.
 */
package com.dordatia.g3.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.dordatia.g3.adapter.MySiteInfoViewPageAdapter
import com.dordatia.g3.bean.MySiteInfoBean
import com.dordatia.g3.bean.MySiteInfoViewPageBean
import com.dordatia.g3.bean.site.NewSiteChartBean
import com.dordatia.g3.utils.StringUtil
import com.dordatia.g3.webview.WVJBWebViewClient
import com.dordatia.operator.R
import com.dordatia.operator.adapter.MySiteInfoGatewayListAdapter
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
import com.dordatia.operator.bean.MySiteInfoModelsBean
import com.dordatia.operator.dialog.DeleteHintDialog
import com.dordatia.operator.dialog.SelectMySiteGatewayModelPup
import com.dordatia.operator.dialog.SelectTimeDialog
import com.dordatia.operator.mvp.site.SiteInfoViewModel
import com.dordatia.operator.presenter.MySiteInfoPresenter
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.NetworkInvRepository
import com.dordatia.operator.smart_link.ui.inv.InvMainActivity
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.dialog.StateDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.view.OnRecyclerTypeTwoListener
import com.dordatia.operator.view.MySiteInfoView
import com.google.gson.Gson

import java.io.Serializable
import java.util.ArrayList

import com.j1adong.library.utils.DensityUtils

import kotlinx.android.synthetic.main.activity_my_site_info.*

import org.json.JSONException
import org.json.JSONObject

class MySiteInfoActivity : BaseActivity(),
    MySiteInfoView,
    RadioGroup.OnCheckedChangeListener,
    ViewPager.OnPageChangeListener,
    View.OnClickListener,
    OnRecyclerTypeTwoListener,
    Tips by TipsDelegate() {

    /**
     * Created in initView; the many !! uses below assume initView has already run and onDestroy
     * has not.
     */
    var presenter: MySiteInfoPresenter? = null

    /**
     * Filled from the Constants.APP_PROJECT extra, empty when absent. Every presenter request and
     * every child activity launched here receives it.
     */
    var sid: String = ""
    var title: String = ""

    var adapter: MySiteInfoViewPageAdapter? = null

    var allList: ArrayList<ArrayList<MySiteInfoViewPageBean>>? = null

    /**
     * Indicator images, rebuilt by onCreateDot and restyled by onPageSelected; the list must
     * mirror the children of dotView.
     */
    val dotViews = ArrayList<ImageView>()

    /**
     * Message code for chart data that is waiting for the chart page to load.
     */
    private val WAIT_WEBVIEW_INIT = 8193

    val CHART_TYPE_LINE = "line"
    val CHART_TYPE_BAR = "bar"

    var mySiteInfoBean: MySiteInfoBean? = null

    /**
     * Copy of siteInformation.siteStatus. "2" gives the active dot the normal drawable; any other
     * value gives it the red one.
     */
    var status: String = "0"

    var gatewayListAdapter: MySiteInfoGatewayListAdapter? = null

    var mySiteInfoModelsBean: MySiteInfoModelsBean? = null
    /**
     * The same list instance is handed to gatewayListAdapter, so it is updated in place and never
     * replaced; onItemClickListener indexes it with adapter positions.
     */
    var itemList: ArrayList<MySiteInfoGatewayBean>? = null

    /**
     * Dates in yyyy-MM-dd form, as the format conversions in initView and onClick expect. Defaults
     * run from the first of the current month to today; the time dialog overwrites both.
     */
    var startTime: String = ""
    var endTime: String = ""

    /**
     * Last chart payload built by refreshChart. If JSON parsing fails, the previous value stays
     * and is sent again.
     */
    private var mData: JSONObject? = null
    /**
     * Becomes true only in onPageFinished, after initCharts has been called. Until then, chart
     * updates go through mHandler.
     */
    var mIsWebInited: Boolean = false

    private var stateDialog: StateDialog? = null

    private var viewModel: SiteInfoViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_site_info)
        stateDialog = StateDialog(this)
        viewModel = ViewModelProviders.of(this)[SiteInfoViewModel::class.java].apply {
            // Both error streams show the same error dialog; null values are ignored.
            error.observe(this@MySiteInfoActivity) { msg -> msg?.let { stateDialog?.show(msg, R.drawable.ic_login_error_hint) } }
            errorStringRes.observe(this@MySiteInfoActivity) { msgId ->
                msgId?.let {
                    val message = getString(msgId)
                    stateDialog?.show(message, R.drawable.ic_login_error_hint)
                }
            }
            deleteGwSuccessLiveData.observe(this@MySiteInfoActivity) {
                stateDialog?.show(getString(R.string.delete_successful), R.drawable.ic_success)
                // Reloads the list with an empty model filter, the same call used for the first
                // load, so the deleted gateway disappears.
                presenter?.getGatewayList(sid, "")
            }
            notLoggedIn.observe(this@MySiteInfoActivity) {
                val intent = Intent(this@MySiteInfoActivity, MainActivity::class.java).apply {
                    putExtra("logout", true)
                    // CLEAR_TASK with NEW_TASK leaves MainActivity as the only activity, with the
                    // logout extra set.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                finish()
            }
        }
        initView()
    }

    private fun initView() {
        mySiteInfoBean = MySiteInfoBean()
        allList = ArrayList()
        itemList = ArrayList()
        mySiteInfoModelsBean = MySiteInfoModelsBean()
        sid = intent.getStringExtra(Constants.APP_PROJECT) ?: ""
        title = intent.getStringExtra("title") ?: ""
        topRadioGroup.setOnCheckedChangeListener(this)
        barRadioGroup.setOnCheckedChangeListener(this)
        viewPager.setOnPageChangeListener(this)
        selectModelsTV.setOnClickListener(this)
        backTV.setOnClickListener(this)
        refreshIV.setOnClickListener(this)
        gatewayRecyclerView.layoutManager = LinearLayoutManager(this)
        gatewayListAdapter = MySiteInfoGatewayListAdapter()
        // Shares the reference, so clear/addAll in showSiteInfoGatewayList followed by
        // notifyDataSetChanged is enough to refresh rows.
        gatewayListAdapter!!.list = itemList
        gatewayListAdapter!!.onRecyclerTypeTwoListener = this
        gatewayRecyclerView.adapter = gatewayListAdapter
        gatewayListAdapter!!.notifyDataSetChanged()
        titleTV.text = title
        // Appends "-01" to the year-month string, so a month value of yyyy-MM gives yyyy-MM-01,
        // the first day of the current month.
        startTime =
            StringUtil.formatStringDataMonth(System.currentTimeMillis()) + '-'.toString() + "01"
        endTime = StringUtil.formatStringDataV2(System.currentTimeMillis())

        mSelfWebView.loadUrl("file:///android_asset/qs_inv_chart.html")
        mSelfWebView.setOnTouchListener(object : View.OnTouchListener {
            private var lastX = 0
            private var lastY = 0

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        val intent = Intent(this@MySiteInfoActivity, MySiteInfoChartActivity::class.java)
                        intent.putExtra("title", title)
                        intent.putExtra("model", "")
                        intent.putExtra("siteId", sid)
                        // Before showSiteInfo runs, mySiteInfoBean is the empty bean created at
                        // the start of initView.
                        intent.putExtra("id", mySiteInfoBean!!.siteInformation.id)
                        startActivity(intent)
                    }
                    else -> {
                    }
                }
                return false
            }
        })
        mSelfWebView.setWebViewClient(object : WVJBWebViewClient(mSelfWebView) {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                try {
                    //js代码调用页面上面的js方法
                    val json = JSONObject()
                    var height = mSelfWebView.measuredHeight.toFloat()
                    //向js代码那面传入数据
                    json.put("height", DensityUtils.px2dp(this@MySiteInfoActivity, height))
                    mSelfWebView.callHandler("initCharts", json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Set after initCharts so queued data never reaches the page before the charts
                // exist.
                mIsWebInited = true
            }
        })

        presenter = MySiteInfoPresenter(this)
        presenter!!.apply {
            // attachView comes before the requests so their results have a view to report to.
            attachView(this@MySiteInfoActivity)
            // Uses the same arguments as the pacRB option: a line chart in kW.
            getModeChart(sid, 1, 5, CHART_TYPE_LINE, true, true, "kW")
            getSiteInfo(sid, startTime, endTime)
            getGatewayList(sid, "")
            getModelsList(sid)
        }
        // Produces a label of the form MM/dd-MM/dd(kWh) from the two yyyy-MM-dd dates.
        selectTimeRB.text =
            StringUtil.onChangeTimeFormat(startTime, "yyyy-MM-dd", "MM/dd") + '-'.toString() +
                    StringUtil.onChangeTimeFormat(endTime, "yyyy-MM-dd", "MM/dd") + "(kWh)"
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backTV -> {
                finish()
            }
            R.id.refreshIV -> {
                val selectTimeDialog = SelectTimeDialog
                    .SelectTimeDialogBuilder(this, 30, object : SelectTimeDialog.OnClick {
                        override fun onClick(start: String, end: String) {
                            startTime = start
                            endTime = end

                            // The reload depends on the checked option. selectTimeRB reloads the
                            // bar chart for the new range. pacRB reloads the line chart, whose
                            // arguments do not include the dates. With month or year checked, the
                            // chart is not reloaded; only the site info and label change.
                            if(selectTimeRB.isChecked){
                                presenter?.onMySiteChartSelectTime(sid,start, end, CHART_TYPE_BAR, "kWh")
                            }else if(pacRB.isChecked){
                                presenter?.getModeChart(sid, 1, 5, CHART_TYPE_LINE, true, true, "kW")
                            }
                            presenter!!.getSiteInfo(sid, start, end)
                            selectTimeRB.text =
                                StringUtil.onChangeTimeFormat(start, "yyyy-MM-dd", "MM/dd") + '-'.toString() +
                                        StringUtil.onChangeTimeFormat(end, "yyyy-MM-dd", "MM/dd") + "(kWh)"
                            // Passes the fields just updated, which equal start and end.
                            presenter!!.onChangeTextTime(startTime, endTime)
                        }

                    })
                SelectTimeDialog(selectTimeDialog)
            }
            R.id.selectModelsTV -> {
                if (mySiteInfoModelsBean != null) {
                    // getModelsList appends an "all models" entry, so once models have loaded the
                    // list holds at least one item. Before that, the empty default bean keeps the
                    // picker closed.
                    if (mySiteInfoModelsBean!!.models.size != 0) {
                        val selectMySiteGatewayModelPup = SelectMySiteGatewayModelPup
                            .SelectMySiteGatewayModelPupBuilder(this, selectModelsTV,
                                mySiteInfoModelsBean!!.models, object : SelectMySiteGatewayModelPup.OnClick {
                                    override fun onClick(string: String) {
                                        // The chosen text is used both as the filter and as the
                                        // label. For the appended "all models" entry, the
                                        // localized string itself is sent as the filter.
                                        presenter!!.getGatewayList(sid, string)
                                        selectModelsTV.text = string
                                    }

                                })
                        SelectMySiteGatewayModelPup(selectMySiteGatewayModelPup)
                    }
                }
            }
        }
    }

    /**
     * Receives changes from both topRadioGroup and barRadioGroup. pacRB, monthRB and yearRB differ
     * only in the arguments passed to getModeChart. deviceRB and eventRB open other screens and
     * leave the chart as it is.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.pacRB -> {
                presenter!!.getModeChart(sid, 1, 5, CHART_TYPE_LINE, true, true, "kW")
            }
            R.id.monthRB -> {
                presenter!!.getModeChart(sid, 2, 1, CHART_TYPE_BAR, false, false, "kWh")
            }
            R.id.yearRB -> {
                presenter!!.getModeChart(sid, 2, 2, CHART_TYPE_BAR, true, true, "kWh")
            }
            R.id.deviceRB -> {
                val intent = Intent(this, DeviceListActivity::class.java)
                intent.putExtra("siteid", sid)
                startActivity(intent)
            }
            R.id.eventRB -> {
                val intent = Intent(this, EventActivity::class.java)
                intent.putExtra("siteid", sid)
                startActivity(intent)
            }
            R.id.selectTimeRB -> {
                presenter!!.onMySiteChartSelectTime(sid, startTime, endTime, CHART_TYPE_BAR, "kWh")
            }
        }
    }

    /**
     * An empty type means a tap on an inverter row, with childPosition indexing that gateway's
     * inverters. "setting" and "deleteGw" are actions on the gateway row itself.
     */
    override fun onItemClickListener(position: Int, childPosition: Int, type: String) {
        if (TextUtils.isEmpty(type)) {
            // Stale or out-of-range positions return silently because getOrNull is used.
            val bean: MySiteInfoGatewayBean = itemList?.getOrNull(position) ?: return
            // Only gateways whose thirdParty is "0" open an inverter; the else branch shows the
            // gateway-offline tip for every other value.
            if (bean.thirdParty == "0") {
                val inv: MySiteInfoGatewayInvertersBean = bean.inverters?.getOrNull(childPosition) ?: return
                // Status 5 shows the inverter-offline tip instead of opening anything.
                if (inv.status == 5) {
                    showTipsByDialog(getString(R.string.common_inverter_offine))
                    return
                }
                if (inv.productBrandType == "2") {
                    // Brand type "2" opens the settings screen only if one of the three permission
                    // flags is set; otherwise the tap does nothing.
                    if (SharedPrefUtil.with(this).getBooleanEntity(Constants.expertReadRegister) ||
                            SharedPrefUtil.with(this).getBooleanEntity(Constants.limitedReadRegisters) ||
                            SharedPrefUtil.with(this).getBooleanEntity(Constants.upgradeFirmware)
                    ) {
                        val intent = Intent(this, NewInverterSettingActivity::class.java)
                        val bundle = Bundle().apply {
                            putSerializable("inverter", itemList!![position].inverters!![childPosition] as Serializable)
                        }
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                } else {
                    // Continues only when modbusId parses as an Int and gatewayLocationId is
                    // non-null; otherwise nothing happens. The repository and protocol number are
                    // static state set before InvMainActivity starts.
                    inv.modbusId.toIntOrNull()?.let { modbusId ->
                        inv.gatewayLocationId?.let {
                            InvRepository.repository =
                                NetworkInvRepository(
                                    modbusId,
                                    it,
                                    inv.model,
                                    inv.sn,
                                    inv.statusEn,
                                    inv.id
                                )
                            // A non-numeric versionNumber becomes -1.
                            ProtocolManager.currentProtocolNumber = inv.versionNumber.toLongOrNull() ?: -1L
                            startActivity(Intent(this@MySiteInfoActivity, InvMainActivity::class.java))
                        }
                    }
                }
            } else {
                showTipsByDialog(getString(R.string.cm_gw_offline))
            }
        } else if (type == "setting") {
            val intent = Intent(this, MySiteSettingDetailActivity::class.java)
            val bundle = Bundle()
            // Indexes with [] rather than getOrNull, so the position must be valid here.
            itemList?.let {
                bundle.putString("DEVICE_ID", it[position].id)
                bundle.putSerializable(Constants.APP_PROJECT, it[position])
            }
            intent.putExtras(bundle)
            startActivity(intent)
        } else if (type == "deleteGw") {
            val deleteHintDialog = DeleteHintDialog.DeleteHintDialogBuilder(
                this,
                getString(R.string.sitelist_remove_confirm_title), object : DeleteHintDialog.OnClick {
                    override fun onClick() {
                        // A null id or a missing viewModel shows the remove-failed toast; on
                        // success the deleteGwSuccessLiveData observer reloads the list.
                        itemList?.get(position)?.id?.let { id ->
                            viewModel?.let {
                                it.deleteGw(id)
                            } ?: this@MySiteInfoActivity.showTipsByToast(getString(R.string.remove_fail))
                        } ?: this@MySiteInfoActivity.showTipsByToast(getString(R.string.remove_fail))
                    }
                })
            DeleteHintDialog(deleteHintDialog)
        }
    }

    private fun onCreateDot() {
        // Removing the views and clearing dotViews together keeps index i in dotViews matching
        // child i of dotView.
        dotView.removeAllViews()
        // Old indicators are detached above, so drop them from the list as well
        dotViews.clear()
        val layoutParams = LinearLayout.LayoutParams(resources.getDimensionPixelOffset(R.dimen.x8), resources.getDimensionPixelOffset(R.dimen.x8))
        layoutParams.setMargins(resources.getDimensionPixelOffset(R.dimen.x5), 0, resources.getDimensionPixelOffset(R.dimen.x5), 0)
        // Always three dots, with the first one active, whatever the number of pages;
        // onPageSelected maps pages onto them by modulo.
        for (i in 0..2) {
            val imageView = ImageView(this)
            if (i == 0) {
                imageView.setBackgroundResource(if (status == "2") R.drawable.bg_view_page_dot_true else R.drawable.bg_view_page_dot_red_true)
            } else {
                imageView.setBackgroundResource(R.drawable.bg_view_page_dot_false)
            }
            imageView.layoutParams = layoutParams
            dotViews.add(imageView)
            dotView.addView(imageView)
        }
    }

    /**
     * Every data point is recoloured and the type is stored before Gson serialises the bean. The
     * JSON is re-parsed into a JSONObject because the bridge handler is given a JSONObject.
     */
    override fun refreshChart(scb: NewSiteChartBean, type: String) {
        val list: ArrayList<NewSiteChartBean.DataBean> = scb.list
        for (i in 0 until list.size) {
            list[i].color = "#ff5a22"
        }
        scb.settType(type)
        val json = Gson().toJson(scb)
        try {
            mData = JSONObject(json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (mIsWebInited) {
            mSelfWebView.callHandler("updateChartsData", mData)
        } else {
            val msg = Message.obtain()
            msg.what = WAIT_WEBVIEW_INIT
            msg.obj = mData
            // When the page is not ready, the payload is posted with a 100 ms delay; mHandler
            // keeps re-posting it until the page is ready.
            mHandler.sendMessageDelayed(msg, 100)
        }
    }


    override fun onViewPage(list: ArrayList<View>) {
        adapter = MySiteInfoViewPageAdapter()
        adapter!!.views = list
        viewPager.adapter = adapter
    }

    override fun showSiteInfo(bean: MySiteInfoBean) {
        mySiteInfoBean = bean
        // The presenter builds the pages from the new bean and refreshes the time texts.
        presenter!!.onViewPage(bean)
        presenter!!.onChangeTextTime(startTime, endTime)
        // "2" is green, "4" red and "3" grey; any other status keeps the previous colours.
        when (bean.siteInformation.siteStatus) {
            "2" -> {
                titleRL.setBackgroundColor(ContextCompat.getColor(this, com.kcode.bottomlib.R.color.green))
                selectModelsTV.setBackgroundResource(R.drawable.bg_my_site_model_status_green)
            }
            "4" -> {
                titleRL.setBackgroundColor(ContextCompat.getColor(this, com.j1adong.library.R.color.red))
                selectModelsTV.setBackgroundResource(R.drawable.bg_my_site_model_status_red)
            }
            "3" -> {
                titleRL.setBackgroundColor(ContextCompat.getColor(this, com.kcode.bottomlib.R.color.grey))
                selectModelsTV.setBackgroundResource(R.drawable.bg_my_site_model_status_gray)
            }
        }
        // Assigned before onCreateDot so the first dot takes the colour of the new status.
        status = bean.siteInformation.siteStatus
        onCreateDot()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageSelected(position: Int) {
        for (i in 0 until dotViews.size) {
            // Wraps positions onto the three dots: with three dots, page 4 highlights dot 1.
            if (i == position % dotViews.size) {
                dotViews[i].setBackgroundResource(if (status == "2") R.drawable.bg_view_page_dot_true else R.drawable.bg_view_page_dot_red_true)
            } else {
                dotViews[i].setBackgroundResource(R.drawable.bg_view_page_dot_false)
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun showSiteInfoGatewayList(list: ArrayList<MySiteInfoGatewayBean>) {
        // Clearing and refilling the shared list keeps the adapter's reference valid. Both hint
        // labels get the same update time.
        itemList!!.clear()
        itemList!!.addAll(list)
        gatewayListAdapter!!.notifyDataSetChanged()
        hintTV.text = getString(R.string.sitedetail_last_updated) + " " + CommApi.getCurrentTimeZoneTime()
        topHintTV.text = getString(R.string.sitedetail_last_updated) + " " + CommApi.getCurrentTimeZoneTime()
    }

    override fun getModelsList(bean: MySiteInfoModelsBean) {
        mySiteInfoModelsBean = bean
        // Adds the "all models" choice at the end of each newly received bean's list.
        mySiteInfoModelsBean!!.models.add(getString(R.string.sitedetail_all_model))
    }

    /**
     * Uses the same wait-for-page logic as refreshChart, but the JSON arrives already built.
     */
    override fun onChangeChartData(json: JSONObject) {
        if (mIsWebInited) {
            mSelfWebView!!.callHandler("updateChartsData", json)
        } else {
            val msg = Message.obtain()
            msg.what = WAIT_WEBVIEW_INIT
            msg.obj = json
            mHandler.sendMessageDelayed(msg, 100)
        }
    }

    /**
     * The no-argument Handler uses the Looper of the thread that creates the activity. A message
     * that finds the page not ready is copied into a new Message and re-posted after 100 ms,
     * because the handled message is recycled once handleMessage returns. Retries continue until
     * the page loads or onDestroy removes them.
     */
    internal var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                WAIT_WEBVIEW_INIT -> {
                    if (!mIsWebInited) {
                        val message = Message.obtain()
                        message.what = WAIT_WEBVIEW_INIT
                        message.obj = msg.obj
                        sendMessageDelayed(message, 100)
                    } else {
                        mSelfWebView!!.callHandler("updateChartsData", msg.obj)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending retries are removed before the WebView is destroyed, so no queued callHandler
        // runs on a destroyed view.
        mHandler.removeCallbacksAndMessages(null)
        mSelfWebView.destroy()
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }

}
