/*
 * Shows one energy-storage site: header text, statistics, a live power-flow panel with status
 * arrows, a one-day bar chart drawn inside a WebView, and a paged, searchable list of gateways,
 * each with its own nested inverter list. All data comes from a ViewModel shared with the host
 * activity. onActivityCreated requests the first page and observes the results, and each site
 * result fills the text views, asks for today's chart in the site's time zone, and replaces or
 * appends gateway rows. The paging state (currentPageIndex, totalPage and key) is shared by
 * refresh, load-more, search and the observers, so each of them resets or advances it before
 * calling getEssSite.
 */
package com.dordatia.operator.management_toolbox.asset.ess_site

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.management_toolbox.asset.gateway.GatewayDetailActivity
import com.dordatia.operator.smart_link.ui.BaseFragment
import com.dordatia.operator.smart_link.ui.item.IItem
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.webview.WVJBWebView
import com.dordatia.operator.webview.WVJBWebViewClient
import com.j1adong.library.utils.DensityUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Tips members come from a TipsDelegate instance through Kotlin interface delegation, and this
 * class uses them for its dialogs and for cancelTips.
 */
class ESSSiteFleetFragment : BaseFragment(), Tips by TipsDelegate() {

    /**
     * Each gateway row shows its type, serial and version text, plus a nested RecyclerView of its
     * inverters. LoadMoreModule supplies the paging footer that the fragment drives.
     */
    class PvSiteGwAdapter : BaseQuickAdapter<GwItem, BaseViewHolder>(R.layout.item_gw_list),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: GwItem) {
            holder.setText(R.id.gwTypeTv, item.name)
            holder.setText(R.id.snValueTv, item.sn)
            holder.setText(R.id.gwVerTv, item.ver)

            // If the row layout has no invRv, binding stops here and the row shows only the
            // gateway's own text.
            val invRv = holder.getViewOrNull<RecyclerView>(R.id.invRv) ?: return
            // A fresh inner adapter is built on every bind, so a recycled row never keeps the
            // previous gateway's inverters.
            val adapter = PvSiteInvAdapter(item.invList)
            // Inner clicks are forwarded with two positions: the gateway row's position, read when
            // the click happens, and the inverter's position inside that row.
            adapter.setOnItemClickListener { adapter, view, position ->
                onSubListItemClickListener?.invoke(adapter, view, holder.adapterPosition, position)
            }
            invRv.adapter = adapter
        }

        /**
         * While this is null, inverter clicks do nothing.
         */
        private var onSubListItemClickListener: ((BaseQuickAdapter<*, *>, View, Int, Int) -> Unit)? =
            null

        fun setOnSubListItemClickListener(block: (BaseQuickAdapter<*, *>, View, Int, Int) -> Unit) {
            onSubListItemClickListener = block
        }

        /**
         * Holds one gateway's inverters. The list is loaded once at construction and never changed
         * afterwards.
         */
        private class PvSiteInvAdapter(invList: List<InvItem>) :
            BaseQuickAdapter<InvItem, BaseViewHolder>(R.layout.item_inv_list) {

            init {
                setList(invList)
            }

            override fun convert(holder: BaseViewHolder, item: InvItem) {
                holder.setText(R.id.modbusIdTv, item.modbusId)
                holder.setText(R.id.invModelTv, item.name)
                holder.setText(R.id.snValueTv, item.sn)
                holder.setText(R.id.verTv, item.ver)
            }
        }
    }

    /**
     * gatewayLocationId and assetAlias are declared in the body, so a data class leaves them out
     * of equals, hashCode and copy. The site observer sets them after construction.
     */
    data class GwItem(
        val gwId: String, override var name: String, var sn: String, var ver: String,
        var invList: List<InvItem>
    ) : IItem {
        /**
         * Every item reports type 0, so both lists use a single row layout.
         */
        override val itemType: Int = 0
        var gatewayLocationId = ""
        var assetAlias = ""
    }

    data class InvItem(
        val invId: String,
        override var name: String,
        var modbusId: String,
        var sn: String,
        var ver: String,
    ) : IItem {
        override val itemType: Int = 0
    }

    /**
     * Created once per fragment, so it outlives view re-creation. It is reattached to the new
     * RecyclerView in onViewCreated.
     */
    private val adapter = PvSiteGwAdapter()
    private var addressTv: AppCompatTextView? = null
    private var launchedTv: AppCompatTextView? = null
    private var cpValueTv: AppCompatTextView? = null
    private var rpValueTv: AppCompatTextView? = null
    private var eTodayValueTv: AppCompatTextView? = null
    private var eTotalValueTv: AppCompatTextView? = null
    private var exportedValueTv: AppCompatTextView? = null
    private var exportedTotalValueTv: AppCompatTextView? = null
    private var lastUpdateTime: AppCompatTextView? = null
    private var chartWebView: WVJBWebView? = null
    /**
     * Power-flow labels come in value/name pairs: tv041/tv042 for PV generation, tv001/tv002 for
     * grid, tv011/tv012 for consumption, and tv021/tv022 for storage.
     */
    private var tv041: AppCompatTextView? = null
    private var tv042: AppCompatTextView? = null
    private var tv011: AppCompatTextView? = null
    private var tv012: AppCompatTextView? = null
    private var tv021: AppCompatTextView? = null
    private var tv022: AppCompatTextView? = null
    private var tv001: AppCompatTextView? = null
    private var tv002: AppCompatTextView? = null
    private var imported_todayvalue: AppCompatTextView? = null
    private var importedTotalValueTv: AppCompatTextView? = null
    private var tv31value: AppCompatTextView? = null
    private var tv32value: AppCompatTextView? = null
    private var tv41value: AppCompatTextView? = null
    private var tv42value: AppCompatTextView? = null
    /**
     * Arrows come in pairs that share one status: arrowIv21/arrowIv2 follow grid,
     * arrowIv12/arrowIv1 follow consumption, and arrowIv32/arrowIv3 follow storage.
     */
    private var arrowIv21: AppCompatImageView? = null
    private var arrowIv2: AppCompatImageView? = null
    private var arrowIv12: AppCompatImageView? = null
    private var arrowIv1: AppCompatImageView? = null
    private var arrowIv32: AppCompatImageView? = null
    private var arrowIv3: AppCompatImageView? = null
    private var viewModel: ESSSiteDetailViewModel? = null
    /**
     * The time zone is replaced with the site's zone before each use, so the formatted date is the
     * site's local date.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Pages are counted from 1. totalPage stays 0 until the first response carries page info.
     */
    private var currentPageIndex = 1
    private var totalPage = 0
    private var refreshLayout: SwipeRefreshLayout? = null
    private var searchView: SearchView? = null
    /**
     * The active search term. Null means the list is requested without a filter.
     */
    private var key: String? = null

    companion object {
        private const val SITE_NAME = "SITE_NAME"

        @JvmStatic
        fun newInstance(siteId: String?, siteName: String?): ESSSiteFleetFragment {
            val fragment = ESSSiteFleetFragment()
            fragment.arguments = Bundle().apply {
                putString("", siteId)
                putString(SITE_NAME, siteName)
            }
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so returning from another screen restores the site name as the
        // title.
        activity?.title = arguments?.getString(SITE_NAME) ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_ess_site, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chartWebView = view.findViewById(R.id.chartWebView)
        // Scoped to the activity, so other fragments of the same activity share this instance. It
        // stays null if the fragment has no activity.
        viewModel = activity?.let {
            ViewModelProviders.of(it).get(ESSSiteDetailViewModel::class.java)
        }
        addressTv = view.findViewById(R.id.addressTv)
        launchedTv = view.findViewById(R.id.launchedTv)
        cpValueTv = view.findViewById(R.id.cpValueTv)
        rpValueTv = view.findViewById(R.id.rpValueTv)
        eTodayValueTv = view.findViewById(R.id.eTodayValueTv)
        eTotalValueTv = view.findViewById(R.id.eTotalValueTv)
        exportedValueTv = view.findViewById(R.id.exportedValueTv)
        exportedTotalValueTv = view.findViewById(R.id.exportedTotalValueTv)
        lastUpdateTime = view.findViewById(R.id.lastUpdateTime)
        tv041 = view.findViewById(R.id.tv041)
        tv042 = view.findViewById(R.id.tv042)
        tv001 = view.findViewById(R.id.tv001)
        tv002 = view.findViewById(R.id.tv002)
        tv011 = view.findViewById(R.id.tv011)
        tv012 = view.findViewById(R.id.tv012)
        tv021 = view.findViewById(R.id.tv021)
        tv022 = view.findViewById(R.id.tv022)
        imported_todayvalue = view.findViewById(R.id.imported_todayvalue)
        importedTotalValueTv = view.findViewById(R.id.importedTotalValueTv)
        tv31value = view.findViewById(R.id.tv31value)
        tv32value = view.findViewById(R.id.tv32value)
        tv41value = view.findViewById(R.id.tv41value)
        tv42value = view.findViewById(R.id.tv42value)
        arrowIv21 = view.findViewById(R.id.arrowIv21)
        arrowIv2 = view.findViewById(R.id.arrowIv2)
        arrowIv12 = view.findViewById(R.id.arrowIv12)
        arrowIv1 = view.findViewById(R.id.arrowIv1)
        arrowIv32 = view.findViewById(R.id.arrowIv32)
        arrowIv3 = view.findViewById(R.id.arrowIv3)
        chartWebView?.loadUrl("file:///android_asset/chart.html")
        chartWebView?.let { webView ->
            webView.webViewClient = object : WVJBWebViewClient(webView) {
                // Once the chart page has loaded, it is initialised with the WebView height
                // converted to dp. Then any series already received are drawn, so chart data that
                // arrived before the page was ready is not lost.
                override fun onPageFinished(view: WebView, url: String) {
                    // Stops when the fragment is detached, because the dp conversion below needs a
                    // context.
                    if (context == null) return
                    super.onPageFinished(view, url)
                    val params = JSONObject()
                    params.put(
                        "height",
                        DensityUtils.px2dp(
                            context,
                            (chartWebView?.measuredHeight ?: 0).toFloat()
                        )
                    )
                    params.put("locale", if (CommonUtil.languageIsChinese()) "" else "")
                    chartWebView?.callHandler("initCharts", params)

                    // Sends the current shared lists, which are still empty if no chart result has
                    // arrived yet.
                    showChart(xList, arrayListOf(yList, yList2))
                }

            }
        }

        view.findViewById<RecyclerView>(R.id.gwRv).adapter = adapter
        adapter.setEmptyView(R.layout.empty_list)
        refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            setColorSchemeResources(R.color.colorPrimary)
        }.also {
            // The spinner shows until the chart observer or one of the error observers turns it
            // off.
            it.isRefreshing = true
        }
        searchView = view.findViewById(R.id.searchView)
        // Pull-to-refresh clears the list and the search, disables load-more while reloading, and
        // requests page 1 with no key. Without a site id no request is made.
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            currentPageIndex = 1
            adapter.setList(null)
            adapter.loadMoreModule.isEnableLoadMore = false
            key = null
            view.findViewById<SearchView>(R.id.searchView).setQuery("", false)
            viewModel?.getEssSite(
                arguments?.getString("") ?: return@setOnRefreshListener,
                currentPageIndex
            )
        }

        // Moves to the next page. If that would pass totalPage, it steps back and ends loading.
        // For example, with totalPage 3 and current page 3, it tries 4, goes back to 3 and shows
        // the end footer. Next pages keep the current search key.
        adapter.loadMoreModule.setOnLoadMoreListener {
            adapter.loadMoreModule.isEnableLoadMore = true
            currentPageIndex++
            if (currentPageIndex > totalPage) {
                --currentPageIndex
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                viewModel?.getEssSite(
                    arguments?.getString("") ?: return@setOnLoadMoreListener,
                    currentPageIndex,
                    key
                )
            }
        }

        view.findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                // A submitted empty query becomes null, which reloads the unfiltered first page.
                // Returning false when the site id is missing leaves the SearchView's default
                // handling in place.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    currentPageIndex = 1
                    adapter.setList(null)
                    key = if (query == "") null else query
                    refreshLayout?.isRefreshing = true
                    viewModel?.getEssSite(
                        arguments?.getString("") ?: return false,
                        currentPageIndex,
                        key
                    )
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Typing alone never searches; only submitting does.
                    return false
                }
            })

        // Opens the gateway detail screen. The id goes in both the "id" and "DEVICE_ID" extras,
        // and a serializable bean carries the model, location id and alias.
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            val intent = Intent(activity, GatewayDetailActivity::class.java)
            intent.putExtra("id", item.gwId)
            val mySiteInfoGatewayBean = MySiteInfoGatewayBean()
            mySiteInfoGatewayBean.model = item.name
            mySiteInfoGatewayBean.gatewayLocationId = item.gatewayLocationId
            mySiteInfoGatewayBean.assetAlias = item.assetAlias
            val bundle = Bundle()
            bundle.putString("DEVICE_ID", item.gwId)
            bundle.putSerializable(Constants.APP_PROJECT, mySiteInfoGatewayBean)
            intent.putExtras(bundle)
            activity?.startActivity(intent)
        }
        // Inverter rows are not browsable yet; a click only shows the not-open tip.
        adapter.setOnSubListItemClickListener { _, _, _, _ ->
            activity?.let { it.showTipsWillUserClose(getString(R.string.cm_the_feature_not_open)) }
        }
    }

    /**
     * The first page is requested before the observers are attached. LiveData delivers a value set
     * later to observers added afterwards, so the result is still received.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel?.apply {
            getEssSite(arguments?.getString("") ?: return, currentPageIndex)
            // Runs for every page result. It fills the site header, the statistics and the gateway
            // rows, and starts the chart request.
            siteLiveData_2.observe(viewLifecycleOwner, { bean ->
                adapter.loadMoreModule.loadMoreComplete()
                // A response without page info keeps the previous totalPage.
                totalPage = bean?.pageInfo?.totalPage ?: totalPage
                bean?.siteInfo?.let { siteInfo ->
                    addressTv?.text = siteInfo.address
                    launchedTv?.text = "${getString(R.string.solar_launched)} ${siteInfo.createdStr ?: ""}"
                    // The interval is divided by 60 for display; for example, 300 shows as 5 mins.
                    // A missing interval counts as 0.
                    lastUpdateTime?.text =
                        "${bean.statisticsData?.etodayUnit}. ${(siteInfo.gatewayInterval
                            ?: 0) / 60} mins ${siteInfo.updatedStr}"
                    // An ID that TimeZone does not recognise falls back to GMT.
                    format.timeZone = TimeZone.getTimeZone(siteInfo.timeZone)
                    val date = format.format(Date())
                    // Using the same date as start and end requests a single day of chart data.
                    getChart(arguments?.getString("") ?: return@observe, date, date)
                    // One chart observer at a time, however often the site reloads.
                    getChartliveData().removeObservers(viewLifecycleOwner)
                    // Fills the power-flow panel and arrows, rebuilds the chart series and stops
                    // the spinner.
                    getChartliveData().observe(viewLifecycleOwner, { bean ->
                        bean?.apply {
                            // The fields are read null-safely, so a result without real-time data
                            // sets these labels to null.
                            realTimeData.let {
                                tv041?.text = it?.pvGeneratedValue?.toString()
                                tv042?.text = it?.generated
                                tv001?.text = it?.gridValue?.toString()
                                tv002?.text = it?.gridName
                                tv011?.text = it?.consumeValue?.toString()
                                tv012?.text = it?.customeName
                                tv021?.text = it?.storageValue?.toString()
                                tv022?.text = it?.storageName
                            }
                            // Arrows change only when real-time data is present; otherwise they
                            // keep their last state.
                            bean.realTimeData?.apply {
                                imageViewR(gridStatus, arrowIv21)
                                imageViewR(gridStatus, arrowIv2)
                                imageViewR(consumeStatus, arrowIv12)
                                imageViewR(consumeStatus, arrowIv1)
                                imageViewR(storageStatus, arrowIv32)
                                imageViewR(storageStatus, arrowIv3)
                            }
                            // The lists are cleared in place rather than replaced, because
                            // onPageFinished draws from these same instances.
                            xList.clear()
                            yList.clear()
                            yList2.clear()
                            // The TreeMap is keyed by timestamp, so the chart points come out in
                            // ascending time order whatever order the response maps use.
                            var tempMap = TreeMap<Long, ChartData>()
                            chartData?.let { d ->
                                d.positiveData?.let { positiveData ->
                                    for ((key, value) in positiveData) {
                                        val yValue = value.toDouble()
                                        // Keys that do not parse as a Long are skipped.
                                        val xValue = key.toLongOrNull() ?: continue
                                        tempMap[xValue] = ChartData(yValue, 0.0)
                                    }
                                }
                                // negative values join the point of the same time, or start a new one
                                d.negativeData?.let { negativeData ->
                                    for ((key, value) in negativeData) {
                                        val yValue = value.toDouble()
                                        val xValue = key.toLongOrNull() ?: continue
                                        // For example, positive {"1000": 5} and negative {"1000":
                                        // -2, "2000": -1} give the points 1000 → (5, -2) and 2000
                                        // → (0, -1).
                                        val data = tempMap[xValue]
                                        if (data == null) {
                                            tempMap[xValue] = ChartData(0.0, yValue)
                                            continue
                                        }
                                        data.data2 = yValue
                                    }
                                }
                            }
                            // All three lists are filled from the same sorted map, so index i in
                            // each list refers to the same timestamp.
                            xList.addAll(tempMap.keys)
                            tempMap.values.forEach { yList.add(it.data1) }
                            tempMap.values.forEach { yList2.add(it.data2) }
                            showChart(xList, arrayListOf(yList, yList2))
                            refreshLayout?.isRefreshing = false
                        }
                    })
                }
                // Each label shows the value and its unit joined with no space.
                bean?.statisticsData?.apply {
                    cpValueTv?.text = "$currentPower$currentPowerUnit"
                    rpValueTv?.text = "$ratedPower$ratedPowerUnit"
                    eTodayValueTv?.text = "$etoday$etodayUnit"
                    eTotalValueTv?.text = "$eTotal$eTotalUnit"
                    exportedValueTv?.text = "$exportedToday$exportedTodayUnit"
                    exportedTotalValueTv?.text = "$exportedTotal$exportedTotalUnit"
                    imported_todayvalue?.text = "$importedToday$importedTodayUnit"
                    importedTotalValueTv?.text = "$importedTotal$importedTotalUnit"
                    tv31value?.text = "$chargePower$chargePowerUnit"
                    tv32value?.text = "$soc$socUnit"
                    tv41value?.text = "$chargedToday$chargedTodayUnit"
                    tv42value?.text = "$dischargedToday$dischargedTodayUnit"
                }
                // An empty device list leaves the gateway rows unchanged.
                bean?.deviceInfo?.let { deviceInfoList ->
                    if (deviceInfoList.isNotEmpty()) {
                        // Gateways without an id are dropped. A missing model or serial becomes an
                        // empty string.
                        val list = deviceInfoList.mapNotNull { deviceInfo ->
                            deviceInfo?.let { deviceInfo ->
                                GwItem(
                                    gwId = deviceInfo.id ?: return@mapNotNull null,
                                    name = deviceInfo.model ?: "",
                                    sn = deviceInfo.sn ?: "",
                                    ver = StringBuilder().apply {
                                        // Each module entry adds its module name, a space, its
                                        // value and a slash.
                                        deviceInfo.moduleVersion?.forEach {
                                            append(it?.module)
                                            append(' ')
                                            append(it?.value)
                                            append("/")
                                        }
                                    }.toString().trimEnd(),
                                    invList = deviceInfo.inverters?.mapNotNull { inv ->
                                        inv?.let {
                                            // Inverters without an id are dropped, and a missing
                                            // inverter list becomes an empty one.
                                            InvItem(
                                                invId = inv.id ?: return@mapNotNull null,
                                                name = inv.model ?: "",
                                                modbusId = inv.modbusId?.toString() ?: "",
                                                sn = inv.sn ?: "",
                                                ver = StringBuilder().apply {
                                                    inv.moduleVersion?.forEach {
                                                        append(it?.module)
                                                        append(' ')
                                                        append(it?.value)
                                                        append("/")
                                                    }
                                                }.toString().trimEnd()
                                            )
                                        }
                                    } ?: mutableListOf()
                                ).apply {
                                    gatewayLocationId = deviceInfo.gatewayLocationId ?: ""
                                    assetAlias = deviceInfo.assetAlias ?: ""
                                }
                            }
                        }
                        // Page 1 replaces the rows, and later pages append to them.
                        if (currentPageIndex <= 1) {
                            adapter.setList(list)
                        } else {
                            adapter.addData(list)
                        }
                        // Reaching the last page shows the end footer. For example, with totalPage
                        // 1, it shows right after the first page.
                        if (currentPageIndex >= totalPage) {
                            adapter.loadMoreModule.loadMoreEnd()
                        }
                    }
                }
            })

            // Any emission resets paging and search and reloads page 1, the same way
            // pull-to-refresh does.
            sendLiveData.observe(viewLifecycleOwner, {
                currentPageIndex = 1
                adapter.setList(null)
                adapter.loadMoreModule.isEnableLoadMore = false
                key = null
                searchView?.setQuery("", false)
                viewModel?.getEssSite(
                    arguments?.getString("") ?: return@observe,
                    currentPageIndex
                )
            })

            // Stops the spinner and re-enables load-more so the user can retry, then shows the
            // message if there is one.
            error_2.observe(this@ESSSiteFleetFragment.viewLifecycleOwner, {
                refreshLayout?.isRefreshing = false
                adapter.loadMoreModule.isEnableLoadMore = true
                it?.let { msg ->
                    activity?.showTipsByDialog(msg, R.drawable.ic_login_error_hint)
                }
            })

            // Same as the message case, but the text comes from a string resource id.
            errorStringRes_2.observe(this@ESSSiteFleetFragment.viewLifecycleOwner, {
                refreshLayout?.isRefreshing = false
                adapter.loadMoreModule.isEnableLoadMore = true
                it?.let { msgRes ->
                    activity?.showTipsByDialog(getString(msgRes), R.drawable.ic_login_error_hint)
                }
            })

            // Clears the task and restarts MainActivity with the logout extra set.
            notLoggedIn.observe(this@ESSSiteFleetFragment.viewLifecycleOwner, {
                refreshLayout?.isRefreshing = false
                adapter.loadMoreModule.isEnableLoadMore = true
                val intent = Intent(context, MainActivity::class.java)
                intent.putExtra("logout", true)
                intent.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            })
        }
    }

    /**
     * Status 0 tints the arrow light grey, and 1 tints it yellow; both turn it back to 0° if it
     * was at 180°. Status 2 tints it yellow and turns it from 0° to 180°. Any other value,
     * including null, leaves the arrow unchanged. With no activity, the tint is set to null.
     */
    private fun imageViewR(state: Int?, imageView: AppCompatImageView?) {
        when (state) {
            0 -> {
                imageView?.imageTintList =
                    activity?.let { ColorStateList.valueOf(ContextCompat.getColor(it, R.color.light_grey)) }
                if (imageView?.rotation == 180f) {
                    imageView.rotation = 0f
                }
            }//0
            1 -> {
                imageView?.imageTintList =
                    activity?.let { ColorStateList.valueOf(ContextCompat.getColor(it, R.color.yellow)) }
                if (imageView?.rotation == 180f) {
                    imageView.rotation = 0f
                }
            }//1
            2 -> {
                imageView?.imageTintList =
                    activity?.let { ColorStateList.valueOf(ContextCompat.getColor(it, R.color.yellow)) }
                if (imageView?.rotation == 0f) {
                    imageView.rotation = 180f
                }
            }//2
        }
    }

    /**
     * Closes any tip dialog that is still open when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.cancelTips()
    }


    /**
     * Shared chart series: the chart observer rebuilds them, and both that observer and
     * onPageFinished draw from them.
     */
    var xList = ArrayList<Long>()
    var yList = ArrayList<Double>()
    var yList2 = ArrayList<Double>()
    /**
     * Parses a template with two stacked bar series, then fills each series' data with [timestamp,
     * value] pairs. For example, xList [1000, 2000] with values [[5], [-2, -1]] gives [[1000, 5],
     * [2000, 0]] and [[1000, -2], [2000, -1]].
     */
    private fun showChart(xList: List<Long>, value: List<List<Double>>) {
        val options =
            "{\"grid\":{\"width\":\"auto\",\"height\":\"95%\",\"top\":\"5%\",\"right\":\"14%\",\"left\":\"2%\",\"containLabel\":true},\"tooltip\":{\"trigger\":\"axis\",\"axisPointer\":{\"type\":\"shadow\"}},\"xAxis\":{\"type\":\"time\"},\"yAxis\":{\"type\":\"value\",\"splitLine\":{\"show\":false}},\"series\":[{\"type\":\"bar\",\"stack\":\"total\",\"data\":[]},{\"type\":\"bar\",\"stack\":\"total\",\"data\":[]}],\"color\":[\"#019944\",\"#E61673\"]}"
        val jsonObject = JSONObject(options)
        for (index in value.indices) {
            val dataArray = JSONArray()
            for ((yIndex, x) in xList.withIndex()) {
                // A value list shorter than xList is padded with 0.
                dataArray.put(JSONArray().put(x).put(value[index].getOrNull(yIndex) ?: 0f))
            }
            // A series index beyond the template's series array throws a JSONException;
            // runCatching absorbs it, so that series is skipped.
            runCatching {
                jsonObject.getJSONArray("series").getJSONObject(index).apply {
                    put("type", "bar")
                    put("stack", "")
                    put("data", dataArray)
                }
            }
        }
        // The whole options object goes to the page's updateOptions handler.
        chartWebView?.callHandler("updateOptions", jsonObject)
    }

    /**
     * data1 holds a timestamp's positive value and data2 its negative value. They are mutable so
     * the negative pass can fill data2 on a point the positive pass already created.
     */
    data class ChartData(var data1: Double, var data2: Double)

}
