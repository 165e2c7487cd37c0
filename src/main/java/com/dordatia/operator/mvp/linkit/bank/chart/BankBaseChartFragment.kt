/*
 * Draws one chart tab in the chart.html WebView page and feeds it the chart JSON published by the
 * parent's BankChartViewModel. When the page finishes loading, initCharts is called with the view
 * height in dp and the locale, and only then is pageReady set. onResume starts a read and
 * resultLiveData delivers the chart. draw either sends the chart through updateOptions or keeps it
 * in pendingChart until the page is ready. timeOutLiveData swaps the spinner for the tips text.
 */
package com.dordatia.operator.mvp.linkit.bank.chart

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.webview.WVJBWebView
import com.dordatia.operator.webview.WVJBWebViewClient
import com.j1adong.library.utils.DensityUtils
import org.json.JSONObject

/**
 * One tab of the bank chart (hour, day, month, year): reads its record range page by page through
 * the parent BankChartFragment's view model and draws the chart it publishes in the chart page.
 */
abstract class BankBaseChartFragment : Fragment() {

    private var chartWebView: WVJBWebView? = null
    private var chartProgressBar: ProgressBar? = null
    private var tipsTv: TextView? = null
    private var pageReady = false
    /**
     * Holds only the latest chart that arrived before the page was ready. A newer chart replaces
     * it, and it is cleared once drawn.
     */
    private var pendingChart: JSONObject? = null

    abstract fun getPageSize(): Int
    abstract fun getStartAddress(): Int
    abstract fun getEndAddress(): Int

    private fun getViewModel(): BankChartViewModel? =
        parentFragment?.let { ViewModelProviders.of(it).get(BankChartViewModel::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bank_base_chart_fragment, container, false)
        chartWebView = view.findViewById(R.id.chartWebView)
        chartProgressBar = view.findViewById(R.id.chartProgressBar)
        tipsTv = view.findViewById(R.id.tipsTv)
        chartWebView?.apply {
            webViewClient = object : WVJBWebViewClient(this) {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // The pixel height is converted to dp with the activity. If the fragment is
                    // detached, the page is never initialised and pageReady stays false.
                    val context = activity ?: return
                    chartWebView?.callHandler("initCharts", JSONObject().apply {
                        put("height", DensityUtils.px2dp(context as Context, chartWebView?.measuredHeight?.toFloat() ?: 0f))
                        put("locale", if (CommonUtil.languageIsChinese()) "ZH" else "EN")
                    })
                    pageReady = true
                    pendingChart?.let { draw(it) }
                }
            }
            loadUrl("file:///android_asset/chart.html")
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getViewModel()?.apply {
            // Only the resumed tab draws, because every chart tab observes the same shared
            // resultLiveData.
            resultLiveData.observe(viewLifecycleOwner, Observer { chart ->
                if (isResumed) draw(chart)
            })
            timeOutLiveData.observe(viewLifecycleOwner, Observer {
                chartProgressBar?.visibility = View.GONE
                tipsTv?.visibility = View.VISIBLE
            })
        }
    }

    /** Each time the tab shows, its range is read again from the first record. */
    override fun onResume() {
        super.onResume()
        chartProgressBar?.visibility = View.VISIBLE
        tipsTv?.visibility = View.GONE
        // The first request is capped at the size of the tab's range. For example, with a page
        // size of 24 and a range of 10 registers, only 10 are asked for.
        getViewModel()?.readRegister(getStartAddress(), minOf(getPageSize(), getEndAddress() - getStartAddress()))
    }

    private fun draw(chart: JSONObject) {
        // Charts that arrive before initCharts has run would reach an uninitialised page, so they
        // are parked until onPageFinished replays them.
        if (!pageReady) {
            pendingChart = chart
            return
        }
        pendingChart = null
        chartWebView?.callHandler("updateOptions", chart)
        chartProgressBar?.visibility = View.GONE
    }
}
