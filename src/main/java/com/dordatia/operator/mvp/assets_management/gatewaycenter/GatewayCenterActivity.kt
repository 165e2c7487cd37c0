/*
 * Shows a paged list of gateways with summary counters, a filter panel, a keyword search and
 * single-row selection for delete, rename and move. Every user action resets currentPage, and
 * often the filter fields and the selection, then calls powerCenterViewModel.getSiteListData. The
 * homepageLiveData observer fills the header on page 1 and then replaces or extends the adapter's
 * rows. The error observers roll paging back when a load-more fails. State shared across these
 * paths is currentPage, totalPage, the keyword and filter fields, manageBean for the selected row,
 * and checkData, which the filter fragment and this activity both use.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.collection.ArrayMap
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.homepage.FlexBoxListFragment
import com.dordatia.operator.mvp.assets_management.homepage.FlexListBean
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.mvp.assets_management.powercenter.ManageBean
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.assets_management.utils.IosTipsDialog
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.item.IItem
import com.dordatia.operator.smart_link.ui.widget.BottomListDialog
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.dialog.StateDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Acts as the click listener for the manage button, and through MainScope it is a coroutine scope
 * on the main dispatcher. All results arrive through LiveData observers registered in initView, so
 * each request's outcome is handled on the main thread.
 */
class GatewayCenterActivity : BaseActivity(), View.OnClickListener, CoroutineScope by MainScope() {
    /**
     * Used for every data operation: list pages, filter menus, removal and rename, with results
     * published as LiveData.
     */
    private lateinit var powerCenterViewModel: GateWayCenterViewModel
    private lateinit var adapter: CentralListAdapter
    /**
     * Holds the one selected gateway: its id, its alias as siteName, and whether a selection
     * exists. The manage button and all three menu actions read it, and every list reload clears
     * it so it never points at a row that is gone.
     */
    private lateinit var manageBean: ManageBean
    private lateinit var homePageRefresh: SwipeRefreshLayout

    /**
     * Shows short confirmation and hint messages such as success after removal or the prompt to
     * select a gateway first.
     */
    private var iosTipsDialog: IosTipsDialog? = null
    /**
     * currentPage is the 1-based page number sent with every list request.
     */
    private var currentPage: Long = 1

    /**
     * Search keyword from the text box; null means no keyword is sent.
     */
    private var key: String? = null
    private var status: String? = null

    /**
     * Filter values copied from checkData when the filter panel is confirmed; null means that
     * filter is not applied.
     */
    private var customerAdminId: String? = null
    private var customerId: String? = null
    private var endUserId: String? = null
    private var model: String? = null
    private var version: String? = null

    /**
     * Starts as the empty backing list handed to the adapter before the first page arrives.
     */
    private var list: MutableList<Information>? = null
    /**
     * Rows per page. A response shorter than this is treated as the last page, e.g. 7 rows ends
     * loading more while 10 rows allows another request.
     */
    private val pageSize = 10

    /**
     * Filter panel, added hidden in initView and shown from the options menu; it stays null if
     * never created, and then the filter listeners and toggles do nothing.
     */
    private var flexBoxListFragment: FlexBoxListFragment? = null

    private var confirmDialog: CupertinoDialog? = null
    private var stateDialog: StateDialog? = null
    private var mConfigDialog: ConfigEditDialog? = null
    /**
     * Page count from the latest response. Until the first response it is 0, so a load-more then
     * raises currentPage to 2, finds 2 > 0 and rolls back to 1.
     */
    private var totalPage: Long = 0

    /**
     * Map passed to the filter fragment at creation and read back by group key ("status", "model",
     * "version", "customerAdminId", "customerId", "endUserId") when filters are confirmed or
     * cascaded.
     */
    private val checkData: ArrayMap<String, FlexListBean> = ArrayMap()

    companion object {
        const val MODEL = "model"
        const val STATUS = "status"
        const val VERSION = "version"
    }

    /**
     * The view model must exist before initView, because the listeners and observers registered
     * there all call into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway_center)
        powerCenterViewModel = ViewModelProviders.of(this).get(GateWayCenterViewModel::class.java)
        initView()
        initListener()
    }

    /**
     * Builds the screen, wires the list and refresh listeners, sends the first list and
     * filter-menu requests, and registers every observer; the requests go out before the observers
     * are attached, and the results are still delivered once they are.
     */
    private fun initView() {
        val toolbar: TitleBar? = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        toolbar?.setNavigationOnClickListener { finish() }
        // The loading dialog stays up until a page-1 response or an error observer dismisses it.
        stateDialog = StateDialog(this)
        stateDialog!!.show(getString(R.string.loading), 0)
        // Starts with no selection, so the manage button first shows a hint.
        manageBean = ManageBean("", "", false)
        iosTipsDialog = IosTipsDialog(this)


        homePageRefresh = findViewById<SwipeRefreshLayout>(R.id.home_page_refresh)
        adapter = CentralListAdapter()
        val rv = findViewById<RecyclerView>(R.id.rv_homepage)

        findViewById<TextView>(R.id.deviceListTv)?.let {
            it.text = "${getString(R.string.cm_gateway_list)} · "
        }

        // 设置布局管理器
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // 准备 checkData
        checkData.clear()
        // The fragment receives the freshly cleared map, so both sides start with no selections.
        flexBoxListFragment = FlexBoxListFragment.newInstance(checkData)

        // 加载 Fragment
        val manager = supportFragmentManager
        // Adding and hiding in one transaction keeps the panel available for the menu toggle
        // without showing it at launch; commitAllowingStateLoss avoids a failure if state was
        // already saved.
        val transaction = manager.beginTransaction()
        flexBoxListFragment?.let {
            transaction.add(com.zeninfor.operator.googleMapChint.R.id.fragment_container, it)
            transaction.hide(it)
        }
        transaction.commitAllowingStateLoss()

        // The view_canvas overlay is shown with the panel, and tapping it closes the panel without
        // applying filters.
        findViewById<View>(R.id.view_canvas).setOnClickListener { hideFragment() }
        // Must run after the fragment is created, because it registers its listeners on
        // flexBoxListFragment.
        initClick()

        rv.adapter = adapter
        list = ArrayList()
        adapter.setList(list)

        // Item 点击监听
        adapter.setOnItemClickListener { _, _, pos ->
            val item = adapter.getItem(pos)
            // Rows without an id cannot be opened, so the tap is ignored.
            if (item.id == null) return@setOnItemClickListener
            // The id is passed both as the "id" extra and as "DEVICE_ID" in the bundle, together
            // with a MySiteInfoGatewayBean holding model, location id and alias under
            // Constants.APP_PROJECT.
            val intent = Intent(this, GatewayDetailActivity::class.java)
            intent.putExtra("id", item.id)

            val info = MySiteInfoGatewayBean().apply {
                model = item.model
                gatewayLocationId = item.gatewayLocationId
                assetAlias = item.assetAlias
            }

            val bundle = Bundle().apply {
                putString("DEVICE_ID", item.id)
                putSerializable(Constants.APP_PROJECT, info)
            }

            intent.putExtras(bundle)
            startActivity(intent)
        }

        // 子控件点击监听
        adapter.addChildClickViewIds(R.id.state_checkbox)
        // Keeps at most one row selected and mirrors that selection into manageBean.
        adapter.setOnItemChildClickListener { _, view, pos ->
            val item = adapter.getItem(pos)
            if (view.id == R.id.state_checkbox && view is CheckBox) {
                // Acts only when the checkbox reports a pressed state, so a change of checked
                // state made while binding rows does not alter the selection.
                if (!view.isPressed) return@setOnItemChildClickListener

                if (view.isChecked) {
                    // manageBean is only set when both id and alias are non-null; otherwise it
                    // stays cleared while the row still shows as checked.
                    manageBean.id = ""
                    manageBean.siteName = ""
                    manageBean.checked = false
                    item.id?.let { id ->
                        item.assetAlias?.let { alias ->
                            manageBean.id = id
                            manageBean.siteName = alias
                            manageBean.checked = true
                        }
                    }
                    // Clearing every row before marking this one leaves a single checked row; the
                    // full redraw is needed to uncheck the row that was selected before.
                    adapter.data.forEach { it.isChecked = false }
                    item.isChecked = true
                    adapter.notifyDataSetChanged()
                } else {
                    manageBean.id = ""
                    manageBean.siteName = ""
                    manageBean.checked = false
                    // Only the model changes here, since the checkbox already shows the unchecked
                    // state the user just set.
                    item.isChecked = false
                }
            }
        }

        // 下拉刷新
        homePageRefresh.setOnRefreshListener {
            // Refresh drops the keyword, the search text, every filter and the fragment's
            // selections, then asks for page 1 with no filter arguments.
            adapter.setList(null)
            // Load-more stays off while the refresh request runs; the list and error observers
            // turn it back on.
            adapter.loadMoreModule.isEnableLoadMore = false

            currentPage = 1
            key = null
            status = null
            customerAdminId = null
            customerId = null
            endUserId = null
            model = null
            version = null
            findViewById<EditText>(R.id.searchSiteNameET).text.clear()
            flexBoxListFragment?.reset()

            manageBean.id = ""
            manageBean.siteName = ""
            manageBean.checked = false

            powerCenterViewModel.getSiteListData(currentPage)
        }

        // 加载更多
        adapter.loadMoreModule.setOnLoadMoreListener {
            // Paging advances before the bound check and rolls back when it overshoots, so
            // currentPage always stays on the last page actually requested. Example: totalPage
            // 3, currentPage 3 becomes 4, 4 > 3, so it returns to 3 and loading more ends.
            adapter.loadMoreModule.isEnableLoadMore = true
            currentPage += 1
            if (currentPage > totalPage.toInt()) {
                currentPage -= 1
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                // Later pages reuse the current keyword and filters so that appended rows match
                // the first page.
                powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId, model, version)
            }
        }

        // 初始化数据
        powerCenterViewModel.getSiteListData(currentPage)

        // LiveData 观察
        powerCenterViewModel.homepageLiveData.observe(this) { homePageRsp ->
            findViewById<TextView>(R.id.count).text = "(${homePageRsp?.pageInfo?.count})"

            // 首页信息显示
            if (currentPage <= 1) {
                // The loading dialog from initView is closed on the first page-1 response.
                stateDialog?.dismiss()
                homePageRsp?.sumData.let { data ->
                    findViewById<TextView>(R.id.tv_11)?.text = "${getString(R.string.cm_gateway_status)}(${getString(R.string.sitelist_total)}):" + data?.totalNumber
                    findViewById<TextView>(R.id.allSiteNumber)?.text = "："+data?.onLineNumber
                    findViewById<TextView>(R.id.residentialSiteNumber)?.text = "："+data?.offLineNumber
                    findViewById<TextView>(R.id.commercialSiteNumber)?.text = "："+data?.unActiveNumber
                    findViewById<TextView>(R.id.otherTypeNumber)?.text = "："+data?.abnormalNumber
                }
                // Fills up to four firmware slots, four model slots and three cellular slots by
                // index; extra entries are ignored, and a shorter list leaves the remaining slots
                // with the text they already had.
                homePageRsp?.topThreeData?.frimwareTopThree?.let {
                    for (i in 0..it.size - 1) {
                        when (i) {
                            0 -> {
                                findViewById<TextView>(R.id.tv_22)?.text = "${it[i]?.name}："
                                findViewById<TextView>(R.id.totalEtoday).text = it[i]?.presentValue
                            }
                            1 -> {
                                findViewById<TextView>(R.id.tv_23)?.text = "${it[i]?.name}："
                                findViewById<TextView>(R.id.residentialEtodayPresent).text = it[i]?.presentValue
                            }
                            2 -> {
                                findViewById<TextView>(R.id.tv_24)?.text = "${it[i]?.name}："
                                findViewById<TextView>(R.id.commercialEtodayPresent).text = it[i]?.presentValue
                            }
                            3 -> {
                                findViewById<TextView>(R.id.tv_25)?.text = "${it[i]?.name}："
                                findViewById<TextView>(R.id.otherSiteEtodayPresent).text = it[i]?.presentValue
                            }
                        }
                    }
                }
                homePageRsp?.topThreeData?.modelTopThree?.let {
                    for (i in 0..it.size - 1) {
                        when (i) {
                            0 -> {
                                findViewById<AppCompatTextView>(R.id.tv_32)?.text = "${it[i]?.name}："+"${it[i]?.presentValue}"
                            }
                            1 -> {
                                findViewById<AppCompatTextView>(R.id.tv_33)?.text = "${it[i]?.name}："+"${it[i]?.presentValue}"
                            }
                            2 -> {
                                findViewById<AppCompatTextView>(R.id.tv_34)?.text = "${it[i]?.name}："+"${it[i]?.presentValue}"
                            }
                            3 -> {
                                findViewById<AppCompatTextView>(R.id.tv_35)?.text = "${it[i]?.name}："+"${it[i]?.presentValue}"
                            }
                        }
                    }
                }
                homePageRsp?.topThreeData?.cellularNotification?.let {
                    for (i in 0..it.size - 1) {
                        when (i) {
                            0 -> {
                                findViewById<TextView>(R.id.tv_42)?.text = "${it[i]?.name}："
                                findViewById<TextView>(R.id.sum).text = "${it[i]?.value}"
                            }
                            1 -> {
                                findViewById<TextView>(R.id.tv_43)?.text = "${it[i]?.name}："
                                findViewById<TextView>(R.id.gatewayNumber).text = "${it[i]?.value}"
                            }
                            2 -> {
                                findViewById<TextView>(R.id.tv_44)?.text = "${it[i]?.name}："
                                findViewById<TextView>(R.id.inverterNumber).text = "${it[i]?.value}"
                            }
                        }
                    }
                }
            }
            // totalPage is taken from every response, so the load-more bound follows the latest
            // filtered result.
            homePageRsp?.pageInfo?.totalPage?.let { this@GatewayCenterActivity.totalPage = it }
            // Ends the refresh spinner whether the response came from pull-to-refresh or from
            // another request.
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true

            // When informations is null neither branch runs, so the rows and the load-more state
            // stay as they were.
            homePageRsp?.informations?.let { informations ->
                if (informations.isNotEmpty()) {
                    // Page 1 replaces the list and later pages append to it, so currentPage
                    // must be set before the request whose response arrives here.
                    if (currentPage.toInt() <= 1) {
                        adapter.setList(informations.filterNotNull())
                    } else {
                        adapter.addData(informations.filterNotNull())
                    }

                    // 是否有下一页
                    if (informations.size < pageSize) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // 没有更多数据
                    adapter.loadMoreModule.loadMoreEnd()
                }
            }
        }

        // Requests the filter menus with no parent selection; initClick repeats this request with
        // parent values to narrow child menus.
        powerCenterViewModel.getSiteScreen()

        // 筛选数据观察者
        powerCenterViewModel.siteScreenLiveData.observe(this, Observer {
            // An empty response keeps the menus the panel already has. Groups without a menuType
            // or without entries are dropped before the list reaches the fragment.
            if (it.isNullOrEmpty()) return@Observer
            val list = mutableListOf<ScreenPlantBean>()
            it.forEach { item ->
                if (item.menuType != null && !item.menuArray.isNullOrEmpty()) {
                    list.add(item)
                }
            }
            flexBoxListFragment?.setList(list)
        })

        // 删除电站观察者
        powerCenterViewModel.getremoveSiteLiveData().observe(this, Observer {
            // After a removal, the list reloads from page 1 with the current keyword and filters,
            // and the removed gateway's selection is cleared.
            iosTipsDialog?.show(getString(R.string.common_execut_success), 0)
            currentPage = 1
            adapter.setList(null)
            manageBean.checked = false
            manageBean.id = ""
            manageBean.siteName = ""
            powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId, model, version)
        })


        // A failed load-more must undo the page increment made by the load-more listener, so the
        // next attempt asks for the same page again; example: currentPage 4 fails, returns to 3,
        // and retrying raises it to 4 again.
        powerCenterViewModel.error_2.observe(this, Observer {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            if (adapter.loadMoreModule.isLoading) {
                currentPage -= 1
                adapter.loadMoreModule.loadMoreFail()
            }
            adapter.loadMoreModule.isEnableLoadMore = true
            // The message text is shown in the state dialog with the error icon.
            it?.let { it1 -> stateDialog?.show(it1, R.drawable.ic_login_error_hint) }
        })

         // 异常处理
         powerCenterViewModel.errorStringRes_2.observe(this, Observer {
             stateDialog?.dismiss()
             homePageRefresh.isRefreshing = false
             if (adapter.loadMoreModule.isLoading) {
                 currentPage -= 1
                 adapter.loadMoreModule.loadMoreFail()
             }
             adapter.loadMoreModule.isEnableLoadMore = true
             it?.let { it1 -> stateDialog?.show(getString(it1), R.drawable.ic_login_error_hint) }
         })

        // 未登录时返回主页
        powerCenterViewModel.notLoggedIn.observe(this, Observer {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        })


    }


    /**
     * Wires the filter panel: picking a parent entry clears the child group's selection and
     * fetches menus scoped to the chosen parents, giving the cascade customerAdminId, then
     * customerId, then endUserId.
     */
    private fun initClick() {
        flexBoxListFragment?.let {
            it.setRightItemClickListener { menuArray ->
                when (menuArray.parentType) {
                    "customerAdminId" -> {
                        checkData["customerId"]?.clear()
                        // Only the customerAdminId value is sent, so the customer menu is rebuilt
                        // for that admin.
                        powerCenterViewModel.getSiteScreen(checkData["customerAdminId"]?.twoDimensionBean?.value)
                    }

                    "customerId" -> {
                        checkData["endUserId"]?.clear()
                        // Both parent values are sent so the end-user menu is rebuilt for that
                        // admin and customer.
                        powerCenterViewModel.getSiteScreen(
                            checkData["customerAdminId"]?.twoDimensionBean?.value,
                            checkData["customerId"]?.twoDimensionBean?.value
                        )
                    }
                }
            }
            // Confirming the panel starts a new filtered query from page 1 with an empty list and
            // no selection.
            it.onRightClickListener {
                currentPage = 1
                adapter.setList(null)
                manageBean.id = ""
                manageBean.siteName = ""
                manageBean.checked = false
                // Each filter is cleared, then applied only when its bean is checked and its value
                // is non-empty, so an unchecked group removes a value set earlier.
                status = null
                model = null
                version = null
                customerAdminId = null
                customerId = null
                endUserId = null
                checkData["status"]?.twoDimensionBean?.let { bean ->
                    if (bean.value != "" && bean.haveChecked)
                        status = bean.value
                }
                checkData["model"]?.twoDimensionBean?.let { bean ->
                    if (bean.value != "" && bean.haveChecked) model = bean.value
                }
                checkData["version"]?.twoDimensionBean?.let { bean ->
                    if (bean.value != "" && bean.haveChecked) version = bean.value
                }
                checkData["customerAdminId"]?.twoDimensionBean?.let { bean ->
                    if (bean.value != "" && bean.haveChecked) customerAdminId = bean.value
                }
                checkData["customerId"]?.twoDimensionBean?.let { bean ->
                    if (bean.value != "" && bean.haveChecked) customerId = bean.value
                }
                checkData["endUserId"]?.twoDimensionBean?.let { bean ->
                    if (bean.value != "" && bean.haveChecked) endUserId = bean.value
                }

                // The panel closes before the request is sent, so the emptied list is visible
                // while loading.
                hideFragment()
                // When every filter field is null, the cleared list is reloaded with the keyword
                // only.
                if (status == null && customerId == null && endUserId == null && customerAdminId == null &&
                    model == null && version == null
                ) {
                    powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId, model, version)
                    return@onRightClickListener
                }

                powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId, model, version)
            }
        }
    }

    /**
     * Hides the panel and overlay only when the panel is visible; otherwise an empty transaction
     * is committed and nothing changes.
     */
    private fun hideFragment() {
        val manager: FragmentManager = supportFragmentManager
        val transaction: FragmentTransaction = manager.beginTransaction()
        if (flexBoxListFragment != null && !flexBoxListFragment!!.isHidden) {
            val flex: FrameLayout = findViewById(R.id.fragment_container)
            // Plays a slide-out animation on the container as the fragment is hidden.
            flex.animation = AnimationUtils.makeOutAnimation(this, true)
            transaction.hide(flexBoxListFragment!!)

            findViewById<View>(R.id.view_canvas).visibility = View.GONE
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * 事件监听
     */
    private fun initListener() {
        // The manage button routes to onClick, which needs a selected gateway.
        findViewById<MaterialButton>(R.id.manager)
            .setOnClickListener(this)
        findViewById<EditText>(R.id.searchSiteNameET)
            .setOnEditorActionListener { _, actionId, _ ->
                var searchCondition: String? = null
                // Only the keyboard's search action is consumed; returning false for other actions
                // keeps the default editor behavior.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppUtils.hideKeyboard(findViewById(R.id.searchSiteNameET))
                    searchCondition = findViewById<EditText>(R.id.searchSiteNameET).text.toString()

                    searchCondition = findViewById<EditText>(R.id.searchSiteNameET).text.toString()
                    // A new search always restarts at page 1, clears the rows and drops the
                    // selection, while keeping the filters already applied.
                    currentPage = 1
                    adapter.setList(null)
                    manageBean.id = ""
                    manageBean.siteName = ""
                    manageBean.checked = false
                    // An empty box sends the query with key set to null, which removes an earlier
                    // keyword; any other text becomes the new key.
                    if (searchCondition == "") {
                        key = null
                        powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId, model, version)
                    } else {
                        key = searchCondition
                        powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId, model, version)
                    }

                    return@setOnEditorActionListener true
                }
                false
            }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.filtrate_menu, menu)
        // Inflating filtrate_menu adds the filter item that onOptionsItemSelected handles.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The filter item only opens the panel; a second tap while it is visible commits an empty
        // transaction and leaves it open, since closing goes through hideFragment.
        if (item.itemId == R.id.filtrate) {
            val manager = this.supportFragmentManager
            val transaction = manager.beginTransaction()
            if (flexBoxListFragment != null && flexBoxListFragment!!.isHidden) {
                val flex: FrameLayout = findViewById(R.id.fragment_container)
                // Slides the container in and shows the overlay so a tap outside the panel can
                // close it.
                flex.animation = AnimationUtils.makeInAnimation(this, false)
                transaction.show(flexBoxListFragment!!)
                findViewById<View>(R.id.view_canvas).visibility = View.VISIBLE
            }
            transaction.commitAllowingStateLoss()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the state dialog so it is not left attached to a destroyed window.
        stateDialog?.dismiss()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            com.zeninfor.operator.googleMapChint.R.id.manager -> {
                // Without a selected gateway only a hint is shown; otherwise the action menu
                // opens.
                if (!manageBean.checked) {
                    iosTipsDialog?.show(getString(R.string.cm_select_device_edited), 0)
                    return
                }
                multiChoiceDialog()
            }
        }
    }


    /**
     * 展示编辑dialog
     *
     * @param firstKey    id
     * @param title       标题
     * @param content     别名
     */
    private fun showEditDialog(firstKey: String?, title: String?, content: String?) {
        // A new dialog is built on each call. On OK it reads the id and the edited name back from
        // the dialog and sends a rename only when the name is non-empty.
        mConfigDialog = ConfigEditDialog(this)
        mConfigDialog?.setOnOkClickListener {
            val id = mConfigDialog?.firstKey
            val name = mConfigDialog?.content
            if (!TextUtils.isEmpty(name) && id != null && name != null) {
                val renameDeviceRq = RenameDeviceRq(id,name)
                powerCenterViewModel.renameSite(renameDeviceRq)
            }
        }
        // The id, title and current alias are set before the dialog is shown so it opens with the
        // existing name filled in.
        mConfigDialog?.firstKey = firstKey
        mConfigDialog?.title = title
        mConfigDialog?.content = content
        mConfigDialog?.showMyDialog("")
    }

    /**
     * 弹出 Menu Dialog
     */
    private fun multiChoiceDialog() {
        // The third argument of each ContentItem matches the position handled in the click
        // listener: 0 delete, 1 rename, 2 move.
        val menuItems: MutableList<IItem> = ArrayList()
        val deleteLabel = getString(R.string.common_delete)
        menuItems.add(BottomListDialog.ContentItem("", deleteLabel, 0))
        val renameLabel = getString(R.string.cm_rename)
        menuItems.add(BottomListDialog.ContentItem("", renameLabel, 1))
        val moveLabel = getString(R.string.cm_gateway_move)
        menuItems.add(BottomListDialog.ContentItem("", moveLabel, 2))
        val dialog = BottomListDialog(this).setList(menuItems)
            .setOnItemClickListener { _: IItem, position, popupWindow ->
                when (position) {
                    0 -> {
                        popupWindow.dismiss()
                        // One confirmation dialog is reused; an open one is cancelled before it is
                        // configured again.
                        if (confirmDialog != null) {
                            confirmDialog?.cancel()
                        }
                        if (confirmDialog == null) {
                            confirmDialog = CupertinoDialog(this)
                        }
                        confirmDialog!!
                            .setIconResource(R.drawable.ic_login_error_hint)
                            .setMessage(getString(R.string.common_delete))
                            .setLeftButton(getString(R.string.common_cancel)) { }
                            .setRightButton(
                                getString(R.string.common_ok),
                                { _: CupertinoDialog ->
                                    powerCenterViewModel.removeSite(manageBean.id)
                                })
                            .show()
                    }

                    1 -> {
                        popupWindow.dismiss()
                        showEditDialog(manageBean.id, getString(R.string.cm_rename), manageBean.siteName)
                    }
                    2 -> {
                        popupWindow.dismiss()
                        // Moving opens AllotGatewayActivity with the selected gateway's id.
                        val intent = Intent(this, AllotGatewayActivity::class.java)
                        intent.putExtra("id", manageBean.id)
                        startActivity(intent)
                    }
                }
            }
            .setLeftButton(getString(R.string.common_cancel)) { it.dismiss() }
        dialog.show()
    }



    /**
     * 列表适配器
     */
    class CentralListAdapter :
        BaseQuickAdapter<Information, BaseViewHolder>(R.layout.gateway_center2), LoadMoreModule {
        /**
         * Binds name, model, status color and checkbox state for one row.
         */
        override fun convert(holder: BaseViewHolder, homePageRsp: Information) {
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.siteName)?.let {
                it.text = homePageRsp.gatewayName
            }
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.currentTotalPower)?.let {
                it.text = homePageRsp.model
            }
            
            // Adds a leading '#' when the server sends a bare hex value, e.g. "4CAF50" becomes
            // "#4CAF50" before parsing; a null or blank color leaves the background as it was.
            var color = homePageRsp.statusColor?.trim()
            if (color != null && color != "") {
                if (color[0] != '#') {
                    color = "#$color"
                }
                holder.getViewOrNull<ShapeableImageView>(R.id.siteStateRGB)?.setBackgroundColor(Color.parseColor(color))
            }

            // The checkbox is set from the row's isChecked on every bind, so the single selection
            // stays correct when rows are recycled.
            holder.getViewOrNull<CheckBox>(R.id.state_checkbox)
                ?.isChecked = homePageRsp.isChecked

        }
    }
}
