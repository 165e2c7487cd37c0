/*
 * Base class for the four energy storage chart pages, each drawing into a local chart.html in a
 * bridged web view. When the page finishes loading, initCharts receives the view height in dp and
 * a locale. Data comes from a fragment-scoped EsChartViewModel, and each value from
 * refreshChartLiveData is forwarded to updateOptions. Subclasses choose what to fetch in
 * startGetChartData. It runs on every resume, and also when the activity-scoped
 * EnergyStorageChartViewModel signals a refresh while this page is visible.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage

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

abstract class EsChartFragment : Fragment() {

    private var chartWebView: WVJBWebView? = null
    private var chartProgressBar: ProgressBar? = null
    private var tipsTv: TextView? = null

    private var viewModel: EsChartViewModel? = null
    private var activityViewModel: EnergyStorageChartViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.bank_chart_webview_fragment, container, false)
        chartWebView = v.findViewById(R.id.chartWebView)
        chartProgressBar = v.findViewById(R.id.chartProgressBar)
        tipsTv = v.findViewById(R.id.tipsTv)

        chartWebView?.loadUrl("file:///android_asset/chart.html")

        chartWebView?.apply {
            webViewClient = object : WVJBWebViewClient(this) {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // The page can finish after the fragment is detached, and px2dp needs the
                    // activity as its Context.
                    if (activity != null) {
                        JSONObject().apply {
                            // Height falls back to 0 when the web view reference is gone.
                            put("height", DensityUtils.px2dp(activity as Context, chartWebView?.measuredHeight?.toFloat() ?: 0f))
                            // Any language other than Chinese gets EN.
                            put("locale", if (CommonUtil.languageIsChinese()) "ZH" else "EN")
                            chartWebView?.callHandler("initCharts", this)
                            // The progress bar stays visible until chart data reaches
                            // updateOptions.
                            chartProgressBar?.visibility = View.VISIBLE
                            tipsTv?.visibility = View.GONE
                        }
                    }
                }
            }
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        viewModel?.also {
            startGetChartData(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so each page keeps its own chart data, unlike the shared
        // activityViewModel.
        viewModel = ViewModelProviders.of(this).get(EsChartViewModel::class.java)
        viewModel?.apply {
            // Tied to the view lifecycle, so the observer is dropped when the view is destroyed
            // and re-added with the next one.
            refreshChartLiveData.observe(viewLifecycleOwner, Observer {
                chartWebView?.callHandler("updateOptions", it)
                chartProgressBar?.visibility = View.GONE
            })
        }

        activity?.also { c ->
            activityViewModel = ViewModelProviders.of(c).get(EnergyStorageChartViewModel::class.java)
            activityViewModel?.notifyChildFragmentRefresh?.observe(viewLifecycleOwner, Observer {
                // Pages not currently visible skip this signal and fetch on their next onResume
                // instead.
                if (isVisible) {
                    viewModel?.also {
                        startGetChartData(it)
                    }
                }
            })
        }

    }

    abstract fun startGetChartData(viewModel: EsChartViewModel)

}
