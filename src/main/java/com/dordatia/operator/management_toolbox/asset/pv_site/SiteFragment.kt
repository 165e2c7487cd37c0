/*
 * Shows a summary of PV sites of one type: counters and totals as text, plus a monthly energy bar
 * chart drawn by a local HTML page inside a WebView bridge. The site type arrives as a fragment
 * argument and is passed to the view model and to the activities opened from this screen.
 * onViewCreated sets up the swipe refresh and calls getAsset. getAsset observes a summary source
 * that fills the text views, and a chart source that refills xList/yList and pushes them to the
 * page through showChart. Because the page may finish loading before or after the chart data
 * arrives, onPageFinished initialises the chart and then replays the lists. Error and logout
 * observers share the summary path's duty of stopping the refresh spinner, and all Tips calls are
 * forwarded to one TipsDelegate.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.management_toolbox.home.AllEventActivity
import com.dordatia.operator.management_toolbox.util.DateChart
import com.dordatia.operator.smart_link.ui.BaseFragment
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.webview.WVJBWebView
import com.dordatia.operator.webview.WVJBWebViewClient
import com.google.android.material.card.MaterialCardView
import com.j1adong.library.utils.DensityUtils
import org.json.JSONArray
import org.json.JSONObject

class SiteFragment : BaseFragment(), Tips {
    
    companion object {
        @JvmStatic
        fun newInstance(siteType: Int): SiteFragment {
            val fragment = SiteFragment()
            val bundle = Bundle()
            bundle.putInt("SITE_TYPE", siteType)
            fragment.arguments = bundle
            return fragment
        }
    }
    
    /**
     * Stays 0 until onCreateView reads the argument, so the view model and any launched activity
     * only see the real type after that.
     */
    private var siteType: Int = 0
    private lateinit var siteSummaryViewModel: SiteSummaryViewModel
    private lateinit var refresh: SwipeRefreshLayout
    private var chartWebView: WVJBWebView? = null
    private val tipsDelegate = TipsDelegate()
    /**
     * xList and yList are parallel: index i pairs a timestamp with its value. Both the chart
     * observer and onPageFinished read them, so they hold the last received points.
     */
    var xList = ArrayList<Long>()
    var yList = ArrayList<Double>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            WVJBWebView(it).destroy()
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pv_site, container, false)
        
        // Bundle.getInt yields 0 for a missing key, and the elvis gives 0 when there are no
        // arguments at all.
        siteType = arguments?.getInt("SITE_TYPE") ?: 0
        
        view.findViewById<MaterialCardView>(R.id.gotoPvSiteList).setOnClickListener {
            context?.let {
                val intent = Intent(it, PvSiteListActivity::class.java)
                intent.putExtra("SITE_TYPE", siteType)
                startActivity(intent)
            }
        }
        
        siteSummaryViewModel = ViewModelProviders.of(this).get(SiteSummaryViewModel::class.java)
        chartWebView = view.findViewById(R.id.chartWebView)
        chartWebView?.loadUrl("file:///android_asset/chart.html")
        chartWebView?.let { webView ->
            webView.webViewClient = object : WVJBWebViewClient(webView) {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    if (activity != null) {
                        val json = JSONObject()
                        json.put(
                            "height",
                            DensityUtils.px2dp(activity, chartWebView?.measuredHeight?.toFloat() ?: 0F)
                        )
                        // The chart locale is "ZH" when the app language is Chinese; every other
                        // language maps to "EN".
                        json.put("locale", if (CommonUtil.languageIsChinese()) "ZH" else "EN")
                        chartWebView?.callHandler("initCharts", json)
                        // Sends whatever points are already collected; if the chart data has not
                        // arrived, this pushes an empty series and the chart observer sends the
                        // real data later.
                        showChart(xList, yList)
                    }
                }
            }
        }
        
        return view
    }
    
    /**
     * Called once from onViewCreated and again on each swipe refresh. Each call starts two
     * coroutines, and each coroutine registers an observer tied to the view lifecycle.
     */
    fun getAsset() {
        // 获取站点汇总信息
        lifecycleScope.launchWhenCreated {
            siteSummaryViewModel.getSiteSummary(siteType).observe(viewLifecycleOwner) {
                activity?.cancelTips()
                // refresh is lateinit; onViewCreated assigns it before its first getAsset call, so
                // this access is initialised.
                refresh.isRefreshing = false
                view?.apply {
                    findViewById<AppCompatTextView>(R.id.tv2).text =
                        it?.splitInstalledCapacity ?: ""
                    findViewById<AppCompatTextView>(R.id.onlineSiteTv).text =
                        it?.splitEToday ?: ""
                    findViewById<AppCompatTextView>(R.id.abnormalCountTv).text =
                        it?.splitETotal
                    findViewById<AppCompatTextView>(R.id.tv4).text = it?.counter?.alarm?.toString() ?: ""
                    findViewById<AppCompatTextView>(R.id.alertsCountTv).text =
                        ((it?.totalIncome?.toString() ?: "") + (it?.splitTotalIncomeUnit ?: ""))
                    // The capacity unit falls back to "kWp" when the summary gives none.
                    findViewById<AppCompatTextView>(R.id.tv1).text =
                        "${getString(R.string.common_Rated)} ${it?.splitInstalledCapacityUnit ?: ("kWp")}"
                    findViewById<AppCompatTextView>(R.id.onlineTv).text =
                        "${getString(R.string.lcd_today)} ${it?.splitETodayUnit ?: ""}"
                    findViewById<AppCompatTextView>(R.id.abnormalTv).text =
                        "${getString(R.string.common_e_total)} ${it?.splitETotalUnit ?: ""}"
                    findViewById<AppCompatTextView>(R.id.siteCountTv).text =
                        it?.counter?.site?.toString() ?: ""
                    findViewById<AppCompatTextView>(R.id.devCountTv).text =
                        it?.counter?.device?.toString() ?: ""
                    findViewById<AppCompatTextView>(R.id.userCountTv).text =
                        it?.counter?.user?.toString() ?: ""
                    findViewById<AppCompatTextView>(R.id.alertsTv).text =
                        getString(R.string.common_REVENUE) + ": " + (it?.currencyUnit ?: "")
                }
            }
        }
        
        // 获取月度发电曲线
        lifecycleScope.launchWhenCreated {
            siteSummaryViewModel.getSiteChart(siteType).observe(viewLifecycleOwner) {
                view?.apply {
                    findViewById<ProgressBar>(R.id.chartProgressBar).visibility = View.GONE
                    findViewById<AppCompatTextView>(
                        R.id.lastUpdateTime
                    ).text =
                        ("kWh." + getString(R.string.common_unit_days) + " ${getString(R.string.sitedetail_last_updated)} ${it?.monthEnergyChart?.updatedAtStr}")
                    // Clearing first makes each result replace the previous points rather than
                    // append to them. A null chart leaves both lists empty.
                    xList.clear()
                    yList.clear()
                    it?.monthEnergyChart?.chart?.forEach {
                        // A point whose x DateChart.parseTime cannot parse is skipped. A y value
                        // that is missing or not numeric becomes 0.0.
                        val time = DateChart.parseTime(it?.x)
                        // Example: chart entries with x "a" (parsable) and "b" (not) and y "3.5"
                        // and "x" keep only the first point, giving xList [t] and yList [3.5].
                        if (time != null) {
                            xList.add(time)
                            yList.add(it?.y?.toDoubleOrNull() ?: 0.0)
                        }
                    }
                    showChart(xList, yList)
                }
            }
        }
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 设置刷新
        refresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).apply {
            setOnRefreshListener { getAsset() }
            setColorSchemeResources(R.color.colorPrimary)
            // The spinner shows on first display until the summary observer or an error or logout
            // observer turns it off; the chart observer never stops it.
            isRefreshing = true
        }
        
        // 获取展示wiget 数据
        siteSummaryViewModel.apply {
            
            // The data requests start before the error observers below are attached.
            getAsset()
        
            error_2.observe(viewLifecycleOwner, {
                activity?.cancelTips()
                refresh.isRefreshing = false
                it?.let {
                    activity?.showTipsByDialog(it, R.drawable.ic_login_error_hint)
                }
            })
            errorStringRes_2.observe(viewLifecycleOwner, {
                activity?.cancelTips()
                refresh.isRefreshing = false
                it?.let {
                    activity?.showTipsByDialog(
                        getString(it),
                        R.drawable.ic_login_error_hint
                    )
                }
            })
            
            notLoggedIn.observe(viewLifecycleOwner, {
                activity?.cancelTips()
                refresh.isRefreshing = false
                // On a not-logged-in signal, the app returns to MainActivity with the "logout"
                // extra in a fresh task, so Back cannot reach this screen; the hosting activity is
                // then finished.
                startActivity(Intent(activity, MainActivity::class.java).apply {
                    putExtra("logout", true)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                activity?.finish()
            })
        }
        
        view.findViewById<View>(R.id.event).setOnClickListener {
            startActivity(
                Intent(activity, AllEventActivity::class.java).apply {
                    putExtra("SITE_TYPE", siteType)
                }
            )
        }
    }
    
    /**
     * The chart WebView is destroyed here, when the fragment is destroyed, not when its view is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        chartWebView?.destroy()
        activity?.cancelTips()
    }
    
    /**
     * Turns the parallel lists into pairs [[x0, y0], [x1, y1], ...] inside the "data" of the first
     * series of a fixed bar-chart options object, then passes that object to the page's
     * "updateOptions" handler. For example, x [t1, t2] and y [3.5, 0.0] give [[t1, 3.5], [t2,
     * 0.0]]. A y list shorter than x puts JSON null as the missing values.
     */
    private fun showChart(xData: List<Long>, yData: List<Double>) {
        
        val data = JSONArray()
        for (i in xData.indices) {
            val item = JSONArray()
            item.put(xData[i])
            item.put(yData.getOrNull(i))
            data.put(item)
        }
        
        // A fixed template with one bar series whose empty "data" array is replaced below. The x
        // axis is of time type, so each x is a timestamp.
        val options =
            "{\"grid\":{\"width\":\"auto\",\"height\":\"95%\",\"top\":\"5%\",\"right\":\"3%\",\"left\":\"2%\",\"containLabel\":true},\"tooltip\":{\"trigger\":\"axis\",\"axisPointer\":{\"type\":\"shadow\"}},\"xAxis\":{\"type\":\"time\"},\"yAxis\":{\"type\":\"value\",\"splitLine\":{\"show\":false}},\"series\":[{\"data\":[],\"type\":\"bar\"}],\"color\":[\"#019944\"]}"
        
        val obj = JSONObject(options)
        // On failure the chart is updated with an empty series
        try {
            obj.getJSONArray("series").getJSONObject(0).put("data", data)
        } catch (e: Throwable) {
        }
        // Does nothing while chartWebView is null.
        chartWebView?.callHandler("updateOptions", obj)
    }
    
    /**
     * Each Tips member forwards to tipsDelegate; `with` brings the delegate into scope so its
     * Context extension members are called on this same Context receiver.
     */
    override fun Context.cancelTips() {
        with(tipsDelegate) {
            cancelTips()
        }
    }
    
    override fun Context.showLoading(msg: String) {
        with(tipsDelegate) {
            showLoading(msg)
        }
    }
    
    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        with(tipsDelegate) {
            showTipsByDialog(msg, iconRes)
        }
    }
    
    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        with(tipsDelegate) {
            showTipsByToast(msg, duration, iconRes)
        }
    }
    
    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: ((dialog: CupertinoDialog) -> Unit)?
    ) {
        with(tipsDelegate) {
            showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener)
        }
    }
}
