/*
 * Shows a chart drawn by a local HTML page inside a bridged WebView and fills it with data from
 * InvChartViewModel. Once the page finishes loading, it calls the page's initCharts handler with
 * the view height in dp and a ZH or EN locale. onActivityCreated sends each result from the
 * fragment-scoped view model to the page's updateOptions handler, and turns an activity-wide
 * refresh signal into a new fetch. Subclasses choose the registers and chart type in
 * startGetChartData, which runs on every resume and on each refresh signal while the fragment is
 * visible.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.webview.WVJBWebView
import com.dordatia.operator.webview.WVJBWebViewClient
import com.j1adong.library.utils.DensityUtils
import org.json.JSONObject

abstract class InvChartFragment : Fragment() {
    private var chartWebView: WVJBWebView? = null
    private var chartProgressBar: ProgressBar? = null
    private var tipsTv: TextView? = null
    private var viewModel: InvChartViewModel? = null
    private var activityViewModel: NoScreenChartViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.bank_chart_webview_fragment, container, false)
        chartWebView = view.findViewById(R.id.chartWebView)
        chartProgressBar = view.findViewById(R.id.chartProgressBar)
        tipsTv = view.findViewById(R.id.tipsTv)
        chartWebView?.loadUrl("file:///android_asset/chart.html")

        // Setup waits for the page to load because initCharts lives in the page script; the
        // progress bar shown here stays until the first updateOptions result hides it.
        chartWebView?.setWebViewClient(object : WVJBWebViewClient(chartWebView) {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The page can finish after the fragment has detached; px2dp needs the host
                // activity, so setup is skipped when there is none.
                if (activity == null) return
                var json = JSONObject()
                json.put(
                    "height",
                    DensityUtils.px2dp(
                        this@InvChartFragment.activity,
                        chartWebView?.measuredHeight?.toFloat() ?: 0.0f
                    )
                )
                json.put("locale", if (CommonUtil.languageIsChinese()) "ZH" else "EN")

                chartWebView?.callHandler("initCharts", json)
                chartProgressBar?.visibility = View.VISIBLE
                tipsTv?.visibility = View.GONE
            }
        })
        return view
    }

    abstract fun startGetChartData(viewModel: InvChartViewModel)

    /**
     * viewModel is assigned in onActivityCreated, so a resume before that fetches nothing; after
     * that, every resume refetches the chart.
     */
    override fun onResume() {
        super.onResume()
        viewModel?.let {
            startGetChartData(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(InvChartViewModel::class.java).apply {
            this.refreshChartLiveData.observe(viewLifecycleOwner, {
                chartWebView?.callHandler("updateOptions", it)
                chartProgressBar?.visibility = View.GONE
            })
        }

        activity ?: return
        activityViewModel = ViewModelProviders.of(activity!!).get(NoScreenChartViewModel::class.java)
            .apply {
                // The signal lives in the activity-scoped view model, so each chart fragment
                // observing it gets the signal, but only visible ones refetch.
                this.notifyChildFragmentRefresh?.observe(viewLifecycleOwner, {
                    if (isVisible) {
                        viewModel?.let {
                            startGetChartData(it)
                        }
                    }
                })
            }
    }
}
