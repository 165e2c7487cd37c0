/*
 * Shows a paged, filterable list of inverters under a panel of summary counters. Users can select
 * one row to delete or rename it, and can open a settings screen for rows whose thirdParty is 0.
 * onCreate gets the view model, then initView registers LiveData observers and sends the first
 * requests; the observers fill the adapter, the counters and the filter panel as results arrive.
 * The activity tracks shared state: currentPage, totalPage, loadingMorePage, the filter fields and
 * manageBean, which holds the single selected row. Refresh, search, applying filters and deleting
 * a row all set currentPage to 1 and clear the list before requesting, because the list observer
 * replaces data only when currentPage is at most 1.
 */
package com.dordatia.operator.mvp.assets_management.invertercenter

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
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.collection.ArrayMap
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.ui.activity.NewInverterSettingActivity
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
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
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.dialog.StateDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Acts as the click listener for the manager button and delegates CoroutineScope to MainScope().
 */
class InverterCenterActivity: BaseActivity(),View.OnClickListener,
    CoroutineScope by MainScope() {
    /**
     * Assigned in onCreate before initView runs, since initView registers observers on it and
     * sends requests through it.
     */
    lateinit var powerCenterViewModel:InverterCenterViewModel
    private lateinit var adapter: CentralListAdapter
    /**
     * A 1-based page index. The list observer reads it to choose between replacing and appending
     * rows, so every fresh query sets it back to 1 first.
     */
    private var currentPage = 1
    /**
     * Null means this filter is not applied. The filter panel's apply callback sets these fields,
     * refresh clears them, and getInverterList receives them.
     */
    private var status: String? = null
    private var key: String? = null
    private var customerAdminId: String? = null
    private var customerId: String? = null
    private var endUserId: String? = null
    private var thirdParty: Int? = null
    private var model: String? = null
    private var flexBoxListFragment: FlexBoxListFragment? = null
    /**
     * The map passed to FlexBoxListFragment.newInstance. The filter callbacks read selections from
     * it by the keys thirdParty, customerAdminId, customerId, endUserId, status and model.
     */
    private val checkData: ArrayMap<String, FlexListBean> = ArrayMap()
    private lateinit var list: MutableList<Information>
    /**
     * A page with fewer rows than this ends load-more. For example, 7 rows on a page means no
     * further page is requested.
     */
    private val pageSize = 10
    /**
     * Taken from pageInfo.totalPage in each list response and stays 0 until the first response
     * arrives. A 0 makes the load-more listener end paging at once.
     */
    private var totalPage = 0
    /**
     * True only while a load-more request is pending. The error observers use it to undo the page
     * increment.
     */
    private var loadingMorePage = false
    private lateinit var homePageRefresh: SwipeRefreshLayout
    /**
     * The single selected row. checked false means nothing is selected; id and siteName feed the
     * delete and rename actions.
     */
    lateinit var manageBean: ManageBean
    private var confirmDialog: CupertinoDialog? = null
    private var mConfigDialog: ConfigEditDialog? = null
    private var stateDialog: StateDialog? = null
    private var iosTipsDialog: IosTipsDialog? = null
    /**
     * The view model must exist before initView, because initView both observes it and issues
     * requests through it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inverter_center)
        powerCenterViewModel = ViewModelProviders.of(this).get(InverterCenterViewModel::class.java)
        initView()
        initListener()
    }

    private fun initView() {
        val titleBar:TitleBar? = findViewById(R.id.toolbar)
        setSupportActionBar(titleBar)
        titleBar?.setNavigationOnClickListener {  finish()  }
        findViewById<TextView>(R.id.deviceListTv)?.text =getString(R.string.cm_inverter_list)+" · "
        manageBean = ManageBean("", "",false)
        iosTipsDialog = IosTipsDialog(this)
        stateDialog = StateDialog(this)
        // This loading dialog stays up until the static-data observer or an error observer
        // dismisses it.
        stateDialog?.show(getString(R.string.loading),0)
        homePageRefresh = findViewById(R.id.home_page_refresh)
        adapter = CentralListAdapter()
        val recyclerView = findViewById<RecyclerView>(R.id.rv_homepage)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        list = ArrayList<Information>()
        adapter.setList(list)
        // Cleared before the map is handed to the fragment, so the panel starts with no
        // selections.
        checkData.clear()
        flexBoxListFragment = FlexBoxListFragment.newInstance(checkData)
        val beginTransaction = supportFragmentManager.beginTransaction()
        // The filter panel is added hidden. The filtrate menu item shows it and hideFragment hides
        // it again.
        flexBoxListFragment?.let {
            beginTransaction.add(R.id.fragment_container, it)
            beginTransaction.hide(it)
        }
        beginTransaction.commitAllowingStateLoss()

        // view_canvas is the overlay shown behind the open filter panel; tapping it closes the
        // panel.
        findViewById<View>(R.id.view_canvas).setOnClickListener {
            hideFragment()
        }
        initClick()
        // A pull-to-refresh clears the list, the search text, every filter and the selection, then
        // reloads the counters and page 1 with no filters.
        homePageRefresh.setOnRefreshListener {
            adapter.setList(null)
            // Load-more stays off until the list observer switches it back on, so a scroll during
            // refresh can't request page 2.
            adapter.loadMoreModule.isEnableLoadMore=false
            currentPage = 1
            // 初始化查询条件
            key = null
            status = null
            customerAdminId = null
            customerId = null
            endUserId = null
            model = null
            thirdParty = null

            findViewById<EditText>(R.id.searchSiteNameET).text.clear()
            // Clears the selections inside the panel so they match the filter fields nulled above.
            flexBoxListFragment?.reset()
            manageBean.id = ""
            manageBean.siteName = ""
            manageBean.checked = false

            powerCenterViewModel.getInverterStaticData()
            powerCenterViewModel.getInverterList(currentPage)
        }

        adapter.loadMoreModule.setOnLoadMoreListener {
            adapter.loadMoreModule.isEnableLoadMore=true
            // currentPage is a 1-based page index. Going past totalPage undoes the increment
            // and ends paging without a request. For example, with totalPage 3, moving from page 3
            // to 4 steps back to 3.
            currentPage++
            if (currentPage > totalPage) {
                currentPage--
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                // Marks a load-more in flight so that a failure can roll currentPage back.
                loadingMorePage = true
                powerCenterViewModel.getInverterList(currentPage,key, status, customerAdminId,
                    customerId,endUserId,model, thirdParty)
            }
        }
        // Only rows with thirdParty 0 open settings. A null item gives a null thirdParty, which is
        // not 0, so it also returns early, and bean is non-null below.
        adapter.setOnItemClickListener { _, _, position ->
            val bean = adapter.getItem(position)
            if (bean?.thirdParty != 0)
                return@setOnItemClickListener
            // Any one of these three stored flags is enough to open the settings screen.
            if (SharedPrefUtil.with(this).getBooleanEntity(Constants.expertReadRegister) || SharedPrefUtil.with(this)
                    .getBooleanEntity(Constants.limitedReadRegisters) || SharedPrefUtil.with(this).getBooleanEntity(Constants.upgradeFirmware)) {
                val intent = Intent(this, NewInverterSettingActivity::class.java)
                val bundle = Bundle()
                // Copies the row into the bean the settings screen expects. A null status becomes
                // 0, and modbusId and connected are passed as strings.
                val inverterEntity = MySiteInfoGatewayInvertersBean()
                inverterEntity.id = bean.id
                inverterEntity.model = bean.model
                inverterEntity.modbusId = bean.modbusId.toString()
                inverterEntity.sn = bean.sn
                inverterEntity.gatewayLocationId = bean.gatewayLocationId
                inverterEntity.assetAlias = bean.assetAlias
                inverterEntity.status = bean.status ?: 0
                inverterEntity.siteId = bean.siteId
                inverterEntity.createdAt = bean.createdAt
                inverterEntity.siteName = bean.siteName
                inverterEntity.versionNumber = bean.versionNumber
                inverterEntity.connected = bean.connected.toString()
                inverterEntity.productBrandType = bean.productBrandType
                // The settings screen receives this bean under the key "inverter".
                bundle.putSerializable(
                    "inverter",
                    inverterEntity
                )
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }

        // Registers the checkbox so that its clicks reach the child-click listener below.
        adapter.addChildClickViewIds(R.id.state_checkbox)
        adapter.setOnItemChildClickListener { _, view, position->
        val bean = adapter.getItem(position)
        when (view.id) {
        R.id.state_checkbox -> {
            val checkBox = view
            if (checkBox is CheckBox) {
                // Acts only when the CheckBox reports isPressed; otherwise the click is ignored.
                if (!checkBox.isPressed) {
                    return@setOnItemChildClickListener
                }
                if (checkBox.isChecked) {
                    // manageBean takes the row only when both id and alias are present, and is
                    // cleared otherwise. The row is still marked checked either way.
                    if (bean?.id != null && bean.assetAlias != null) {
                        manageBean.id =bean.id
                        manageBean.siteName =bean.assetAlias
                        manageBean.checked = true
                    } else {
                        manageBean.id = ""
                        manageBean.siteName = ""
                        manageBean.checked = false
                    }
                    // Enforces single selection: every row is unchecked, this one is checked, and
                    // a full redraw clears any other visible checkbox.
                    for (bean2 in adapter.data) {
                        bean2.isChecked = false
                    }
                    bean.isChecked = true
                    adapter.notifyDataSetChanged()
                } else {
                    // Unchecking clears the selection. No redraw is needed because this box
                    // already shows unchecked.
                    manageBean.id = ""
                    manageBean.siteName = ""
                    manageBean.checked = false
                    bean.isChecked = false
                }
            }
        }
        }
        }
        // Requests the counter data. Its observer also dismisses the loading dialog shown in
        // initView.
        powerCenterViewModel.getInverterStaticData()
        powerCenterViewModel.inverterStaticData().observe(this,{ sumSiteEntity ->
            stateDialog?.dismiss()
            // Each counter shows the separator followed by its value. A null entity or field makes
            // the string template write "null".
            findViewById<TextView>(R.id.allSiteNumber)?.text="："+sumSiteEntity?.statusNumber?.runningNumber
            findViewById<TextView>(R.id.residentialSiteNumber)?.text="："+sumSiteEntity?.statusNumber?.offLineNumber
            findViewById<TextView>(R.id.commercialSiteNumber)?.text="："+sumSiteEntity?.statusNumber?.faultNumber
            findViewById<TextView>(R.id.otherTypeNumber)?.text="："+sumSiteEntity?.statusNumber?.otherNumber
            findViewById<TextView>(R.id.sum)?.text="："+sumSiteEntity?.eventNumber?.warning
            findViewById<TextView>(R.id.gatewayNumber)?.text="："+sumSiteEntity?.eventNumber?.fault
            findViewById<TextView>(R.id.inverterNumber)?.text="："+sumSiteEntity?.eventNumber?.protect
            findViewById<TextView>(R.id.inverter_offine)?.text="："+sumSiteEntity?.eventNumber?.notice
            // Four fixed views receive modelEtoday entries in order, so the list must hold at most
            // four entries, one per view.
            val modelEtodayViews = listOf<AppCompatTextView>(
                findViewById(R.id.tv_22),
                findViewById(R.id.tv_23),
                findViewById(R.id.tv_24),
                findViewById(R.id.tv_25)
            )
            sumSiteEntity?.sumData?.modelEtoday?.let { modelList ->
                for (i in modelList.indices){
                    modelEtodayViews[i].text = "${modelList[i]?.name}：${modelList[i]?.presentValue}"
                }
            }

            // The same mapping applies to modelEtotal: entry i goes to the i-th of these four
            // views.
            val modelEtotalViews = listOf<AppCompatTextView>(
                findViewById(R.id.tv_32),
                findViewById(R.id.tv_33),
                findViewById(R.id.tv_34),
                findViewById(R.id.tv_35)
            )
            sumSiteEntity?.sumData?.modelEtotal?.let { modelList ->
                for (i in modelList.indices){
                    modelEtotalViews[i].text = "${modelList[i]?.name}：${modelList[i]?.presentValue}"
                }
            }
        })


        // The first load asks for page 1 with no filters.
        powerCenterViewModel.getInverterList(currentPage)

        powerCenterViewModel.inverterListLiveData().observe(this,{ inverterListEntity ->
            findViewById<TextView>(R.id.count).text = "(${inverterListEntity?.pageInfo?.count})"
            // totalPage changes only when the response carries it; otherwise the previous value
            // stays.
            inverterListEntity?.pageInfo?.totalPage?.let {
                totalPage = it
            }
            // Any response ends refresh and load-more state and re-enables paging.
            homePageRefresh.isRefreshing = false
            loadingMorePage = false
            adapter.loadMoreModule.isEnableLoadMore= true
            val sites = inverterListEntity?.information
            // A null information list leaves the adapter and the load-more state as they were.
            sites?.let {
                if (it.isNotEmpty()) {
                    // Page 1 replaces the rows and later pages append them; null rows are dropped
                    // either way.
                    if (currentPage <= 1) {
                        adapter.setList(it.filterNotNull())
                    } else {
                        adapter.addData(it.filterNotNull())
                    }
                    // A full page of 10 rows calls loadMoreComplete, so the next scroll asks for
                    // the next page. A short page of 7 rows calls loadMoreEnd.
                    if (it.size < pageSize) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    adapter.loadMoreModule.loadMoreEnd()
                }
            }
        })
        // Loads the filter options with no scoping; the observer passes the usable ones to the
        // panel.
        powerCenterViewModel.getSiteScreen()
        powerCenterViewModel.getSiteScreenLiveData().observe(this,{ list ->
            list?.let {
                if (it.isNotEmpty()) {
                    val beanList: MutableList<ScreenPlantBean> = ArrayList()
                    for (bean in it) {
                        // Options without a menuType, or with a null or empty menuArray, are
                        // skipped. A fully empty response does not replace the panel's list.
                        if (bean.menuType == null || bean.menuArray == null || bean.menuArray?.size == 0) {
                            continue
                        }
                        beanList.add(bean)
                    }
                    flexBoxListFragment?.setList(beanList)
                }
            }
        })
        // After a delete succeeds, the observer reloads the counters and page 1 with the current
        // key and filters, then clears the selection.
        powerCenterViewModel.getremoveSiteLiveData().observe(this,{
            iosTipsDialog?.show(getString(R.string.common_execut_success), Toast.LENGTH_SHORT)
            currentPage = 1
            adapter.setList(null)
            powerCenterViewModel.getInverterStaticData()
            powerCenterViewModel.getInverterList(currentPage,key, status, customerAdminId,
                customerId,endUserId,model, thirdParty)
            manageBean.checked = false
            manageBean.id=""
            manageBean.siteName=""
        })

        // On error, the page increment is undone when a load-more was pending. For example, a
        // failed page 3 request returns currentPage to 2, so a retry asks for page 3 again.
        powerCenterViewModel.getError_2().observe(this,{
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing=false
            adapter.loadMoreModule.isEnableLoadMore= true
            if (loadingMorePage && currentPage > 1) {
                currentPage--
                adapter.loadMoreModule.loadMoreFail()
            }
            loadingMorePage = false
            // Reuses the loading dialog to show the error message with an error icon.
            it?.run { stateDialog?.show(this,R.drawable.ic_login_error_hint) }
        })
        // Same handling as above, for errors delivered as a string resource id.
        powerCenterViewModel.getErrorStringRes_2().observe(this,{
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing=false
            adapter.loadMoreModule.isEnableLoadMore= true
            if (loadingMorePage && currentPage > 1) {
                currentPage--
                adapter.loadMoreModule.loadMoreFail()
            }
            loadingMorePage = false
            it?.let { stateDialog?.show(getString(it),R.drawable.ic_login_error_hint) }
        })
        // When the session is not logged in, the observer clears the task stack and starts
        // MainActivity with the logout extra, then finishes this screen.
        powerCenterViewModel.getNotLoggedIn().observe(this,{
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing=false
            adapter.loadMoreModule.isEnableLoadMore= true
            val intent = Intent(this,MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        })
    }

    /**
     * Filters cascade. Choosing a customerAdminId clears the customerId choice and reloads options
     * scoped to that admin; choosing a customerId clears endUserId and reloads options scoped to
     * both ids.
     */
    private fun initClick() {
        if (flexBoxListFragment != null) {
            flexBoxListFragment?.setRightItemClickListener { menuArray ->
                if (menuArray.parentType == "customerAdminId") {
                    checkData["customerId"]?.clear()
                    powerCenterViewModel.getSiteScreen(checkData["customerAdminId"]?.twoDimensionBean?.value)
                }else if (menuArray.parentType == "customerId"){
                    checkData["endUserId"]?.clear()
                    powerCenterViewModel.getSiteScreen(checkData["customerAdminId"]?.twoDimensionBean?.value,
                    checkData["customerId"]?.twoDimensionBean?.value)
                }
            }
            // Applying filters rebuilds every filter field from checkData. An entry counts only
            // when its value is non-empty and haveChecked is true.
            flexBoxListFragment?.onRightClickListener {
                currentPage = 1
                adapter.setList(null)
                manageBean.id = ""
                manageBean.siteName = ""
                manageBean.checked = false

                thirdParty = null
                customerAdminId = null
                customerId = null
                endUserId = null
                status = null
                model = null
                checkData["thirdParty"]?.twoDimensionBean?.takeIf { it.value != "" && it.haveChecked  }?.let {
                    // toIntOrNull turns a non-numeric value into null, which leaves thirdParty
                    // unset.
                    this.thirdParty = it.value.toIntOrNull()
                }
                checkData["customerAdminId"]?.twoDimensionBean?.takeIf { it.value != "" && it.haveChecked  }?.let {
                    this.customerAdminId = it.value
                }
                checkData["customerId"]?.twoDimensionBean?.takeIf { it.value != "" && it.haveChecked  }?.let {
                    this.customerId = it.value
                }
                checkData["endUserId"]?.twoDimensionBean?.takeIf { it.value != "" && it.haveChecked  }?.let {
                    this.endUserId = it.value
                }
                checkData["status"]?.twoDimensionBean?.takeIf { it.value != "" && it.haveChecked  }?.let {
                    this.status = it.value
                }
                checkData["model"]?.twoDimensionBean?.takeIf { it.value != "" && it.haveChecked  }?.let {
                    this.model = it.value
                }
                hideFragment() //隐藏动画
                // When no filter ends up set, the list is requested with only the search key.
                if (status == null && customerId == null && endUserId == null && customerAdminId == null && model == null && thirdParty == null) {
                    powerCenterViewModel.getInverterList(currentPage,key)
                    return@onRightClickListener
                }
                // At least one filter is set, so the full filter set goes with the current key.
                powerCenterViewModel.getInverterList(currentPage,key, status, customerAdminId,
                    customerId,endUserId,model, thirdParty)
            }
        }
    }

    /**
     * Hides the panel with an exit animation only if it is showing. The transaction is committed
     * either way.
     */
    private fun hideFragment() {
        val beginTransaction = supportFragmentManager.beginTransaction()
        val flexBoxListFragment = flexBoxListFragment
        if (flexBoxListFragment != null && !flexBoxListFragment.isHidden) {
            findViewById<FrameLayout>(R.id.fragment_container).animation =
                AnimationUtils.makeOutAnimation(this, true)
            beginTransaction.hide(flexBoxListFragment)
            findViewById<View>(R.id.view_canvas).visibility = View.GONE
        }
        beginTransaction.commitAllowingStateLoss()
    }

    /**
     * The keyboard search action runs a new page-1 query with the typed key, keeps the current
     * filters and clears the selection.
     */
    private fun initListener() {
        findViewById<MaterialButton>(R.id.manager).setOnClickListener(this)
        findViewById<EditText>(R.id.searchSiteNameET).let{
            it.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppUtils.hideKeyboard(findViewById<EditText>(R.id.searchSiteNameET))
                    val key = findViewById<EditText>(R.id.searchSiteNameET).text.toString()
                    currentPage = 1
                    adapter.setList(null)
                    manageBean.id = ""
                    manageBean.siteName = ""
                    manageBean.checked = false
                    // Empty text sets key to null, so the search term drops out while the filters
                    // stay.
                    if (key == "") {
                        this.key = null
                        powerCenterViewModel.getInverterList(currentPage,this.key, status, customerAdminId,
                            customerId,endUserId,model, thirdParty)
                    } else {
                        this.key = key
                        powerCenterViewModel.getInverterList(currentPage,this.key, status, customerAdminId,
                            customerId,endUserId,model, thirdParty)
                    }
                    // Returning true consumes the search action; other editor actions fall
                    // through.
                    true
                } else {
                    false
                }
            }
        }
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.filtrate_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The filtrate item shows the panel with an entry animation and reveals the overlay, but only
     * when the panel is hidden.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filtrate) {
            val beginTransaction = supportFragmentManager.beginTransaction()
            val flexBoxListFragment = flexBoxListFragment
            if (flexBoxListFragment != null && flexBoxListFragment.isHidden) {
                findViewById<FrameLayout>(R.id.fragment_container).animation =
                    AnimationUtils.makeInAnimation(this, false)
                beginTransaction.show(flexBoxListFragment)
                findViewById<View>(R.id.view_canvas).visibility = View.VISIBLE
            }
            beginTransaction.commitAllowingStateLoss()
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the loading dialog so it is not left attached to a destroyed activity.
        stateDialog?.dismiss()
    }
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.manager ->{
                // The action sheet opens only when a row is selected; otherwise a tip is shown.
                if (!manageBean.checked) {
                    iosTipsDialog?.show(getString(R.string.cm_select_device_edited), Toast.LENGTH_SHORT)
                    return
                }
                multiChoiceDialog()
            }
        }
    }

    /**
     * OK does nothing when the entered text is empty. Otherwise it sends RenameDeviceRq with
     * firstKey, which holds siteId (manageBean.id here), and the new text.
     */
    private fun showEditDialog(siteId: String?, title: String?, siteName: String?) {
        mConfigDialog = ConfigEditDialog(this)
        mConfigDialog?.setOnOkClickListener {
            val firstKey = mConfigDialog?.firstKey
            val siteNameInput = mConfigDialog?.content
            if (TextUtils.isEmpty(siteNameInput)) {
                return@setOnOkClickListener
            }
            if (firstKey != null && siteNameInput != null) {
                val renameDeviceRq = RenameDeviceRq(firstKey, siteNameInput)
                powerCenterViewModel.renameSite(renameDeviceRq)
            }
        }
        mConfigDialog?.firstKey = siteId
        mConfigDialog?.title = title
        mConfigDialog?.content = siteName
        mConfigDialog?.showMyDialog("")
    }
    /**
     * A bottom sheet offers delete at position 0 and rename at position 1, both acting on the row
     * held in manageBean.
     */
    private fun multiChoiceDialog() {
        val list: MutableList<IItem>  = ArrayList()
        list.add(BottomListDialog.ContentItem("",getString(R.string.common_delete),0))
        list.add(BottomListDialog.ContentItem("",getString(R.string.cm_rename),1))
        BottomListDialog(this)
            .setList(list)
            .setOnItemClickListener { _, position, dialog ->
                when (position) {
                    0 -> {
                        dialog.dismiss()
                        // A single CupertinoDialog is reused across deletes, and any previous
                        // instance is cancelled before it is set up again.
                        confirmDialog?.cancel()
                        confirmDialog = if (confirmDialog == null) CupertinoDialog(this) else confirmDialog
                        confirmDialog?.let {
                            it.setIconResource(R.drawable.ic_login_error_hint).setMessage(getString(R.string.common_delete))
                                .setLeftButton(getString(R.string.common_cancel)) { cupertinoDialog ->
                                    cupertinoDialog.dismiss()
                                }
                                .setRightButton(getString(R.string.common_ok)) {
                                    // The delete request uses the selected row's id. Success
                                    // arrives through getremoveSiteLiveData, which reloads the
                                    // list.
                                    powerCenterViewModel.removeSite(manageBean.id)
                                }.show()
                        }
                    }
                    1 -> {
                        dialog.dismiss()
                        // The rename dialog opens prefilled with the selected row's alias.
                        showEditDialog(manageBean.id,getString(R.string.cm_rename),manageBean.siteName)
                    }
                }
            }.setLeftButton(getString(R.string.common_cancel)) { it.dismiss() }.show()

    }
    /**
     * Binds one inverter row and supports load-more paging through LoadMoreModule.
     */
    class CentralListAdapter :
        BaseQuickAdapter<Information, BaseViewHolder>(R.layout.inverter_center), LoadMoreModule {

        override fun convert(helper: BaseViewHolder, item: Information) {
            helper.getViewOrNull<TextView>(R.id.currentTotalPower)?.text=item.activePowerWithUnit
            helper.getViewOrNull<TextView>(R.id.eToday)?.text=item.eTodayWithUnit
            helper.getViewOrNull<TextView>(R.id.siteName)?.text= item.sn
            helper.getViewOrNull<TextView>(R.id.kwp)?.text= context.getString(R.string.common_model)+"："+ item.model
            // statusColor is trimmed and given a leading '#' when it lacks one, so "FF0000"
            // becomes "#FF0000". Color.parseColor throws IllegalArgumentException on a value it
            // can't parse, and an empty or null color leaves the background unchanged.
            var stateRgb: String? = item.statusColor?.trim()
            if (!stateRgb.isNullOrEmpty()) {
                if ('#' != stateRgb[0]) {
                    stateRgb = "#$stateRgb"
                }
                helper.getViewOrNull<ShapeableImageView>(R.id.siteStateRGB)?.setBackgroundColor(Color.parseColor(stateRgb))
            }
            // The checkbox is set on every bind because row views are recycled and would otherwise
            // keep another row's state.
            helper.getViewOrNull<CheckBox>(R.id.state_checkbox)?.isChecked = item.isChecked
        }
    }
}
