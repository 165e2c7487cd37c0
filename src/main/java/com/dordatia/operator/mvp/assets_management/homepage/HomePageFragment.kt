/*
 * Shows an overview of the user's sites (totals, power, energy and alarm counts) above a paged
 * list of sites, and lets the user select one site to delete, rename or move to another owner.
 * Work goes through HomeViewModel: the fragment calls its request methods and fills views from the
 * LiveData it observes, with page 1 replacing the list and later pages appending to it. The
 * selected site lives in manageBean, paging in currentPage and totalPage, and the move-target
 * choices in checkDataBottom, which is shared with the hidden FlexBoxListFragment panel.
 * onViewCreated must add that panel before initMoveTargetClick runs, because initMoveTargetClick
 * does nothing while flexBoxBottomFragment is null.
 */
package com.dordatia.operator.mvp.assets_management.homepage

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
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
import com.dordatia.operator.mvp.assets_management.powercenter.ManageBean
import com.dordatia.operator.mvp.assets_management.powercenter.RenameRequest
import com.dordatia.operator.mvp.assets_management.powercenter.SiteMove
import com.dordatia.operator.mvp.assets_management.powerdetal.PowerDetalActivity
import com.dordatia.operator.mvp.assets_management.utils.IosTipsDialog
import com.dordatia.operator.mvp.assets_management.utils.MyBottomSheetDialog
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.dialog.StateDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList

/**
 * Everything is wired up in onViewCreated; the nested CentralListAdapter binds one SiteDetail per
 * row.
 */
class HomePageFragment : Fragment() {
    /**
     * Only used to hand the adapter an empty list at start; rows added later live in the adapter's
     * own data.
     */
    private var list: List<SiteDetail>? = null
    lateinit var homeViewModel: HomeViewModel
    private lateinit var adapter: CentralListAdapter
    /**
     * Holds the single selected site; checked must be true before the manage button opens its
     * actions, and id is what delete, rename and move send.
     */
    lateinit var manageBean: ManageBean
    private var mConfigDialog: ConfigEditDialog? = null
    private var stateDialog: StateDialog? = null
    private lateinit var homePageRefresh: SwipeRefreshLayout
    /**
     * Set from each page response; the load-more listener stops once currentPage would pass it.
     */
    private var totalPage: Long = 0
    private var currentPage: Long = 1
    /**
     * A page shorter than this is taken as the last one.
     */
    private val pageSize: Int = 10
    private var iosTipsDialog: IosTipsDialog? = null
    lateinit var confirmDialog: CupertinoDialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The ViewModel is scoped to this fragment, so it lives as long as the fragment does.
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        // Replaced in onViewCreated by a dialog built on the activity.
        context?.let { stateDialog = StateDialog(it) }
        return inflater.inflate(R.layout.fragment_home_page, container, false)
    }

    override fun onResume() {
        super.onResume()
        activity?.title = getString(R.string.leftmenu_homepage)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        homePageRefresh = requireView().findViewById(R.id.home_page_refresh)
        adapter = CentralListAdapter()
        manageBean = ManageBean("", "", false)
        stateDialog = activity?.let { StateDialog(it) }
        // The loading dialog stays up until the summary arrives or an error observer dismisses it.
        stateDialog?.show(getString(R.string.loading), 0)
        iosTipsDialog = activity?.let { IosTipsDialog(it) }
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_homepage)
        val linearLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        list = ArrayList()
        // Starting with an empty list lets the load-more module attach before any data comes in.
        adapter.setList(list)

        // The map is cleared before the panel gets it, so a re-created view starts with no move
        // target chosen.
        checkDataBottom.clear()
        flexBoxBottomFragment =
            FlexBoxListFragment.newInstance(checkDataBottom)

        // The panel is added and hidden in one transaction, so it exists but stays invisible until
        // the rtv action shows it.
        childFragmentManager.beginTransaction().run {
            flexBoxBottomFragment?.let {
                add(R.id.fragment_bottom, it)
                hide(it)
            }
            commitAllowingStateLoss()
        }
        // view_canvas2 is the overlay shown behind the panel; tapping it closes the panel.
        requireView().findViewById<View>(R.id.view_canvas2).setOnClickListener {
            hideMoveTargetFragment()
        }
        initMoveTargetClick()
        //   下拉刷新
        homePageRefresh.setOnRefreshListener {

            // Clearing rows and turning off load-more keeps an old page from loading while the
            // refresh is running.
            adapter.setList(null)
            adapter.loadMoreModule.isEnableLoadMore = false
            currentPage = 1
            // A refresh drops the selection, since the selected row may not be in the new list.
            manageBean.id = ""
            manageBean.siteName = ""
            manageBean.checked = false
            homeViewModel.getGatewayDetailData()
            homeViewModel.getSiteListData(currentPage)

        }
        //  加载更多
        adapter.loadMoreModule.setOnLoadMoreListener {

            // Example: with totalPage 3 and currentPage 3, the page becomes 4, which is past the
            // last page, so it goes back to 3 and the list is marked ended.
            adapter.loadMoreModule.isEnableLoadMore = true
            currentPage++
            if (currentPage > totalPage.toInt()) {
                currentPage--
                adapter.loadMoreModule.loadMoreEnd(false)
            } else {
                homeViewModel.getSiteListData(currentPage)
            }
        }

        // The summary request runs once here; its observer below dismisses the loading dialog.
        homeViewModel.getGatewayDetailData()
        homeViewModel.gatewayDetailLiveData.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            // Nullable values go through toString, so each field is set even when the response
            // lacks it.
            requireView().findViewById<TextView>(R.id.totalSite).text = it?.totalSite.toString()
            requireView().findViewById<TextView>(R.id.totalCapacityWithUnit).text =
                "${getString(R.string.cm_site_kWp)}：${it?.totalCapacityWithUnit}"
            requireView().findViewById<TextView>(R.id.onlineSite).text = it?.onlineSite
            requireView().findViewById<TextView>(R.id.offlineSite).text = it?.offlineSite
            requireView().findViewById<TextView>(R.id.abnormalSite).text =
                it?.abnormalSite.toString()
            requireView().findViewById<TextView>(R.id.currentTotalPower).text =
                it?.currentTotalPower.toString()
            requireView().findViewById<TextView>(R.id.eToday).text = it?.eTodayWithUnit
            requireView().findViewById<TextView>(R.id.eTotal).text = it?.eTotalWithUnit
            // The daily total is shown only when all four counts are present, e.g. warning 2,
            // protect 1, fault 0, notice 3 gives 6.
            if (it?.warning != null && it.protect != null && it.fault != null && it.notice != null) {
                requireView().findViewById<TextView>(R.id.daily_notices).text =
                    (it.warning!!.toLong() +
                            it.protect!!.toLong() +
                            it.fault!!.toInt() +
                            it.notice!!.toInt()).toString()
            }
            requireView().findViewById<TextView>(R.id.warning).text = it?.warning.toString()
            requireView().findViewById<TextView>(R.id.protect).text = it?.protect
            requireView().findViewById<TextView>(R.id.fault).text = it?.fault
            requireView().findViewById<TextView>(R.id.notice).text = it?.notice
        }

        homeViewModel.getSiteListData(currentPage)
        homeViewModel.homepageLiveData.observe(viewLifecycleOwner) {
            // The total site count is shown in the form " · (n)".
            requireView().findViewById<TextView>(R.id.count).text =
                " · (${it?.pageInfo?.count})"
            it?.run {
                // totalPage is updated only when the response carries it; otherwise the previous
                // value stays.
                pageInfo?.totalPage?.let {
                    totalPage = pageInfo!!.totalPage!!.toLong()
                }
            }
            // Any response ends the pull-to-refresh spinner and turns load-more back on, which the
            // refresh handler had turned off.
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            it?.siteInformations?.run {
                if (isNotEmpty()) {
                    // Page 1 replaces the list and later pages append to it. Refresh, remove and
                    // move all reset currentPage to 1 first, so their results replace the list.
                    if (currentPage.toInt() <= 1) {
                        adapter.setList(this.filterNotNull())
                    } else {
                        adapter.addData(this.filterNotNull())
                    }
                    // Example: a page of 7 sites (below 10) ends loading; a full page of 10 lets
                    // the next scroll ask for another page.
                    if (this.size < pageSize) {
                        adapter.loadMoreModule.loadMoreEnd(false)
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // An empty page ends loading without changing the rows already shown.
                    adapter.loadMoreModule.loadMoreEnd(false)
                }
            }
        }
        homeViewModel.getUserScreen()
        homeViewModel.userScreenLiveData.observe(viewLifecycleOwner) {
            // Only entries with a menuType and a non-empty menuArray reach the panel; an empty or
            // null response leaves the panel's current list as it is.
            if (it != null && it.isNotEmpty()) {
                val list = ArrayList<ScreenPlantBean>()
                it.forEach { bean ->
                    if (bean.menuType != null) {
                        if (bean.menuArray != null && bean.menuArray!!.isNotEmpty()) {
                            list.add(bean)
                        }
                    }
                }
                flexBoxBottomFragment?.setList(list)
            }
        }

        // After a delete succeeds, the summary and page 1 are fetched again and the selection is
        // cleared, because the deleted site can no longer be chosen.
        homeViewModel.getremoveSiteLiveData().observe(viewLifecycleOwner) {
            iosTipsDialog?.show(getString(R.string.common_execut_success), 0)
            currentPage = 1
            homeViewModel.getGatewayDetailData()
            homeViewModel.getSiteListData(currentPage)
            manageBean.checked = false
            manageBean.id = ""
            manageBean.siteName = ""
        }
        // A move refreshes page 1 only; the summary totals are not fetched again.
        homeViewModel.getsiteMoveLiveData().observe(viewLifecycleOwner) {
            iosTipsDialog?.show(getString(R.string.common_execut_success), 0)
            currentPage = 1
            homeViewModel.getSiteListData(currentPage)
            manageBean.checked = false
            manageBean.id = ""
            manageBean.siteName = ""
        }
        // The two error observers undo the same loading state, one with a message string and one
        // with a string resource id.
        homeViewModel.error_2.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            if (it != null)
                stateDialog?.show(it, R.drawable.ic_login_error_hint)
        }
        homeViewModel.errorStringRes_2.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            if (it != null)
                stateDialog?.show(getString(it), R.drawable.ic_login_error_hint)
        }
        // When the session is gone, MainActivity starts in a fresh task with the "logout" extra
        // and the current activity is finished.
        homeViewModel.notLoggedIn.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            activity?.let {
                it.startActivity(
                    Intent(it, MainActivity::class.java).putExtra(
                        "logout", true,
                    ).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    ),
                )
                it.finish()
            }

        }
        /**
         *  adapter item选中事件
         */
        adapter.addChildClickViewIds(R.id.state_checkbox)
        // Single selection: checking a row clears isChecked on every row before marking this one
        // and redrawing the list.
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            when (view.id) {
                R.id.state_checkbox -> {
                    // Only presses on the box itself count; the box's state is set again from
                    // item.isChecked whenever its row is bound.
                    if (view is CheckBox && view.isPressed) {
                        if (view.isChecked) {
                            // If the site has no id or name, manageBean is cleared, but the row
                            // is still marked checked.
                            if (item.id != null && item.siteName != null) {
                                manageBean.id = item.id
                                manageBean.siteName = item.siteName
                                manageBean.checked = true
                            } else {
                                manageBean.id = ""
                                manageBean.siteName = ""
                                manageBean.checked = false
                            }
                            adapter.data.forEach {
                                it.isChecked = false
                            }
                            item.isChecked = true
                            adapter.notifyDataSetChanged()
                        } else {
                            manageBean.id = ""
                            manageBean.siteName = ""
                            manageBean.checked = false
                            // No redraw is needed here, since the pressed box already shows as
                            // unchecked.
                            item.isChecked = false
                        }
                    }
                }
            }
        }
        // The bottom sheet opens only once a site is selected; otherwise a tip asks the user to
        // choose one.
        requireView().findViewById<MaterialButton>(R.id.managerBtn).setOnClickListener {
            if (!manageBean.checked) {
                iosTipsDialog?.show(getString(R.string.cm_select_device_edited), 0)
                return@setOnClickListener
            }
            activity?.let {
                val bottomSheetDialog = MyBottomSheetDialog(it)
                bottomSheetDialog.setOnDialogClickListener(object :
                    MyBottomSheetDialog.DialogClickListener {
                    // The sheet reports the id of the view the user tapped; tv1 confirms a delete,
                    // tv2 opens rename, rtv shows the move panel and cancel just closes.
                    override fun dialogClickListener(id: Int) {
                        when (id) {
                            com.zeninfor.operator.googleMapChint.R.id.tv1 -> {
                                bottomSheetDialog.dismiss()
                                // One CupertinoDialog is kept for the fragment: an open one is
                                // cancelled first, and it is built only on first use.
                                if (this@HomePageFragment::confirmDialog.isInitialized) {
                                    confirmDialog.cancel()
                                }
                                if (!this@HomePageFragment::confirmDialog.isInitialized) {
                                    activity?.let { confirmDialog = CupertinoDialog(it) }
                                }
                                confirmDialog.setIconResource(R.drawable.ic_login_error_hint)
                                    .setMessage(getString(R.string.common_delete))
                                    .setLeftButton(getString(R.string.common_cancel)) {
                                    }.setRightButton(getString(R.string.common_ok)) {
                                        // The delete result comes back through the remove
                                        // observer, which reloads the list.
                                        homeViewModel.removeSite(manageBean.id)
                                    }.show()
                            }
                            com.zeninfor.operator.googleMapChint.R.id.tv2 -> {
                                bottomSheetDialog.dismiss()
                                showEditDialog(
                                    manageBean.id,
                                    getString(R.string.cm_rename),
                                    manageBean.siteName
                                )
                            }
                            com.zeninfor.operator.googleMapChint.R.id.rtv -> {
                                bottomSheetDialog.dismiss()
                                // Showing the panel plays an enter animation on its container and
                                // makes the overlay visible so a tap outside can close it.
                                childFragmentManager.beginTransaction().run {
                                    flexBoxBottomFragment?.let {
                                        if (it.isHidden) {
                                            requireView().findViewById<FrameLayout>(R.id.fragment_bottom).animation =
                                                AnimationUtils.makeInAnimation(activity, false)
                                            show(it)
                                            requireView().findViewById<View>(
                                                R.id.view_canvas2,
                                            )?.visibility = View.VISIBLE
                                        }
                                    }
                                    commitAllowingStateLoss()
                                }
                            }
                            com.zeninfor.operator.googleMapChint.R.id.cancel -> {
                                bottomSheetDialog.dismiss()
                            }
                        }
                    }
                })
                bottomSheetDialog.show()
            }
        }
    }

    /**
     * Sets up the move panel: choosing a higher level reloads the level below it, and confirming
     * sends a move for the selected site.
     */
    private fun initMoveTargetClick() {
        flexBoxBottomFragment?.apply {
            // The levels run customerAdminId, then customerId, then endUserId; picking at one
            // level clears the chosen value one level down before new options are fetched.
            setRightItemClickListener { bean ->
                val value =
                    if (bean.parentType == "customerAdminId") checkDataBottom["customerAdminId"]?.twoDimensionBean?.value
                    else if (bean.parentType == "customerId") checkDataBottom["customerAdminId"]?.twoDimensionBean?.value
                    else null
                // For both parent types, value is the chosen customerAdminId entry's value.
                if (bean.parentType == "customerAdminId") {
                    checkDataBottom["customerId"]?.clear()
                    homeViewModel.getUserScreen(value)
                } else if (bean.parentType == "customerId") {
                    checkDataBottom["endUserId"]?.clear()
                    homeViewModel.getUserScreen(
                        value,
                        checkDataBottom["customerId"]?.twoDimensionBean?.value
                    )

                }
            }
            // A level's id is sent only when it has a twoDimensionBean with a non-empty value and
            // haveChecked set; otherwise it is null.
            onRightClickListener {
                val customerAdminId =
                    if (checkDataBottom["customerAdminId"]?.twoDimensionBean == null || checkDataBottom["customerAdminId"]?.twoDimensionBean?.value == "" || !checkDataBottom["customerAdminId"]?.twoDimensionBean!!.haveChecked) null
                    else checkDataBottom["customerAdminId"]?.twoDimensionBean!!.value
                val customerId =
                    if (checkDataBottom["customerId"]?.twoDimensionBean == null || checkDataBottom["customerId"]?.twoDimensionBean?.value == "" || !checkDataBottom["customerId"]?.twoDimensionBean!!.haveChecked) null
                    else checkDataBottom["customerId"]?.twoDimensionBean!!.value
                val endUserId =
                    if (checkDataBottom["endUserId"]?.twoDimensionBean == null || checkDataBottom["endUserId"]?.twoDimensionBean?.value == "" || !checkDataBottom["endUserId"]?.twoDimensionBean!!.haveChecked) null
                    else checkDataBottom["endUserId"]?.twoDimensionBean!!.value
                // The panel closes before the check, so confirming with nothing chosen just closes
                // it without a request.
                hideMoveTargetFragment()
                if (customerId == null && endUserId == null && customerAdminId == null) return@onRightClickListener
                // Only the one selected site is moved; its id is the only entry in plantIds.
                homeViewModel.siteMove(
                    SiteMove(
                        customerId = customerId,
                        customerAdminId = customerAdminId,
                        plantIds = arrayListOf(manageBean.id),
                        endUserId = endUserId,
                    ),
                )
            }
        }
    }

    /**
     * Set in onViewCreated and read by the click handlers; stays null until the view is created.
     */
    var flexBoxBottomFragment: FlexBoxListFragment? = null
    /**
     * The opposite of the show step in the rtv action: an exit animation, hiding the panel and
     * hiding the overlay, and only when the panel is visible.
     */
    private fun hideMoveTargetFragment() {
        childFragmentManager.beginTransaction().run {
            flexBoxBottomFragment?.let {
                if (!it.isHidden) {
                    requireView().findViewById<FrameLayout>(R.id.fragment_bottom).animation =
                        AnimationUtils.makeOutAnimation(activity, true)
                    hide(it)
                    requireView().findViewById<View>(R.id.view_canvas2)?.visibility = View.GONE
                }
            }
            commitAllowingStateLoss()
        }
    }

    /**
     * Holds what the user has chosen at each level, keyed by level name; the same map is given to
     * FlexBoxListFragment.newInstance, so both sides see the same choices.
     */
    private val checkDataBottom: ArrayMap<String, FlexListBean> = ArrayMap()

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a loading or error dialog from outliving the fragment.
        stateDialog?.dismiss()
    }

    /**
     * A new dialog is built on every call, with firstKey holding the site id and content the
     * current name.
     */
    fun showEditDialog(firstKey: String?, title: String?, content: String?) {
        mConfigDialog = ConfigEditDialog(activity)
        mConfigDialog?.setOnOkClickListener {
            // Values are read back from the dialog when OK is tapped, so the request uses the text
            // the user typed.
            val firstKey = mConfigDialog?.firstKey
            val remark = mConfigDialog?.content
            // A blank or missing name, or a missing id, closes nothing and sends no request.
            if (TextUtils.isEmpty(remark) || firstKey == null || remark == null) return@setOnOkClickListener
            val renameRequest = RenameRequest(
                firstKey,
                remark,
            )
            homeViewModel.renameSite(renameRequest)
        }
        mConfigDialog?.firstKey = firstKey
        mConfigDialog?.title = title
        mConfigDialog?.content = content
        mConfigDialog?.showMyDialog("")
    }

    companion object {
        fun newInstance() = HomePageFragment()
    }

    /**
     *  适配器
     */
    class CentralListAdapter :
        BaseQuickAdapter<SiteDetail, BaseViewHolder>(R.layout.power_center), LoadMoreModule {
        /**
         * Binds one site row.
         */
        override fun convert(holder: BaseViewHolder, item: SiteDetail) {
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.siteName)?.run {
                text = item.siteName
            }
            val installedCapacity = item.installedCapacity
            // Example: 12.345 is cut down to 12.34, 5.10 becomes 5.1 and 100.0 prints as 100; null
            // or non-positive capacity shows "--".
            if (installedCapacity != null && installedCapacity > 0) {
                holder.getViewOrNull<TextView>(R.id.kwp)?.run {
                    text = "${context.getString(R.string.cm_site_kWp)}：${
                        BigDecimal(installedCapacity.toString()).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                    } kWp"
                }
            } else {
                holder.getViewOrNull<TextView>(R.id.kwp)?.run {
                    text = "${context.getString(R.string.cm_site_kWp)}：--"
                }
            }
            // A blank color is skipped, and a missing "#" is added so Color.parseColor gets a
            // "#"-prefixed value.
            item.statusColor?.trim()?.let {
                val colorStr = if (it.isEmpty()) {
                    return@let
                } else if (it[0] == '#') it else "#$it"
                holder.getViewOrNull<ShapeableImageView>(R.id.siteStateRGB)?.run {
                    setBackgroundColor(Color.parseColor(colorStr))
                }
            }
            // Current power is cut down (not rounded) to two decimals, e.g. 3.456 gives "3.45 kW".
            holder.getViewOrNull<TextView>(R.id.currentTotalPower)?.run {
                text = "${
                    item.currentPower?.toDouble()?.let { power ->
                        BigDecimal.valueOf(
                            power,
                        ).setScale(
                            2,
                            RoundingMode.DOWN,
                        ).stripTrailingZeros().toPlainString()
                    }
                } kW"
            }
            holder.getViewOrNull<TextView>(R.id.eToday)?.run {
                text = item.etodayWithUnit
            }

            holder.getViewOrNull<ConstraintLayout>(R.id.cl_root)?.run {
                // Tapping the row opens PowerDetalActivity with the site id as an extra and a
                // serializable SiteInformations copy of the row's fields.
                setOnClickListener { v: View ->
                    val intent = Intent(v.context, PowerDetalActivity::class.java)
                    intent.putExtra("id", item.id)
                    val site = NewSiteListBean.SiteInformations()
                    site.id = item.id
                    site.siteName = item.siteName
                    site.country = item.country
                    site.timeZone = item.timeZone
                    site.address = item.address
                    site.siteType = item.siteType
                    site.electricityPrice = item.electricityPrice
                    site.temperatureUnit = item.temperatureUnit
                    site.remarks = item.remarks
                    site.gatewayInterval = item.gatewayInterval
                    // Each coordinate is copied only when present, latitude as Double and
                    // longitude as Float.
                    if (item.latitudeLongitude?.latitude != null) {
                        site.latitudeLongitude.latitude =
                            item.latitudeLongitude!!.latitude!!.toDouble()
                    }
                    if (item.latitudeLongitude?.longitude != null) {
                        site.latitudeLongitude.longitude =
                            item.latitudeLongitude!!.longitude!!.toFloat()
                    }
                    val bundle = Bundle()
                    bundle.putSerializable("site", site)
                    intent.putExtras(bundle)
                    v.context.startActivity(
                        intent,
                    )
                }
            }

            // Recycled rows take their checked state from the item, so the selection survives
            // scrolling.
            holder.getViewOrNull<CheckBox>(R.id.state_checkbox)?.run {
                isChecked = item.isChecked
            }
        }
    }
}
