/*
 * Shows a paged list of sites under a header of summary statistics, and lets the user filter the
 * list, search it by name, and delete, rename or move one selected site. onCreate gets a
 * PowerCenterViewModel, then initView wires the list adapter, two hidden FlexBoxListFragment
 * panels and the LiveData observers, and sends the first statistics, site-list and screen-option
 * requests. initListener adds the manage button and the search box. Requests go out through the
 * view model, and results come back through the observers, which fill the header text views and
 * the adapter. The filter fields, key and currentPage are shared by refresh, search, filter,
 * load-more and the reloads after delete or move. manageBean holds the one selected site that the
 * manage actions use.
 */
package com.dordatia.operator.mvp.assets_management.powercenter

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.homepage.FlexBoxListFragment
import com.dordatia.operator.mvp.assets_management.homepage.FlexListBean
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.mvp.assets_management.homepage.SiteDetail
import com.dordatia.operator.mvp.assets_management.powerdetal.PowerDetalActivity
import com.dordatia.operator.mvp.assets_management.utils.IosTipsDialog
import com.dordatia.operator.mvp.assets_management.utils.Kmoney
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.item.IItem
import com.dordatia.operator.smart_link.ui.widget.BottomListDialog
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.dialog.StateDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Implements View.OnClickListener for the manage button. The coroutine scope is delegated to
 * MainScope() and the Tips behaviour to TipsDelegate().
 */
class PowerCenterActivity : BaseActivity(), View.OnClickListener,
    CoroutineScope by MainScope(), Tips by TipsDelegate() {

    /**
     * Starts at 1. Every path that starts a new query sets it back to 1. The load-more listener
     * raises it, and failLoadMore lowers it again when a page request fails.
     */
    private var currentPage: Long = 1                              // 当前页码


    /**
     * The single site chosen with a row checkbox. isChecked decides whether onClick opens the
     * manage menu, and id and siteName feed rename, delete and move. It goes back to empty strings
     * and false whenever the list is reloaded.
     */
    lateinit var manageBean: ManageBean

    /**
     * Page count from the last list response. Load-more stops once the next page would go past it.
     * It stays 0 until a response arrives.
     */
    private var totalPage = 0L

    private var iosTipsDialog: IosTipsDialog? = null
    private var confirmDialog: CupertinoDialog? = null

    /**
     * Active list filters, sent with the list requests; null means the filter is not applied. The
     * top panel's confirm handler sets them, and pull-to-refresh clears them.
     */
    private var thirdParty: Int? = null
    private var customerAdminId: String? = null
    private var customerId: String? = null
    private var endUserId: String? = null
    /**
     * Search text from the name box. It is null when the box was submitted empty or the list was
     * refreshed.
     */
    private var key: String? = null
    /**
     * A returned page shorter than this marks the end of the list in the list observer. It is not
     * passed to the request.
     */
    private val pageSize = 10

    private lateinit var list: MutableList<SiteDetail>

    private lateinit var homePageRefresh: SwipeRefreshLayout

    private lateinit var adapter: CentralListAdapter

    /**
     * The map passed to FlexBoxListFragment.newInstance for the top panel. initClick reads the
     * chosen values back from it by group key.
     */
    private val checkData = ArrayMap<String, FlexListBean>()
    private var flexBoxListFragment: FlexBoxListFragment? = null

    /**
     * The same role for the bottom panel, which picks the target when a site is moved.
     */
    private val checkDataBottom = ArrayMap<String, FlexListBean>()
    private var flexBoxBottomFragment: FlexBoxListFragment? = null

    /**
     * Group keys, used both to index the selection maps and to compare against a panel item's
     * parentType.
     */
    companion object {
        const val THIRD_PARTY = "thirdParty"
        const val CUSTOMER_ADMIN_ID = "customerAdminId"
        const val CUSTOMER_ID = "customerId"
        const val END_USER_ID = "endUserId"
    }

    lateinit var powerCenterViewModel: PowerCenterViewModel

    private var stateDialog: StateDialog? = null

    /**
     * The layout must be set before initView, which finds every view by id.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_power_center)

        powerCenterViewModel =
            ViewModelProviders.of(this).get(PowerCenterViewModel::class.java)

        initView()

        initListener()
    }

    /**
     * Sets up views, fragments, listeners and observers, and sends the first statistics, site-list
     * and screen-option requests. All later loads go through the handlers registered here.
     */
    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    private fun initView() {
        val toolbar = findViewById<TitleBar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar?.setNavigationOnClickListener {
            finish()
        }

        // Starts with nothing selected, so the manage button shows a hint until a row is ticked.
        manageBean = ManageBean("", "", false)

        stateDialog = StateDialog(this)
        // The loading dialog stays up until the statistics observer or an error observer dismisses
        // it.
        stateDialog?.show(getString(R.string.loading), 0)

        iosTipsDialog = IosTipsDialog(this)

        homePageRefresh = findViewById(R.id.home_page_refresh)
        adapter = CentralListAdapter()
        val deviceListTv = findViewById<TextView>(R.id.deviceListTv)
        deviceListTv?.text = "${getString(R.string.cm_site_list)} · "

        val rvHomePage = findViewById<RecyclerView>(R.id.rv_homepage)
        rvHomePage.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvHomePage.adapter = adapter
        list = ArrayList<SiteDetail>()
        adapter.setList(list)

        // The filter panel is added hidden at start. The filtrate menu item shows it, and
        // hideFragment hides it again. commitAllowingStateLoss lets the transaction commit even
        // after the activity state has been saved.
        checkData.clear()
        flexBoxListFragment = FlexBoxListFragment.newInstance(checkData)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        flexBoxListFragment?.also { it ->
            fragmentTransaction.add(R.id.fragment_container, it)
            fragmentTransaction.hide(it)
        }
        fragmentTransaction.commitAllowingStateLoss()

        // Tapping the overlay behind the panel closes it.
        findViewById<View>(R.id.view_canvas).setOnClickListener {
            hideFragment()
        }

        // Must run after flexBoxListFragment is created above. With a null fragment, the safe
        // calls in initClick would attach no listeners.
        initClick()

        // The second panel, used to pick the move target, follows the same add-then-hide pattern
        // in fragment_bottom.
        checkDataBottom.clear()
        flexBoxBottomFragment = FlexBoxListFragment.newInstance(checkDataBottom)
        val fragmentTransaction2 = supportFragmentManager.beginTransaction()
        flexBoxBottomFragment?.also { it ->
            fragmentTransaction2.add(R.id.fragment_bottom, it)
            fragmentTransaction2.hide(it)
        }
        fragmentTransaction2.commitAllowingStateLoss()

        findViewById<View>(R.id.view_canvas2).setOnClickListener {
            hideMoveTargetFragment()
        }

        // Must follow the creation of flexBoxBottomFragment, for the same reason as initClick.
        initMoveTargetClick()

        // 刷新
        homePageRefresh.setOnRefreshListener {
            // Pull-to-refresh drops every filter and the search text, resets the top panel and the
            // selection, and reloads the statistics and page 1 with no filters.
            adapter.setList(null)
            // Load-more is turned off while the new page 1 loads; the list observer turns it back
            // on.
            adapter.loadMoreModule.isEnableLoadMore = false
            currentPage = 1
            key = null
            thirdParty = null
            customerAdminId = null
            customerId = null
            endUserId = null
            val searchSiteNameET = findViewById<EditText>(R.id.searchSiteNameET)
            searchSiteNameET.text.clear()

            flexBoxListFragment?.reset()

            manageBean.id = ""
            manageBean.siteName = ""
            manageBean.isChecked = false

            // The statistics are reloaded too, so the header counts match the fresh list.
            powerCenterViewModel.getGatewayDetailData(1)
            powerCenterViewModel.getSiteListData(pageNumber = currentPage)
        }

        // 上拉加载
        adapter.loadMoreModule.setOnLoadMoreListener {
            adapter.loadMoreModule.isEnableLoadMore = true
            // The page is advanced before it is checked. If it passes totalPage, it is rolled back
            // and loading stops. For example, with totalPage 3 and currentPage 3, page 4 is
            // rejected and currentPage goes back to 3.
            val page = ++currentPage
            if (page > totalPage.toInt()) {
                currentPage = page - 1
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                // The next page is requested with the same key and filters as page 1, so all pages
                // belong to one query.
                powerCenterViewModel.getSiteListData(
                    pageNumber = page,
                    key = key,
                    thirdParty = thirdParty,
                    customerAdminId = customerAdminId,
                    customerId = customerId,
                    endUserId = endUserId
                )
            }
        }

        // 点击条目跳转详情页
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // Opens the detail screen. It passes the id as an extra and a SiteInformations object,
            // filled field by field from the row, as a Serializable under "site".
            val intent = Intent(this@PowerCenterActivity, PowerDetalActivity::class.java)
            intent.putExtra("id", item.id)
            val siteInformations = NewSiteListBean.SiteInformations()
            siteInformations.id = item.id
            siteInformations.siteName = item.siteName
            siteInformations.country = item.country
            siteInformations.timeZone = item.timeZone
            siteInformations.address = item.address
            siteInformations.siteType = item.siteType
            siteInformations.electricityPrice = item.electricityPrice
            siteInformations.temperatureUnit = item.temperatureUnit
            siteInformations.remarks = item.remarks
            siteInformations.gatewayInterval = item.gatewayInterval

            val latitudeLongitude = NewSiteListBean.LatitudeLongitude()
            // When coordinates are missing, an empty LatitudeLongitude is still attached rather
            // than null. Longitude is converted to Float to fit the target field.
            if (item.latitudeLongitude != null) {
                item.latitudeLongitude.latitude?.let { latitudeLongitude.latitude = it }
                item.latitudeLongitude.longitude?.let { latitudeLongitude.longitude = it.toFloat() }
            }
            siteInformations.latitudeLongitude = latitudeLongitude
            val bundle = Bundle()
            bundle.putSerializable("site", siteInformations)
            intent.putExtras(bundle)
            startActivity(intent)
        }

        // 勾选checkBox选中站点
        adapter.addChildClickViewIds(R.id.state_checkbox)
        // Only the checkbox is registered as a child click view, so view.id is that checkbox here.
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            when (view.id) {
                R.id.state_checkbox -> {
                    val checkbox = view as? CheckBox ?: return@setOnItemChildClickListener
                    // Goes on only while the box reports being pressed, that is, for a change made
                    // by touch.
                    if (!checkbox.isPressed)
                        return@setOnItemChildClickListener

                    if (checkbox.isChecked) {
                        // The selection is stored only when both id and siteName are present. If
                        // either is null the row still shows as ticked, and manageBean is cleared.
                        if (item.id != null && item.siteName != null) {
                            manageBean.id = item.id
                            manageBean.siteName = item.siteName
                            manageBean.isChecked = true
                        } else {
                            manageBean.id = ""
                            manageBean.siteName = ""
                            manageBean.isChecked = false
                        }
                        // Ticking one row unticks every other row in the adapter data, so at most
                        // one site is selected. notifyDataSetChanged then redraws the boxes from
                        // isChecked.
                        adapter.data.forEach {
                            it.isChecked = false
                        }

                        item.isChecked = true
                        adapter.notifyDataSetChanged()

                    } else {
                        // Unticking clears the selection. No redraw is made here, because the
                        // touched box already shows the new state.
                        manageBean.id = ""
                        manageBean.siteName = ""
                        manageBean.isChecked = false
                        item.isChecked = false
                    }
                }
            }
        }

        // Header statistics. Each text view gets its value after a full-width colon. A null field
        // is printed by the string template as the text null.
        powerCenterViewModel.getGatewayDetailData(1)
        powerCenterViewModel.getGatewayDetailLiveData().observe(this) {
            stateDialog?.dismiss()
            findViewById<TextView>(R.id.allSiteNumber)?.text =
                "：${it?.siteNumberData?.allSiteNumber}"
            findViewById<TextView>(R.id.residentialSiteNumber)?.text =
                "：${it?.siteNumberData?.residentialSiteNumber}"
            findViewById<TextView>(R.id.commercialSiteNumber)?.text =
                "：${it?.siteNumberData?.commercialSiteNumber}"
            findViewById<TextView>(R.id.otherTypeNumber)?.text =
                "：${it?.siteNumberData?.otherTypeNumber}"
            findViewById<TextView>(R.id.totalEtoday)?.text =
                "：${it?.statisticsData?.totalEtoday}"
            findViewById<TextView>(R.id.residentialEtodayPresent)?.text =
                "：${it?.statisticsData?.residentialEtodayPresent}"
            findViewById<TextView>(R.id.commercialEtodayPresent)?.text =
                "：${it?.statisticsData?.commercialEtodayPresent}"
            findViewById<TextView>(R.id.otherSiteEtodayPresent)?.text =
                "：${it?.statisticsData?.otherSiteEtodayPresent}"
            // Total income is set only when present. It is formatted by Kmoney.money with
            // rateCounty; if rateCounty is null, the label reads ：null.
            it?.statisticsData?.totalIncome?.toDouble()?.let { income ->
                findViewById<TextView>(R.id.totalIncome)?.text =
                    "：${it?.rateCounty?.let { rateCounty -> Kmoney.money(income, rateCounty) }}"
            }
            findViewById<TextView>(R.id.residentialTotalIncomePresent)?.text =
                "：${it?.statisticsData?.residentialTotalIncomePresent}"
            findViewById<TextView>(R.id.commercialTotalIncomePresent)?.text =
                "：${it?.statisticsData?.commercialTotalIncomePresent}"
            findViewById<TextView>(R.id.otherTotalIncomePresent)?.text =
                "：${it?.statisticsData?.otherTotalIncomePresent}"
            findViewById<TextView>(R.id.gatewayNumber)?.text =
                "：${it?.deviceNumber?.gatewayNumber}"
            findViewById<TextView>(R.id.inverterNumber)?.text =
                "：${it?.deviceNumber?.inverterNumber}"
            // The sum line is gateways plus inverters, written only when deviceNumber exists. For
            // example, 3 gateways and 12 inverters show ：15. If either count is null, the sum
            // prints as null.
            if (it?.deviceNumber != null) {
                findViewById<TextView>(R.id.sum)?.text =
                    "：${it.deviceNumber.inverterNumber?.let { inverter -> it.deviceNumber.gatewayNumber?.plus(inverter) }}"
            }
        }

        // First page request, with no filters and no key.
        powerCenterViewModel.getSiteListData(pageNumber = currentPage)
        powerCenterViewModel.getHomepageLiveData().observe(this, {
            // The total record count from pageInfo is shown in brackets, for example (42).
            findViewById<TextView>(R.id.count).text =
                "(${it?.pageInfo?.count})"

            // totalPage is kept from the latest response for the load-more listener to check
            // against.
            it?.pageInfo?.totalPage?.toLong()?.let { page -> totalPage = page }
            // Any list response ends the refresh spinner and turns load-more back on.
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            val siteInformations = it?.siteInformations
            if (siteInformations != null) {
                if (siteInformations.isNotEmpty()) {
                    // Page 1 replaces the list and later pages append to it. Every path that
                    // starts a new query must set currentPage to 1 before it requests, or the
                    // new results are added after the old ones.
                    if (currentPage <= 1) {
                        adapter.setList(siteInformations.filterNotNull())
                    } else {
                        adapter.addData(siteInformations.filterNotNull())
                    }

                    // A page shorter than pageSize ends loading. For example, 7 rows with pageSize
                    // 10 call loadMoreEnd, while 10 rows allow another page.
                    if (siteInformations.size < pageSize) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // An empty page also ends loading. A null siteInformations leaves the
                    // load-more state as it was.
                    adapter.loadMoreModule.loadMoreEnd()
                }
            }
        })

        // Options for the top panel. Entries without a menuType or without menu entries are
        // dropped before the fragment gets them, and a null or empty result leaves the panel
        // unchanged.
        powerCenterViewModel.getSiteScreen()
        powerCenterViewModel.getSiteScreenLiveData().observe(this, {
            if (!it.isNullOrEmpty()) {
                val list: ArrayList<ScreenPlantBean> = ArrayList()
                it.forEach {
                    if (it?.menuType != null && !it.menuArray.isNullOrEmpty())
                        list.add(it)
                }

                flexBoxListFragment?.setList(list)
            }
        })

        // The same filtering, applied to the options of the move-target panel.
        powerCenterViewModel.getUserScreen()
        powerCenterViewModel.getUserScreenLiveData().observe(this, {
            if (!it.isNullOrEmpty()) {
                val list: ArrayList<ScreenPlantBean> = ArrayList()
                it.forEach {
                    if (it?.menuType != null && !it.menuArray.isNullOrEmpty())
                        list.add(it)
                }

                flexBoxBottomFragment?.setList(list)
            }
        })

        // When the remove result arrives, a success tip is shown. The list and header are then
        // reloaded from page 1 with the current key and filters, and the selection is cleared.
        powerCenterViewModel.getremoveSiteLiveData().observe(this, {
            iosTipsDialog?.show(getString(R.string.common_execut_success), 0)

            adapter.setList(null)
            currentPage = 1
            powerCenterViewModel.getGatewayDetailData(1)
            powerCenterViewModel.getSiteListData(
                pageNumber = currentPage,
                key = key,
                thirdParty = thirdParty,
                customerAdminId = customerAdminId,
                customerId = customerId,
                endUserId = endUserId
            )

            manageBean.isChecked = false
            manageBean.id = ""
            manageBean.siteName = ""
        })

        // After a move result, the same tip, reload from page 1 and selection reset take place.
        powerCenterViewModel.getsiteMoveLiveData().observe(this, {
            iosTipsDialog?.show(getString(R.string.common_execut_success), 0)

            currentPage = 1
            adapter.setList(null)
            powerCenterViewModel.getGatewayDetailData(1)
            powerCenterViewModel.getSiteListData(
                pageNumber = currentPage,
                key = key,
                thirdParty = thirdParty,
                customerAdminId = customerAdminId,
                customerId = customerId,
                endUserId = endUserId
            )

            manageBean.isChecked = false
            manageBean.id = ""
            manageBean.siteName = ""
        })

        // Error text from the view model stops every spinner, rolls back a failed page through
        // failLoadMore, and shows the message in the state dialog.
        powerCenterViewModel.error_2.observe(this, {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            failLoadMore()
            if (it != null)
                stateDialog?.show(it, R.drawable.ic_login_error_hint)
        })

        // The same handling when the error arrives as a string resource id, resolved with
        // getString.
        powerCenterViewModel.errorStringRes_2.observe(this, {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            failLoadMore()
            if (it != null)
                stateDialog?.show(getString(it), R.drawable.ic_login_error_hint)
        })

        // When the user is not logged in, MainActivity is started in a new, cleared task with
        // logout set to true, and this screen finishes.
        powerCenterViewModel.notLoggedIn.observe(this, {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        })
    }

    /**
     * Undoes the page advance made by the load-more listener, but only while a load is running and
     * past page 1. For example, a failure while loading page 3 sets currentPage back to 2 and
     * shows the retry state. Errors during a refresh or a first load leave currentPage as it is.
     */
    private fun failLoadMore() {
        if (adapter.loadMoreModule.isLoading && currentPage > 1) {
            currentPage--
            adapter.loadMoreModule.loadMoreFail()
        }
    }

    /**
     * Row adapter for SiteDetail. LoadMoreModule gives it the loadMoreModule that the activity
     * uses for paging.
     */
    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    class CentralListAdapter :
        BaseQuickAdapter<SiteDetail, BaseViewHolder>(R.layout.power_center),
        LoadMoreModule {
        /**
         * Fills one row. Every field is written on each bind, except the status colour, which is
         * skipped when it is empty.
         */
        override fun convert(helper: BaseViewHolder, item: SiteDetail) {
            helper.getViewOrNull<TextView>(R.id.siteName)?.text =
                "${context.getString(R.string.common_name)}：${item.siteName}"

            // Capacity is cut, not rounded, to two decimals, and trailing zeros are dropped. For
            // example, 12.5 shows 12.5 kWp and 7.0 shows 7 kWp. Zero, negative or null values show
            // --.
            val kwp = item.installedCapacity
            if (kwp != null && kwp > 0) {
                helper.getViewOrNull<TextView>(R.id.kwp)?.text =
                    "${context.getString(R.string.cm_site_kWp)}：${
                        BigDecimal(kwp).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                    } kWp"
            } else {
                helper.getViewOrNull<TextView>(R.id.kwp)?.text =
                    "${context.getString(R.string.cm_site_kWp)}：--"
            }

            // statusColor may come with or without a leading #, and one is added when it is
            // missing, so FF0000 becomes #FF0000. When the value is null or empty, the row keeps
            // whatever background it had before.
            var stateRGB = item.statusColor?.trim()
            if (!stateRGB.isNullOrEmpty()) {
                if (!(stateRGB[0] == '#')) {
                    stateRGB = "#$stateRGB"
                }
                helper.getViewOrNull<ShapeableImageView>(R.id.siteStateRGB)
                    ?.setBackgroundColor(Color.parseColor(stateRGB))
            }

            // Current power is parsed from its string form and cut down to two decimals, so 3.456
            // shows 3.45 kW.
            helper.getViewOrNull<TextView>(R.id.currentTotalPower)?.text =
                "${
                    item.currentPower?.let {
                        BigDecimal(it.toString()).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                    }
                } kW"
            helper.getViewOrNull<TextView>(R.id.eToday)?.text =
                item.etodayWithUnit
            // The box is set from the model on every bind, so a recycled row does not keep another
            // row's tick.
            helper.getViewOrNull<CheckBox>(R.id.state_checkbox)?.isChecked = item.isChecked
        }
    }

    /**
     * Wires the top panel. Choosing a customer-admin item clears the customer group and reloads
     * options for that admin. Choosing a customer item clears the end-user group and reloads
     * options for the admin and customer pair, so each lower group offers entries under the
     * choices above it.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun initClick() {
        flexBoxListFragment?.setRightItemClickListener { it ->
            if (it.parentType == CUSTOMER_ADMIN_ID) {
                if (checkData[CUSTOMER_ID] != null) {
                    checkData[CUSTOMER_ID]?.clear()
                }
                powerCenterViewModel.getSiteScreen(
                    checkData[CUSTOMER_ADMIN_ID]?.twoDimensionBean?.value
                )
            } else if (it.parentType == CUSTOMER_ID) {
                if (checkData[END_USER_ID] != null) {
                    checkData[END_USER_ID]?.clear()
                }
                powerCenterViewModel.getSiteScreen(
                    checkData[CUSTOMER_ADMIN_ID]?.twoDimensionBean?.value,
                    checkData[CUSTOMER_ID]?.twoDimensionBean?.value
                )
            }
        }

        // Confirming the top panel starts a new filtered query from page 1 and clears the
        // selection.
        flexBoxListFragment?.onRightClickListener {
            currentPage = 1
            adapter.setList(null)
            manageBean.id = ""
            manageBean.siteName = ""
            manageBean.isChecked = false

            thirdParty = null
            customerAdminId = null
            customerId = null
            endUserId = null
            val thirdPartyBean = checkData[THIRD_PARTY]?.twoDimensionBean
            // Each filter is cleared above and taken only when it is ticked and its value is
            // non-empty, so an unticked group removes a value set earlier. A non-numeric
            // third-party value becomes null.
            if (thirdPartyBean?.value != "" && thirdPartyBean != null && thirdPartyBean.haveChecked) {
                thirdParty = thirdPartyBean.value.toIntOrNull()
            }

            val customerAdminBean = checkData[CUSTOMER_ADMIN_ID]?.twoDimensionBean
            if (customerAdminBean?.value != "" && customerAdminBean != null && customerAdminBean.haveChecked) {
                customerAdminId = customerAdminBean.value
            }

            val customerBean = checkData[CUSTOMER_ID]?.twoDimensionBean
            if (customerBean?.value != "" && customerBean != null && customerBean.haveChecked) {
                customerId = customerBean.value
            }

            val endUserBean = checkData[END_USER_ID]?.twoDimensionBean
            if (endUserBean?.value != "" && endUserBean != null && endUserBean.haveChecked) {
                endUserId = endUserBean.value
            }

            // The panel is hidden before the request is sent.
            hideFragment()

            // With no filter chosen in any group, page 1 is requested with the search key only.
            if (thirdParty == null && customerId == null && endUserId == null && customerAdminId == null) {
                powerCenterViewModel.getSiteListData(pageNumber = currentPage, key = key)
            } else {
                powerCenterViewModel.getSiteListData(
                    pageNumber = currentPage,
                    key = key,
                    thirdParty = thirdParty,
                    customerAdminId = customerAdminId,
                    customerId = customerId,
                    endUserId = endUserId
                )
            }
        }
    }

    /**
     * Hides the top panel only if it is showing, with a slide-out animation on its container, and
     * hides the overlay. When the panel is already hidden, an empty transaction is committed.
     */
    private fun hideFragment() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        flexBoxListFragment?.also { it ->
            if (!it.isHidden) {
                val fragmentContainer = findViewById<FrameLayout>(R.id.fragment_container)
                fragmentContainer.animation = AnimationUtils.makeOutAnimation(
                    this,
                    true
                )
                fragmentTransaction.hide(it)

                findViewById<View>(R.id.view_canvas).visibility = View.GONE
            }
        }
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Wires the move-target panel the same way as initClick, but it loads options through
     * getUserScreen and keeps its choices in checkDataBottom.
     */
    private fun initMoveTargetClick() {
        flexBoxBottomFragment?.setRightItemClickListener { it ->
            if (it.parentType == CUSTOMER_ADMIN_ID) {
                if (checkDataBottom[CUSTOMER_ID] != null) {
                    checkDataBottom[CUSTOMER_ID]?.clear()
                }
                powerCenterViewModel.getUserScreen(
                    checkDataBottom[CUSTOMER_ADMIN_ID]?.twoDimensionBean?.value
                )
            } else if (it.parentType == CUSTOMER_ID) {
                if (checkDataBottom[END_USER_ID] != null) {
                    checkDataBottom[END_USER_ID]?.clear()
                }
                powerCenterViewModel.getUserScreen(
                    checkDataBottom[CUSTOMER_ADMIN_ID]?.twoDimensionBean?.value,
                    checkDataBottom[CUSTOMER_ID]?.twoDimensionBean?.value
                )
            }
        }

        // Confirm builds the target from the ticked groups into local values, leaving the list
        // filters untouched. When no group is ticked, nothing is sent.
        flexBoxBottomFragment?.onRightClickListener {
            var customerAdminId: String? = null
            val customerAdminBean = checkDataBottom[CUSTOMER_ADMIN_ID]?.twoDimensionBean
            if (customerAdminBean?.value != "" && customerAdminBean != null && customerAdminBean.haveChecked) {
                customerAdminId = customerAdminBean.value
            }

            var customerId: String? = null
            val customerBean = checkDataBottom[CUSTOMER_ID]?.twoDimensionBean
            if (customerBean?.value != "" && customerBean != null && customerBean.haveChecked) {
                customerId = customerBean.value
            }

            var endUserId: String? = null
            val endUserBean = checkDataBottom[END_USER_ID]?.twoDimensionBean
            if (endUserBean?.value != "" && endUserBean != null && endUserBean.haveChecked) {
                endUserId = endUserBean.value
            }

            hideMoveTargetFragment()

            if (customerId == null && endUserId == null && customerAdminId == null) {
                return@onRightClickListener
            } else {
                // The request carries only the selected site's id, in a one-element list.
                val plantIds: ArrayList<String?> = arrayListOf(manageBean.id)
                powerCenterViewModel.siteMove(
                    SiteMove(
                        customerId,
                        endUserId,
                        plantIds,
                        customerAdminId
                    )
                )
            }
        }
    }

    /**
     * Counterpart of hideFragment for the bottom panel and view_canvas2.
     */
    private fun hideMoveTargetFragment() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        flexBoxBottomFragment?.also { it ->
            if (!it.isHidden) {
                val fragmentContainer = findViewById<FrameLayout>(R.id.fragment_bottom)
                fragmentContainer.animation = AnimationUtils.makeOutAnimation(
                    this,
                    true
                )
                fragmentTransaction.hide(it)

                findViewById<View>(R.id.view_canvas2).visibility = View.GONE
            }
        }
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Hooks the manage button to onClick and the keyboard search action on the name box.
     */
    @SuppressLint("CheckResult")
    private fun initListener() {
        findViewById<MaterialButton>(R.id.manager).setOnClickListener(this)
        val searchSiteNameET = findViewById<EditText>(R.id.searchSiteNameET)
        searchSiteNameET.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            @SuppressLint("CheckResult", "NotifyDataSetChanged")
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action is handled. Returning false for any other action leaves
                // it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppUtils.hideKeyboard(findViewById<EditText>(R.id.searchSiteNameET) as View?)

                    val siteName =
                        findViewById<EditText>(R.id.searchSiteNameET).text.toString()
                    // A search always starts at page 1, clears the selection and keeps the filters
                    // currently set. An empty box removes the key.
                    currentPage = 1
                    adapter.setList(null)
                    manageBean.id = ""
                    manageBean.siteName = ""
                    manageBean.isChecked = false
                    if (siteName == "") {
                        key = null

                        powerCenterViewModel.getSiteListData(
                            pageNumber = currentPage,
                            key = key,
                            thirdParty = thirdParty,
                            customerAdminId = customerAdminId,
                            customerId = customerId,
                            endUserId = endUserId
                        )
                    } else {
                        key = siteName
                        powerCenterViewModel.getSiteListData(
                            pageNumber = currentPage,
                            key = key,
                            thirdParty = thirdParty,
                            customerAdminId = customerAdminId,
                            customerId = customerId,
                            endUserId = endUserId
                        )
                    }

                    return true
                }
                return false
            }
        })
    }

    /**
     * Adds the filter menu item that opens the top panel.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.filtrate_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Shows the top panel with a slide-in animation and the overlay, but only when it is
            // hidden.
            R.id.filtrate -> {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                flexBoxListFragment?.also { it ->
                    if (it.isHidden) {
                        val fragmentContainer = findViewById<FrameLayout>(R.id.fragment_container)
                        fragmentContainer.animation = AnimationUtils.makeInAnimation(
                            this,
                            false
                        )
                        fragmentTransaction.show(it)

                        findViewById<View>(R.id.view_canvas).visibility = View.VISIBLE
                    }
                }
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Dismisses the state dialog, so it is not left showing after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stateDialog?.dismiss()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.manager -> {
                // The manage menu opens only when a site is ticked; otherwise a tip asks for a
                // selection.
                if (!manageBean.isChecked) {
                    iosTipsDialog?.show(getString(R.string.cm_select_device_edited), 0)
                    return
                } else {
                    multiChoiceDialog()
                }
            }
        }
    }

    /**
     * Kept so that renameSelectedSite can read the id and the edited name from the dialog that
     * called it.
     */
    private var mConfigDialog: ConfigEditDialog? = null
    /**
     * firstKey carries the site id. content starts as the current name and is read back when OK is
     * pressed.
     */
    private fun showEditDialog(deviceSn: String?, title: String?, content: String?) {
        mConfigDialog = ConfigEditDialog(this)
        mConfigDialog?.setOnOkClickListener(object : ConfigEditDialog.OnOkClickListener {
            override fun onOkClick() {
                renameSelectedSite()
            }
        })
        mConfigDialog?.firstKey = deviceSn
        mConfigDialog?.title = title
        mConfigDialog?.content = content
        mConfigDialog?.showMyDialog("")
    }

    private fun renameSelectedSite() {
        val sn: String? = mConfigDialog?.firstKey
        val name: String? = mConfigDialog?.content
        // An empty or null name sends no request.
        if (!TextUtils.isEmpty(name)) {
            if (sn != null && name != null) {
                powerCenterViewModel.renameSite(RenameRequest(sn, name))
            }
        }
    }

    /**
     * Bottom menu of manage actions, handled by position: 0 deletes, 1 renames and 2 moves the
     * selected site.
     */
    @SuppressLint("CheckResult")
    private fun multiChoiceDialog() {
        val list: ArrayList<IItem> = ArrayList()
        list.add(BottomListDialog.ContentItem("", getString(R.string.common_delete), 0))
        list.add(BottomListDialog.ContentItem("", getString(R.string.cm_rename), 1))
        list.add(BottomListDialog.ContentItem("", getString(R.string.cm_site_move), 2))

        BottomListDialog(this)
            .setList(list)
            .setOnItemClickListener { _, position, dialog ->
                if (position == 0) {
                    dialog.dismiss()

                    // Any earlier confirm dialog is cancelled, and the dialog object is reused
                    // rather than a new one being stacked.
                    confirmDialog?.cancel()
                    if (confirmDialog == null) confirmDialog = CupertinoDialog(this)

                    confirmDialog?.apply {
                        setIconResource(R.drawable.ic_login_error_hint)
                        setMessage(getString(R.string.common_delete))
                        setLeftButton(getString(R.string.common_cancel)) {
                        }
                        // OK runs PowerCenterRemoveSiteAction with this activity; cancel only
                        // closes the dialog.
                        setRightButton(getString(R.string.common_ok), PowerCenterRemoveSiteAction(this@PowerCenterActivity))
                    }?.show()

                } else if (position == 1) {
                    dialog.dismiss()
                    // The rename dialog opens with the selected site's id and current name.
                    showEditDialog(
                        manageBean.id,
                        getString(R.string.cm_rename),
                        manageBean.siteName
                    )
                } else if (position == 2) {
                    dialog.dismiss()
                    // Move shows the target panel, whose confirm handler sends the move request
                    // for manageBean.id.
                    val fragmentTransaction = supportFragmentManager.beginTransaction()
                    flexBoxBottomFragment?.also { it ->
                        if (it.isHidden) {
                            val fragmentContainer = findViewById<FrameLayout>(R.id.fragment_bottom)
                            fragmentContainer.animation = AnimationUtils.makeInAnimation(
                                this,
                                false
                            )
                            fragmentTransaction.show(it)

                            findViewById<View>(R.id.view_canvas2).visibility = View.VISIBLE
                        }
                    }
                    fragmentTransaction.commitAllowingStateLoss()
                }
            }
            .setLeftButton(getString(R.string.common_cancel)) {
            }
            .show()
    }
}
