/*
 * Shows the cloud's reply for a gateway serial number as pretty-printed JSON, and when that reply
 * carries a siteId it asks for that site's chart and draws it in a local HTML page inside a
 * JavaScript-bridge WebView. The scan-info request, the chart request and the page load run
 * independently, so chart data that arrives before the page has loaded is held in pendingChart and
 * pushed to the page from onPageFinished.
 */
package com.dordatia.operator.ui.activity

import android.os.Bundle
import android.widget.TextView
import com.dordatia.operator.R
import com.dordatia.operator.presenter.GPRSGatewayPresenter
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.GPRSGatewayView
import com.dordatia.operator.webview.WVJBWebView
import com.dordatia.operator.webview.WVJBWebViewClient
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import android.webkit.WebView
import org.json.JSONObject

/**
 * What the cloud knows of a scanned gateway serial number (extra Constants.APP_PROJECT): the scan
 * result, and today's chart when a chart is loaded.
 */
class GPRSGatewayActivity : BaseActivity(), GPRSGatewayView {

    private var presenter: GPRSGatewayPresenter? = null
    private var infoTV: TextView? = null
    private var chartWebView: WVJBWebView? = null
    private var pageLoaded = false
    /**
     * Holds only the latest chart that arrived before the page loaded; a newer one replaces an
     * older one not yet shown.
     */
    private var pendingChart: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gprs_gateway)
        val sn = intent.getStringExtra(Constants.APP_PROJECT) ?: ""
        findViewById<TextView>(R.id.backTV).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleTV).text = sn
        infoTV = findViewById(R.id.scanInfoTV)
        chartWebView = findViewById<WVJBWebView>(R.id.chartWebView)?.apply {
            webViewClient = object : WVJBWebViewClient(this) {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    pageLoaded = true
                    // Sends the early chart now that the page can take it; clearing it afterwards
                    // stops it being sent twice.
                    pendingChart?.let { chartWebView?.callHandler("updateChartsData", it) }
                    pendingChart = null
                }
            }
            loadUrl("file:///android_asset/qs_inv_chart.html")
        }

        presenter = GPRSGatewayPresenter(this)
        presenter!!.attachView(this)
        // An empty serial number sends no request, so neither the info text nor the chart is
        // filled.
        if (sn.isNotEmpty()) {
            presenter!!.getScanInfo(sn)
        }
    }

    override fun getScanInfo(scanInfo: Any?) {
        // A null reply shows a dash placeholder; any other reply is serialised by Gson with pretty
        // printing, whatever its type.
        infoTV?.text = if (scanInfo == null) "- -" else GsonBuilder().setPrettyPrinting().create().toJson(scanInfo)
        // Today's chart of the site the gateway belongs to.
        (scanInfo as? JsonObject)?.get("siteId")?.takeIf { it.isJsonPrimitive }?.let {
            // Only a JsonObject reply whose siteId is a primitive (number or string) leads to a
            // chart request; asString turns a numeric id into text.
            presenter?.getModeChart(it.asString, 1, "line")
        }
    }

    override fun onChangeChartData(json: JSONObject?) {
        // A null chart reply is ignored, leaving any shown or pending chart in place.
        json ?: return
        if (pageLoaded) {
            chartWebView?.callHandler("updateChartsData", json)
        } else {
            pendingChart = json
        }
    }

    override fun onDestroy() {
        presenter?.detachView()
        chartWebView?.destroy()
        super.onDestroy()
    }
}
