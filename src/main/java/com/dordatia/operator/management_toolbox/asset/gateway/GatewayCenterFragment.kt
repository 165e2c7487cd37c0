/*
 * Shows a paged, filterable list of gateways with summary counts and ranked figures, and lets the
 * user act on one selected gateway. The view model delivers pages and summaries through LiveData;
 * the observers fill the adapter on page 1 and append on later pages. Resume, pull-to-refresh,
 * search, removal and the filter panel's confirm action each reset the page counter and the
 * selection, then request page 1. One selection, held in manageBean, drives the manage button's
 * delete, rename and move actions. onViewCreated must run before onResume, because onResume uses
 * the lateinit adapter, search field and manageBean that it sets.
 */
package com.dordatia.operator.management_toolbox.asset.gateway

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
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
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllotGatewayActivity
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GateWayCenterViewModel
import com.dordatia.operator.mvp.assets_management.gatewaycenter.Information
import com.dordatia.operator.mvp.assets_management.homepage.FlexBoxListFragment
import com.dordatia.operator.mvp.assets_management.homepage.FlexListBean
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.mvp.assets_management.powercenter.ManageBean
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.assets_management.utils.IosTipsDialog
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
 * Acts as its own click listener for the manage button. Paging and filter state live in the
 * mutable fields declared further down, and every request path shares them.
 */
class GatewayCenterFragment : Fragment(), View.OnClickListener,CoroutineScope by MainScope(){

    /**
     * Filter panel child fragment. The null check in onViewCreated adds it only once, so it is
     * kept while this fragment instance lives.
     */
    private var flexBoxListFragment: FlexBoxListFragment? = null
    /**
     * Set in onViewCreated; any access before that throws.
     */
    lateinit var powerCenterViewModel: GateWayCenterViewModel
    /**
     * Shows error messages with an icon. It is dismissed when a first-page result, an error or a
     * not-logged-in event arrives, and in onDestroy.
     */
    private var stateDialog: StateDialog? = null
    /**
     * Short tip dialog for the removal success message and the "select a device first" prompt.
     */
    private var iosTipsDialog: IosTipsDialog? = null
    lateinit var adapter: CentralListAdapter
    private lateinit var homePageRefresh: SwipeRefreshLayout
    /**
     * Only seeds the adapter with an empty list; later responses replace it through setList or
     * addData.
     */
    private var list: List<Information>? = null
    /**
     * The single selected gateway: id, alias and a checked flag. Empty strings with false mean
     * nothing is selected, and the manage button will not open its action sheet in that state.
     */
    lateinit var manageBean: ManageBean
    private lateinit var searchSiteNameET: EditText

    /**
     * Rename dialog, rebuilt on each call to showEditDialog.
     */
    private var mConfigDialog: ConfigEditDialog? = null

    /**
     * Delete confirmation dialog, created on first use and reused afterwards.
     */
    private var confirmDialog: CupertinoDialog? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gateway_center, container, false)
    }

    /**
     * Each resume goes back to an unfiltered page 1 and drops any selection, search text and
     * filter choices, so returning from the detail or move screens shows fresh data.
     */
    override fun onResume() {
        super.onResume()
        adapter.setList(null)
        // Load-more stays off until a response turns it back on, so the emptied list cannot
        // trigger a page-2 request.
        adapter.loadMoreModule.isEnableLoadMore = false
        currentPage = 1L
        key = null
        status = null
        customerAdminId = null
        customerId = null
        endUserId = null
        model = null
        version = null
        searchSiteNameET.text.clear()
        flexBoxListFragment?.reset()
        manageBean.id = ""
        manageBean.siteName = ""
        manageBean.checked = false
        // Only the page number is passed here; the filtered paths pass key, status and the other
        // fields explicitly.
        powerCenterViewModel.getSiteListData(currentPage)
    }

    /**
     * Builds the view model, dialogs and adapter, wires row clicks, refresh, paging and search,
     * and registers every LiveData observer against viewLifecycleOwner so the observers stop with
     * this view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so the view model outlives view recreation for as long as the
        // fragment lives.
        powerCenterViewModel = ViewModelProviders.of(this).get(GateWayCenterViewModel::class.java)
        // context?.let leaves the dialogs null when there is no context; every later use goes
        // through a safe call.
        stateDialog = context?.let { StateDialog(it) }
        manageBean = ManageBean("", "", false)
        iosTipsDialog = context?.let { IosTipsDialog(it) }
        homePageRefresh = view.findViewById(R.id.home_page_refresh)
        adapter = CentralListAdapter()
        view.findViewById<TextView>(R.id.deviceListTv)?.apply {
            this.text = getString(R.string.cm_gateway_list) + " \u00b7 "
        }
        view.findViewById<RecyclerView>(R.id.rv_homepage).run {
            // The layout manager's context comes from the parent fragment's activity, not from
            // this fragment's own context.
            layoutManager = LinearLayoutManager(this@GatewayCenterFragment.parentFragment?.activity, RecyclerView.VERTICAL, false)
            adapter = this@GatewayCenterFragment.adapter
        }
        list = arrayListOf()
        adapter.setList(list)
        searchSiteNameET = view.findViewById(R.id.searchSiteNameET)
        // A row click opens the detail screen. The id goes in both as the "id" extra and as
        // "DEVICE_ID" in the bundle, alongside a MySiteInfoGatewayBean carrying model, location id
        // and alias under Constants.APP_PROJECT. Rows with a null id are ignored.
        adapter.setOnItemClickListener { _, _, position: Int ->
            val itemBean: Information = adapter.getItem(position)

            if (itemBean.id == null) return@setOnItemClickListener
            val intent = Intent(this@GatewayCenterFragment.parentFragment?.activity, GatewayDetailActivity::class.java)
            intent.putExtra("id", itemBean.id)
            val mySiteInfoBean = MySiteInfoGatewayBean()
            mySiteInfoBean.model = itemBean.model
            mySiteInfoBean.gatewayLocationId = itemBean.gatewayLocationId
            mySiteInfoBean.assetAlias = itemBean.assetAlias
            val bundle = Bundle()
            bundle.putString("DEVICE_ID", itemBean.id)
            bundle.putSerializable(Constants.APP_PROJECT,mySiteInfoBean)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        // Registering the checkbox as a child click view is what makes the child click listener
        // below fire for it.
        adapter.addChildClickViewIds(R.id.state_checkbox)
        adapter.setOnItemChildClickListener { _, view, position ->
            val itemBean: Information = adapter.getItem(position)
            if (view.id == R.id.state_checkbox && view is CheckBox) {
                val checkBox = view

                // Goes on only while the checkbox reports itself pressed; clicks where it is not
                // pressed are ignored.
                if (!checkBox.isPressed) return@setOnItemChildClickListener
                // Single-select: checking a row clears every other row's flag and redraws all rows
                // so their boxes follow. manageBean records the row only when both id and alias
                // are non-null; otherwise the selection is cleared while the row still shows
                // checked.
                if (checkBox.isChecked) {
                    if (itemBean.id != null && itemBean.assetAlias != null) {
                        manageBean.id = itemBean.id
                        manageBean.siteName = itemBean.assetAlias
                        manageBean.checked = true
                    } else {
                        manageBean.id = ""
                        manageBean.siteName = ""
                        manageBean.checked = false
                    }
                    for (item in adapter.data) {
                        item.isChecked = false
                    }
                    itemBean.isChecked = true
                    adapter.notifyDataSetChanged()
                } else {
                    manageBean.id = ""
                    manageBean.siteName = ""
                    manageBean.checked = false
                    itemBean.isChecked = false
                }
            }
        }
        // Pull down to refresh
        homePageRefresh.setOnRefreshListener {
            // Same reset as onResume: it clears the list, filters, search text, panel choices and
            // selection, then reloads page 1 unfiltered. The data or error observers stop the
            // spinner.
            adapter.setList(null)
            adapter.loadMoreModule.isEnableLoadMore = false
            currentPage = 1L
            key = null
            status = null
            customerAdminId = null
            customerId = null
            endUserId = null
            model = null
            version = null
            searchSiteNameET.text.clear()
            flexBoxListFragment?.reset()
            manageBean.id = ""
            manageBean.siteName = ""
            manageBean.checked = false
            powerCenterViewModel.getSiteListData(currentPage)
        }
        //Paging loading
        adapter.loadMoreModule.setOnLoadMoreListener {
            // Asks for the next page with the current filters. Example: with totalPage 3 and
            // currentPage 3, the counter goes to 4, exceeds 3, is rolled back to 3 and paging is
            // marked ended without a request.
            adapter.loadMoreModule.isEnableLoadMore = true
            //Page number +1
            currentPage++
            if (currentPage > totalPage.toInt()) {
                currentPage--
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId, model, version)
            }
        }
        powerCenterViewModel.homepageLiveData.observe(viewLifecycleOwner) {
            // Shows the page info count in parentheses; if the count is null, string templating
            // shows "(null)".
            view.findViewById<TextView>(R.id.count).text = "(${it?.pageInfo?.count})"
            // Summary figures are only refreshed for the first page
            if (currentPage <=1) {
                // Only first-page results dismiss the state dialog and rewrite the summary panels;
                // appended pages leave them as they were.
                stateDialog?.dismiss()

                view.findViewById<TextView>(R.id.tv_11)?.apply {
                    // Total count for the status block; the four labels below take the online,
                    // offline, unactive and abnormal counts, each after a full-width colon.
                    this.text = getString(R.string.cm_gateway_status) + "(" + getString(R.string.sitelist_total) + "):" + it?.sumData?.totalNumber
                }
                view.findViewById<TextView>(R.id.allSiteNumber)?.apply {
                    this.text = "\uFF1A" + it?.sumData?.onLineNumber
                }

                view.findViewById<TextView>(R.id.residentialSiteNumber)?.apply {
                    this.text = "\uFF1A" + it?.sumData?.offLineNumber
                }

                view.findViewById<TextView>(R.id.commercialSiteNumber)?.apply {
                    this.text = "\uFF1A" + it?.sumData?.unActiveNumber
                }

                view.findViewById<TextView>(R.id.otherTypeNumber)?.apply {
                    this.text = "\uFF1A" + it?.sumData?.abnormalNumber
                }
// frimwareTopThree
                it?.topThreeData?.frimwareTopThree?.let { frimwareTopThree ->
                    for (index in frimwareTopThree.indices) {
                        // Each index fills a fixed name-label and value-label pair for indexes 0
                        // to 3. Entries past index 3 are ignored, and labels for indexes the list
                        // lacks keep their earlier text.
                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_22)?.apply {
                                    this.text =
                                        frimwareTopThree[index]?.name + "" + "\uFF1A"
                                }
                                view.findViewById<TextView>(R.id.totalEtoday).apply {
                                    this.text = frimwareTopThree[index]?.presentValue
                                }
                            }

                            1 -> {
                                view.findViewById<TextView>(R.id.tv_23)?.apply {
                                    this.text =
                                        frimwareTopThree[index]?.name + "" + "\uFF1A"
                                }
                                view.findViewById<TextView>(R.id.residentialEtodayPresent).apply {
                                    this.text = frimwareTopThree[index]?.presentValue
                                }
                            }

                            2 -> {
                                view.findViewById<TextView>(R.id.tv_24)?.apply {
                                    this.text =
                                        frimwareTopThree[index]?.name + "" + "\uFF1A"
                                }
                                view.findViewById<TextView>(R.id.commercialEtodayPresent).apply {
                                    this.text = frimwareTopThree[index]?.presentValue
                                }
                            }

                            3 -> {
                                view.findViewById<TextView>(R.id.tv_25)?.apply {
                                    this.text =
                                        frimwareTopThree[index]?.name + "" + "\uFF1A"
                                }
                                view.findViewById<TextView>(R.id.otherSiteEtodayPresent).apply {
                                    this.text = frimwareTopThree[index]?.presentValue
                                }
                            }
                        }
                    }
                }
// modelTopThree
                it?.topThreeData?.modelTopThree?.let { modelTopThree ->
                    for (index in modelTopThree.indices) {
                        // Here name and value share one label, with indexes 0 to 3 mapped to tv_32
                        // through tv_35.
                        when (index) {
                            0 -> view.findViewById<AppCompatTextView>(R.id.tv_32)?.apply {
                                this.text = modelTopThree[index]?.name + "" + "\uFF1A" + modelTopThree[index]?.presentValue
                            }
                            1 -> view.findViewById<AppCompatTextView>(R.id.tv_33)?.apply {
                                this.text = modelTopThree[index]?.name + "" + "\uFF1A" + modelTopThree[index]?.presentValue
                            }
                            2 -> view.findViewById<AppCompatTextView>(R.id.tv_34)?.apply {
                                this.text = modelTopThree[index]?.name + "" + "\uFF1A" + modelTopThree[index]?.presentValue
                            }
                            3 -> view.findViewById<AppCompatTextView>(R.id.tv_35)?.apply {
                                this.text = modelTopThree[index]?.name + "" + "\uFF1A" + modelTopThree[index]?.presentValue
                            }
                        }
                    }
                }
                // CellularNotification
                it?.topThreeData?.cellularNotification?.let { cellularNotification ->
                    for (index in cellularNotification.indices) {
                        // Indexes 0 to 2 fill fixed label pairs. The value goes through toString,
                        // so a null entry or a null value shows as "null".
                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_42)?.apply {
                                    this.text =
                                        cellularNotification[index]?.name + "" + "\uFF1A"
                                }
                                view.findViewById<TextView>(R.id.sum).apply {
                                    this.text = cellularNotification[index]?.value.toString()
                                }
                            }

                            1 -> {
                                view.findViewById<TextView>(R.id.tv_43)?.apply {
                                    this.text =
                                        cellularNotification[index]?.name + "" + "\uFF1A"
                                }
                                view.findViewById<TextView>(R.id.gatewayNumber).apply {
                                    this.text = cellularNotification[index]?.value.toString()
                                }
                            }

                            2 -> {
                                view.findViewById<TextView>(R.id.tv_44)?.apply {
                                    this.text =
                                        cellularNotification[index]?.name + "" + "\uFF1A"
                                }
                                view.findViewById<TextView>(R.id.inverterNumber).apply {
                                    this.text = cellularNotification[index]?.value.toString()
                                }
                            }
                        }
                    }
                }
            }

            // totalPage is updated from every response that carries it; load-more uses it as its
            // upper bound.
            it?.pageInfo?.totalPage?.let { page ->
                totalPage = page
            }
            // Any response stops the refresh spinner and turns load-more back on.
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            // Page 1 replaces the list and later pages append to it, with null entries dropped. A
            // page shorter than pageSize ends paging (for example, 7 items), while exactly 10 lets
            // another load-more run. An empty page also ends paging. A null list leaves the
            // load-more state untouched.
            it?.informations?.let { informations ->
                if (informations.isNotEmpty()) {
                    if (currentPage <=1) {
                        adapter.setList(informations.filterNotNull())
                    } else {
                        adapter.addData(informations.filterNotNull())
                    }
                    if (informations.size < pageSize) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                }else{
                    adapter.loadMoreModule.loadMoreEnd()
                }
            }
        }
        // The filter panel is added once, hidden; the filter menu item shows and hides it.
        if (flexBoxListFragment == null) {
            // checkData is handed to the panel here; initClick reads this same map when the
            // panel's callbacks fire.
            flexBoxListFragment = FlexBoxListFragment.newInstance(checkData).also {
                childFragmentManager.beginTransaction().add(R.id.fragment_container, it).hide(it).commitAllowingStateLoss()
            }
        }
        // Without this call, onCreateOptionsMenu is not invoked and the filter menu item never
        // appears.
        setHasOptionsMenu(true)
        // Must come after the panel is created; otherwise the safe calls in initClick skip both
        // listeners.
        initClick()
        // Loads the filter options. The observer keeps only beans with a menuType and a non-empty
        // menuArray; an empty or null result leaves the panel unchanged.
        powerCenterViewModel.getSiteScreen()
        powerCenterViewModel.siteScreenLiveData.observe(viewLifecycleOwner, Observer {
            it?.let {
                if (it.isNotEmpty()) {
                    val list = arrayListOf<ScreenPlantBean>()
                    it.forEach { bean ->
                        if (bean.menuType != null && !bean.menuArray.isNullOrEmpty()) {
                            list.add(bean)
                        }
                    }
                    flexBoxListFragment?.setList(list)
                }
            }
        })
        // After a removal, shows a success tip, clears the selection and reloads page 1 while
        // keeping the current search key and filters, unlike pull-to-refresh.
        powerCenterViewModel.removeSiteLiveData.observe(viewLifecycleOwner) {
            iosTipsDialog?.show(getString(R.string.common_execut_success), 0)
            currentPage = 1
            adapter.setList(null)
            manageBean.checked = false
            manageBean.id = ""
            manageBean.siteName = ""

            powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId, model, version)
        }
        // Not OK, clear dialog and pop up message
        powerCenterViewModel.error_2.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            // If the failure came from a load-more, the counter is rolled back so a retry asks for
            // the same page again. Example: page 2 fails, currentPage returns to 1, and the retry
            // increments it back to 2.
            if (adapter.loadMoreModule.isLoading) {
                currentPage--
                adapter.loadMoreModule.loadMoreFail()
            }
            it?.let { it1 -> stateDialog?.show(it1, R.drawable.ic_login_error_hint) }
        }
        // Same handling as error_2, except that the message arrives as a string resource id.
        powerCenterViewModel.errorStringRes_2.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            if (adapter.loadMoreModule.isLoading) {
                currentPage--
                adapter.loadMoreModule.loadMoreFail()
            }
            it?.let {
                stateDialog?.show(
                    getString(it),
                    R.drawable.ic_login_error_hint
                )
            }
        }
        // Not logged in: clear dialog and restart the main screen with logout
        powerCenterViewModel.notLoggedIn.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            // Restarts MainActivity in a fresh task with "logout" set, then finishes the parent
            // activity.
            val main = Intent(parentFragment?.activity, MainActivity::class.java)
            main.putExtra("logout", true)
            main.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(main)
            parentFragment?.activity?.finish()
        }
        view.findViewById<MaterialButton>(R.id.manager).setOnClickListener(this)
        // Handles only the IME search action and returns true to consume it. Empty text clears key
        // so the name filter is dropped. The status, customer, model and version filters are kept
        // either way.
        view.findViewById<EditText>(R.id.searchSiteNameET).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                AppUtils.hideKeyboard(view.findViewById(R.id.searchSiteNameET))
                val searchSiteName = view.findViewById<EditText>(R.id.searchSiteNameET).text.toString()
                val msiteName = view.findViewById<EditText>(R.id.searchSiteNameET).text.toString()
                currentPage = 1
                adapter.setList(null)
                manageBean.id = ""
                manageBean.siteName = ""
                manageBean.checked = false
                if (msiteName == "") {
                    key = null
                    powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId,model, version)
                } else {
                    key = msiteName
                    powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId,model, version)
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    /**
     * Registers both panel callbacks, so it needs flexBoxListFragment to exist.
     */
    private fun initClick() {
        flexBoxListFragment?.setRightItemClickListener {
            // Cascading options: changing the customerAdminId choice clears the customerId choice
            // and reloads options for that admin. Changing the customerId choice clears endUserId
            // and reloads options for both admin and customer.
            if (it.parentType == "customerAdminId") {
                checkData["customerId"]?.clear()
                powerCenterViewModel.getSiteScreen(checkData["customerAdminId"]?.twoDimensionBean?.value)

            } else if (it.parentType == "customerId") {
                checkData["endUserId"]?.clear()
                powerCenterViewModel.getSiteScreen(
                    checkData["customerAdminId"]?.twoDimensionBean?.value,
                    checkData["customerId"]?.twoDimensionBean?.value
                )

            }
        }
        // The panel's confirm action hides the panel, resets the page and selection, and rebuilds
        // every filter field from checkData. The search key is kept.
        flexBoxListFragment?.onRightClickListener {
            currentPage=1
            adapter.setList(null)
            manageBean.id = ""
            manageBean.siteName = ""
            manageBean.checked = false
            showFilter(false)
            // Each filter is cleared, then set only from a checked, non-empty value. An unchecked
            // group clears a value set earlier.
            status = null
            model = null
            version = null
            customerAdminId = null
            customerId = null
            endUserId = null
            checkData["status"]?.twoDimensionBean?.let { it1 ->
                if (it1.value != "" && it1.haveChecked) {
                    status = it1.value
                }
            }
            checkData["model"]?.twoDimensionBean?.let { it1 ->
                if (it1.value != "" && it1.haveChecked) {
                    model = it1.value
                }
            }
            checkData["version"]?.twoDimensionBean?.let { it1 ->
                if (it1.value != "" && it1.haveChecked) {
                    version = it1.value
                }
            }
            checkData["customerAdminId"]?.twoDimensionBean?.let { it1 ->
                if (it1.value != "" && it1.haveChecked) {
                    customerAdminId = it1.value
                }
            }
            checkData["customerId"]?.twoDimensionBean?.let { it1 ->
                if (it1.value != "" && it1.haveChecked) {
                    customerId = it1.value
                }
            }
            checkData["endUserId"]?.twoDimensionBean?.let { it1 ->
                if (it1.value != "" && it1.haveChecked) {
                    endUserId = it1.value
                }
            }
            // If every filter ended up null, no request is sent, and the list cleared above stays
            // empty.
            if (status == null && customerId == null
                && endUserId == null && customerAdminId == null && model == null&& version == null
            ) return@onRightClickListener
            powerCenterViewModel.getSiteListData(currentPage, key, status, customerAdminId, customerId, endUserId,model, version)

        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.filtrate_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Toggles the panel: shows it if it is hidden and hides it otherwise. With no panel the
        // call is false, and showFilter returns at once.
        if (item.itemId == R.id.filtrate) showFilter(flexBoxListFragment?.isHidden == true)
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing when there is no panel. commitAllowingStateLoss lets the transaction run even
     * after state is saved, in which case the change can be lost on restore.
     */
    private fun showFilter(visible: Boolean) {
        val panel = flexBoxListFragment ?: return
        childFragmentManager.beginTransaction().apply { if (visible) show(panel) else hide(panel) }.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the state dialog so it does not outlive the fragment.
        stateDialog?.dismiss()
    }

    override fun onClick(v: View?) {
        // The manage button opens the action sheet only when a gateway is selected; otherwise it
        // shows a prompt.
        when (v?.id) {
            com.zeninfor.operator.googleMapChint.R.id.manager -> {
                if (!manageBean.checked) {
                    iosTipsDialog?.show(getString(R.string.cm_select_device_edited), 0)
                } else {
                    multiChoiceDialog()
                }
            }
        }
    }

    /**
     * Filter choices keyed by group name: status, model, version, customerAdminId, customerId and
     * endUserId. The initializer runs at construction, so the map exists before onViewCreated uses
     * it.
     */
    private val checkData = ArrayMap<String, FlexListBean>()
    var status: String? = null
    var customerAdminId: String? = null
    var customerId: String? = null
    var endUserId: String? = null
    var model: String? = null
    var version: String? = null
    /**
     * One-based page counter; load-more advances it and errors or the end of paging roll it back.
     */
    var currentPage = 1L
    var key: String? = null
    /**
     * Stays 0 until a response carries a totalPage; until then any load-more past page 0 ends
     * paging.
     */
    private var totalPage: Long = 0
    /**
     * Compared with each page's size to decide whether more pages follow; it is not sent with
     * requests in this file.
     */
    private val pageSize: Int = 10


    /**
     * On OK, sends RenameDeviceRq with the gateway id and the edited text, but only when the text
     * is non-empty and the id is non-null.
     */
    private fun showEditDialog(id: String?, title: String?, siteName: String?) {
        mConfigDialog = ConfigEditDialog(parentFragment?.activity)
        mConfigDialog?.setOnOkClickListener {
            val firstKey = mConfigDialog?.firstKey
            val content = mConfigDialog?.content
            if (!TextUtils.isEmpty(content)) {
                if (firstKey != null && content != null) {
                    powerCenterViewModel.renameSite(RenameDeviceRq(firstKey, content))
                }
            }
        }
        // Set after the listener is attached but before showing. The listener reads firstKey and
        // content at click time, so it sees the user's edit.
        mConfigDialog?.firstKey = id
        mConfigDialog?.title = title
        mConfigDialog?.content = siteName
        mConfigDialog?.showMyDialog("")
    }

    /**
     * Action sheet for the selected gateway: position 0 deletes, 1 renames and 2 moves it. Each
     * action dismisses the sheet first.
     */
    private fun multiChoiceDialog() {
        val mList = ArrayList<IItem>()
        mList.add(BottomListDialog.ContentItem("", getString(R.string.common_delete), 0))
        mList.add(BottomListDialog.ContentItem("", getString(R.string.cm_rename), 1))
        mList.add(BottomListDialog.ContentItem("", getString(R.string.cm_gateway_move), 2))
        parentFragment?.activity?.let { parentActivity ->
            BottomListDialog(
                parentActivity
            )
                .setList(mList)
                .setOnItemClickListener { _, position, dialog ->
                    when (position) {
                        0 -> {
                            dialog.dismiss()
                            // Cancels any earlier confirm dialog and then reuses the same instance
                            // rather than building a new one.
                            if (confirmDialog != null) {
                                confirmDialog?.cancel()
                            }
                            if (confirmDialog == null) {
                                parentFragment?.activity?.let {
                                    confirmDialog =
                                            CupertinoDialog(
                                                it
                                            )
                                }
                            }
                            confirmDialog!!.setIconResource(R.drawable.ic_login_error_hint)
                                .setMessage(
                                    getString(R.string.common_delete)
                                )
                                .setLeftButton(
                                    getString(R.string.common_cancel)
                                ) { }
                                .setRightButton(
                                    getString(R.string.common_ok)
                                ) {
                                    // Removes the selected gateway; the removeSiteLiveData
                                    // observer then reloads the list. The left button only closes
                                    // the dialog.
                                    powerCenterViewModel.removeSite(manageBean.id)
                                }.show()
                        }

                        1 -> {
                            dialog.dismiss()
                            showEditDialog(manageBean.id, getString(R.string.cm_rename), manageBean.siteName)
                        }

                        2 -> {
                            dialog.dismiss()
                            // Opens the move screen with the selected id; onResume reloads the
                            // list when the user comes back.
                            val intent = Intent(parentFragment?.activity, AllotGatewayActivity::class.java)
                            intent.putExtra("id", manageBean.id)
                            startActivity(intent)
                        }
                    }
                }
                .setLeftButton(getString(R.string.common_cancel)) { }
                .show()
        }
    }

    companion object {
        const val STATUS = "status"
        const val MODEL = "model"
        const val VERSION = "version"


        /**
         * 使用这一个方法用于创建fragment实例
         *
         * @return 返回当前创建的fragment
         */
        @JvmStatic
        fun newInstance(): GatewayCenterFragment {
            val result = GatewayCenterFragment()
            // Gives the fragment an empty arguments bundle.
            result.arguments = Bundle()
            return result
        }
    }

    /**
     * Binds Information rows to the gateway_center2 layout. LoadMoreModule supplies the
     * loadMoreModule that drives paging.
     */
    class CentralListAdapter :
            BaseQuickAdapter<Information, BaseViewHolder>(R.layout.gateway_center2),
            LoadMoreModule {
        override fun convert(helper: BaseViewHolder, item: Information) {
            //Name
            helper.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.siteName)?.text = item.gatewayName
            //Model
            helper.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.currentTotalPower)?.text = item.model
            // A status colour is trimmed, skipped when blank and given a leading '#' when it lacks
            // one (for example, "00FF00" becomes "#00FF00"). Color.parseColor throws
            // IllegalArgumentException for text it cannot parse.
            item.statusColor?.trim()?.let {
                var statusColor = it
                if (statusColor != "") {
                    if (statusColor[0] != '#') {
                        statusColor = "#".plus(it)
                    }
                    helper.getViewOrNull<ShapeableImageView>(R.id.siteStateRGB)
                        ?.setBackgroundColor(Color.parseColor(statusColor))
                }
            }

            // Sets the checkbox from the item's flag on every bind, so recycled rows match the
            // data, not the box's previous state.
            helper.getViewOrNull<CheckBox>(R.id.state_checkbox)?.isChecked = item.isChecked
        }
    }

}
