/*
 * Shows a paged, searchable and filterable list of sites of one type, chosen by the "SITE_TYPE"
 * extra, and opens details, move or delete actions for each row. Every reload sets
 * currentPageIndex first and then calls viewModel.siteList. The listLiveData observer reads that
 * index to decide whether to replace or append rows, so the index must be set before the request
 * goes out. The search key and status filter are kept in fields and passed to every later page
 * request. Each site's raw record is cached by id so a tap can build the Serializable site passed
 * to a details screen. A successful action or a details screen returning 1001 reloads page 1.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.MyApplication
import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.management_toolbox.asset.MoveSiteActivity
import com.dordatia.operator.management_toolbox.asset.ess_site.ESSSiteDetailsActivity
import com.dordatia.operator.management_toolbox.asset.pv_site.details.PvSiteDetailsActivity
import com.dordatia.operator.mvp.assets_management.utils.EasySwipeMenuLayout
import com.dordatia.operator.mvp.assets_management.utils.State
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.item.CheckableItem
import com.dordatia.operator.smart_link.ui.item.IItem
import com.dordatia.operator.smart_link.ui.widget.BottomListDialog
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_pv_site_list.*

class PvSiteListActivity : BaseActivity(), Tips {

    // Assigned in onCreate before any observer is registered or request is sent.
    lateinit var viewModel: PvSiteListViewModel

    private var tipsDelegate = TipsDelegate()

    val adapter = PvSiteListAdapter()

    // 1 titles the screen as PV sites and routes taps to PvSiteDetailsActivity, 5 titles it as ESS
    // sites and routes to ESSSiteDetailsActivity, and 0 (the default when the extra is missing)
    // only opens the row's swipe menu on tap.
    var siteType = 0

    // The filter item found in onCreateOptionsMenu; it is null until the options menu is created,
    // which is why every use goes through a safe call.
    var menu: MenuItem? = null

    // One-based page number. Its value when a response arrives decides whether the rows replace
    // the list (page 1) or are appended.
    var currentPageIndex = 1
    // Current search text and status code; null means no filter, and both are passed along with
    // every follow-up page request.
    var key: String? = null
    var state: Int? = null
    // Taken from the last response's pageInfo and 0 before any arrives. With 0, a load-more
    // request moves the index to 2, finds 2 > 0, steps back and ends paging.
    private var totalPage = 0
    // Raw site records keyed by site id across all loaded pages; cleared only when a page-1 result
    // arrives.
    private val map = HashMap<String, AssetBean>()
    // Six checked flags for the bottom choice dialog; entry value v is stored at index v - 1.
    val booleanList = arrayListOf(false, false, false, false, false, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pv_site_list)
        siteType = intent.getIntExtra("SITE_TYPE", 0)
        viewModel = ViewModelProviders.of(this).get(PvSiteListViewModel::class.java)
        setSupportActionBar(titleBar)
        titleBar?.setNavigationOnClickListener {
            finish()
        }
        when (siteType) {
            1 -> titleBar.setTitle(getString(R.string.common_PV_site))
            5 -> titleBar.setTitle(getString(R.string.common_ess_site))
        }
        pvSiteList.adapter = adapter
        adapter.setEmptyView(R.layout.empty_list)
        refreshLayout.isRefreshing = true
        refreshLayout.setColorSchemeResources(R.color.colorPrimary)
        refreshLayout.setOnRefreshListener {
            //更新数据
            currentPageIndex = 1
            adapter.setList(null)
            // Load more stays off while page 1 reloads; the list and error observers turn it back on.
            adapter.loadMoreModule.isEnableLoadMore = false
            key = null
            state = null
            searchView.setQuery("", false)
            // Re-checks the first submenu entry (the unfiltered choice) and restores the filter
            // title and icon, so the menu matches the cleared state.
            menu?.takeIf { it.hasSubMenu() && it.subMenu.size() > 0 }?.let { menuItem ->
                menuItem.subMenu.getItem(0)?.run {
                    isChecked = true
                }
            }
            menu?.title = getString(R.string.cm_filter)
            menu?.icon = ContextCompat.getDrawable(this@PvSiteListActivity, R.drawable.ic_sort_black_24dp)
            viewModel.siteList(siteType, currentPageIndex)
        }

        // Advances the page and undoes the step if it passes totalPage. For example, with
        // totalPage 3 and index 3, the index becomes 4, goes back to 3 and paging ends without a
        // request.
        adapter.loadMoreModule.setOnLoadMoreListener {
            adapter.loadMoreModule.isEnableLoadMore = true
            currentPageIndex++
            if (currentPageIndex > totalPage) {
                currentPageIndex--
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                viewModel.siteList(siteType, currentPageIndex, state = state, keyWords = key)
            }
        }


        viewModel.listLiveData.observe(this, Observer {
            // Clearing only on page 1 keeps records of earlier pages available for taps while
            // later pages are appended.
            if (currentPageIndex <= 1) {
                map.clear()
            }
            adapter.loadMoreModule.loadMoreComplete()
            refreshLayout.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            // A response without pageInfo keeps the previous totalPage.
            it?.pageInfo?.totalPage?.let { totalPage ->
                this.totalPage = totalPage
            }
            it?.siteInfo?.let { list ->
                val data = ArrayList<PvSiteItem>()
                for (info in list) {
                    // Null entries are skipped, and so are entries without an id, so they are
                    // neither shown nor cached.
                    info ?: continue
                    // The status color must carry a leading '#' for Color.parseColor
                    val colorStr = info.statusColor.let { s ->
                        if (s != null && s.startsWith("#")) {
                            // For example, "FF0000" becomes "#FF0000" and a null color becomes
                            // "#". The adapter cannot parse that value and falls back to grey.
                            s
                        } else {
                            "#${s ?: ""}"
                        }
                    }
                    info.id?.let { id ->
                        data.add(PvSiteItem(id, info.name ?: "", info.currentPowerWithUnit ?: "", info.deviceCount?.total?.toString() ?: "", colorStr).apply {
                            // A fault count of 0 or null gives "", so the adapter shows only the
                            // total; a count of 2 gives "2" and a "total/2" display.
                            abnormalNumber = info.deviceCount?.fault.takeIf { it != 0 }?.toString() ?: ""
                        })
                        map[id] = info
                    }
                }
                // The index is read here, not when the request was made, so any reset to 1 must
                // happen before the request is sent.
                if (currentPageIndex <= 1) {
                    adapter.setList(data)
                } else {
                    adapter.addData(data)
                }
                // For example, if totalPage is 1, the first page immediately ends load more.
                if (currentPageIndex >= totalPage) {
                    adapter.loadMoreModule.loadMoreEnd()
                }
            }
        })

        // On a successful result, shows the success tip and reloads page 1, keeping the current
        // search key and status filter.
        viewModel.liveData.observe(this, Observer {
            showTipsByDialog(getString(R.string.common_execut_success))
            adapter.setList(null)
            currentPageIndex = 1
            viewModel.siteList(siteType, currentPageIndex, state = state, keyWords = key)
        })

        // All three failure observers stop the spinner and re-enable load more, so the user can
        // pull to refresh or scroll again to retry.
        viewModel.error_2.observe(this, Observer {
            cancelTips()
            refreshLayout.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            if (it != null) {
                showTipsByDialog(it, R.drawable.ic_login_error_hint)
            }
        })
        viewModel.errorStringRes_2.observe(this, Observer {
            cancelTips()
            refreshLayout.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            it ?: return@Observer
            showTipsByDialog(getString(it), R.drawable.ic_login_error_hint)
        })
        // A session that is no longer valid clears the task stack and restarts MainActivity with
        // the "logout" flag; this screen then finishes.
        viewModel.notLoggedIn.observe(this, Observer {
            cancelTips()
            refreshLayout.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        })
        // the first page, under the spinner started above
        viewModel.siteList(siteType, currentPageIndex)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Every text change restarts from page 1. Empty text maps to a null key, and returning
            // false leaves the SearchView's own handling in place.
            override fun onQueryTextChange(newText: String?): Boolean {
                currentPageIndex = 1
                adapter.setList(null)
                key = if (newText == "") null else newText
                viewModel.siteList(siteType, currentPageIndex, state = state, keyWords = key)
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

        })
        // A long press on the row content opens the swipe menu, whatever the site type.
        adapter.addChildLongClickViewIds(R.id.contentView)
        adapter.setOnItemChildLongClickListener { adapter, view, position ->
            when (view.id) {
                R.id.contentView -> {
                    val v = adapter.getViewByPosition(position, R.id.easySwipeMenuLayout)
                    if (v is EasySwipeMenuLayout) {
                        v.handlerSwipeMenu(State.RIGHTOPEN)
                    }
                }
            }
            true
        }
        adapter.addChildClickViewIds(R.id.contentView, R.id.deleteSiteBtn, R.id.moveSiteBtn)
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.contentView -> {
                    val item = adapter.getItem(position)
                    // Types 1 and 5 build the same SiteInformations from the cached record. If the
                    // id is not in the map, each field is set to null and the coordinates stay
                    // unset. Longitude is converted to Float, while latitude is passed as it is.
                    when (siteType) {
                        1 -> {
                            val intent = Intent(this, PvSiteDetailsActivity::class.java)
                            intent.putExtra("ID", item.siteId)
                            intent.putExtra("NAME", item.name)
                            val bean = map[item.siteId]
                            val site = NewSiteListBean.SiteInformations()
                            site.setId(bean?.id)
                            site.setSiteName(bean?.name)
                            site.setCountry(bean?.country?.toString())
                            site.setTimeZone(bean?.timeZone)
                            site.setAddress(bean?.address)
                            site.setSiteType(bean?.type?.toString())
                            site.setElectricityPrice(bean?.electricityPrice?.toString())
                            site.setTemperatureUnit(bean?.temperatureUnit)
                            site.setRemarks(bean?.comments)
                            site.setGatewayInterval(bean?.uploadInterval?.toString())
                            val latLng = NewSiteListBean.LatitudeLongitude()
                            bean?.position?.let { p ->
                                p.latitude?.let { l -> latLng.setLatitude(l) }
                                p.longitude?.let { l -> latLng.setLongitude(l.toFloat()) }
                            }

                            site.setLatitudeLongitude(latLng)
                            val bundle = Bundle()
                            bundle.putSerializable("site", site)
                            intent.putExtras(bundle)
                            // Request code 1001 is matched in onActivityResult to reload the list.
                            startActivityForResult(intent, 1001)
                        }
                        5 -> {
                            val intent = Intent(this, ESSSiteDetailsActivity::class.java)
                            intent.putExtra("ID", item.siteId)
                            intent.putExtra("NAME", item.name)
                            val bean = map[item.siteId]
                            val site = NewSiteListBean.SiteInformations()
                            site.setId(bean?.id)
                            site.setSiteName(bean?.name)
                            site.setCountry(bean?.country?.toString())
                            site.setTimeZone(bean?.timeZone)
                            site.setAddress(bean?.address)
                            site.setSiteType(bean?.type?.toString())
                            site.setElectricityPrice(bean?.electricityPrice?.toString())
                            site.setTemperatureUnit(bean?.temperatureUnit)
                            site.setRemarks(bean?.comments)
                            site.setGatewayInterval(bean?.uploadInterval?.toString())
                            val latLng = NewSiteListBean.LatitudeLongitude()
                            bean?.position?.let { p ->
                                p.latitude?.let { l -> latLng.setLatitude(l) }
                                p.longitude?.let { l -> latLng.setLongitude(l.toFloat()) }
                            }
                            site.setLatitudeLongitude(latLng)
                            val bundle = Bundle()
                            bundle.putSerializable("site", site)
                            intent.putExtras(bundle)
                            startActivityForResult(intent, 1001)
                        }
                        // For type 0, a tap only opens the swipe menu and no details screen.
                        0 -> {
                            val v = adapter.getViewByPosition(position, R.id.easySwipeMenuLayout)
                            if (v is EasySwipeMenuLayout) {
                                v.handlerSwipeMenu(State.RIGHTOPEN)
                            }
                        }
                    }
                }
                R.id.deleteSiteBtn -> {
                    val model = adapter.getItem(position)
                    // One dialog instance is reused; any dialog still showing is cancelled before
                    // it is reconfigured for this row. The OK button only calls removeSite, and
                    // the result arrives through the liveData observer.
                    confirmDialog?.cancel()
                    if (confirmDialog == null) {
                        confirmDialog = CupertinoDialog(this)
                    }
                    confirmDialog!!.setIconResource(R.drawable.ic_login_error_hint)
                            .setMessage(getString(R.string.common_delete))
                            .setLeftButton(getString(R.string.common_cancel), { iDialog -> iDialog.dismiss() })
                            .setRightButton(getString(R.string.common_ok), { iDialog ->
                                viewModel.removeSite(model.siteId)
                            })
                            .show()
                }
                // Started without a result code, so returning from the move screen does not reload
                // the list.
                R.id.moveSiteBtn -> {
                    val model = adapter.getItem(position)
                    val intent = Intent(this, MoveSiteActivity::class.java)
                    intent.putExtra("ID", model.siteId)
                    intent.putExtra("NAME", model.name)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.site_list_filter_menu, menu)
        // Keeps the filter item so that refresh and filter selection can later update its title,
        // icon and submenu checks.
        this.menu = menu?.findItem(R.id.filter)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // A tap on the filter item itself just falls through to the default handling. Any other
        // item is looked up in the filter submenu: the match is checked and every other entry is
        // unchecked. Index 0 leaves the type null, which clears the filter and restores the title
        // and icon. Other entries map offline to 3, running to 2, abnormal to 4 and anything else
        // to 0, and the filter title shows the chosen entry.
        if (item.itemId != R.id.filter) {
            menu?.takeIf { it.hasSubMenu() }?.apply {
                val size = subMenu.size()
                if (size > 0) {
                    var type: Int? = null
                    for (index in 0 until size) {
                        val subItem = subMenu.getItem(index)
                        subItem ?: continue
                        if (subItem == item) {
                            subItem.isChecked = true
                            if (index > 0) {
                                type = when (item.itemId) {
                                    R.id.offline -> 3
                                    R.id.running -> 2
                                    R.id.abnormal -> 4
                                    else -> 0
                                }
                                menu?.title = subItem.title
                                menu?.icon = null
                            } else {
                                menu?.title = getString(R.string.cm_filter)
                                menu?.icon = ContextCompat.getDrawable(this@PvSiteListActivity, R.drawable.ic_sort_black_24dp)
                            }
                            state = type
                            filterData(state)
                        } else {
                            subItem.isChecked = false
                        }
                    }
                }
            }
            return super.onOptionsItemSelected(item)
        }

        return super.onOptionsItemSelected(item)
    }

    // Reloads page 1 with the given status and the current search key, passed by position in the
    // order state, then keyWords.
    private fun filterData(type: Int?) {
        currentPageIndex = 1
        viewModel.siteList(siteType, 1, type, key)
    }

    // Releases the tip dialog and any confirm dialog so neither outlives the activity.
    override fun onDestroy() {
        super.onDestroy()
        cancelTips()
        confirmDialog?.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload the list when a details screen reports a change
        if (requestCode == 1001 && resultCode == 1001) {
            adapter.setList(null)
            currentPageIndex = 1
            viewModel.siteList(siteType, 1, state, key)
        }

    }

    private var confirmDialog: CupertinoDialog? = null

    // Offers six status choices whose values 1 to 6 serve as status codes and as booleanList
    // indexes plus one. On OK, the last checked entry becomes state and sets the filter title,
    // every flag is stored back, and the title resets when nothing is checked. The list is then
    // cleared and requested again with the current page index and search key.
    private fun multiChoiceDialog() {
        val list = ArrayList<IItem>().apply {
            this.add(BottomListDialog.SingleChoiceItem(key = 1, name = getString(R.string.lcd_status_standby), value = 1, isChecked = booleanList[0]))
            this.add(BottomListDialog.SingleChoiceItem(key = 2, name = getString(R.string.sl_event_Operation), value = 2, isChecked = booleanList[1]))
            this.add(BottomListDialog.SingleChoiceItem(key = 3, name = getString(R.string.sitelist_offline), value = 3, isChecked = booleanList[2]))
            this.add(BottomListDialog.SingleChoiceItem(key = 4, name = getString(R.string.sitelist_abnormal), value = 4, isChecked = booleanList[3]))
            this.add(BottomListDialog.SingleChoiceItem(key = 5, name = getString(R.string.cm_abandoned), value = 5, isChecked = booleanList[4]))
            this.add(BottomListDialog.SingleChoiceItem(key = 6, name = getString(R.string.common_alarm), value = 6, isChecked = booleanList[5]))
        }
        BottomListDialog(this).setList(list).setLeftButton(getString(R.string.common_cancel), { iDialog -> iDialog.dismiss() })
                .setRightButton(getString(R.string.common_ok), { iDialog ->
                    var type: Int? = null
                    list.forEach { model ->
                        if (model is BottomListDialog.SingleChoiceItem<*, *>) {
                            if (model.isChecked) {
                                type = model.value as Int
                                booleanList[(model.value as Int) - 1] = model.isChecked
                                menu?.title = model.name
                            } else {
                                booleanList[(model.value as Int) - 1] = model.isChecked
                            }
                        }
                    }
                    if (type == null) {
                        menu?.title = getString(R.string.cm_filter)
                    }
                    state = type
                    adapter.setList(null)
                    viewModel.siteList(siteType, currentPageIndex, state = state, keyWords = key)
                    iDialog.dismiss()
                }).show()
    }

    // Reads the role and parent role once, when the adapter is constructed. The move button is
    // hidden for end users and for sub-accounts whose parent is an end user.
    class PvSiteListAdapter : BaseQuickAdapter<PvSiteItem, BaseViewHolder>(R.layout.item_pv_site_list), LoadMoreModule {

        private val role = SharedPrefUtil.with(MyApplication.getInstance()).getStringEntity(Constants.ROLE)
        private val parentRole = SharedPrefUtil.with(MyApplication.getInstance()).getStringEntity(Constants.PARENTROLE)
        override fun convert(holder: BaseViewHolder, item: PvSiteItem) {
            // Colors that Color.parseColor rejects, such as "#", fall back to grey for both the
            // icon tint and the value text.
            val color = runCatching { Color.parseColor(item.colorStr) }.getOrNull()
                    ?: ContextCompat.getColor(context, R.color.grey)
            holder.getViewOrNull<AppCompatImageView>(R.id.icIv)?.imageTintList = ColorStateList.valueOf(color)
            holder.setTextColor(com.zeninfor.operator.googleMapChint.R.id.valueTv, color)
            holder.setText(R.id.nameTv, item.name)
            holder.setText(com.zeninfor.operator.googleMapChint.R.id.valueTv, item.value)
            holder.setGone(R.id.moveSiteBtn, role == Constants.END_USER || (role == Constants.SUB_ACCOUNT && parentRole == Constants.END_USER))
            // For example, deviceCount "5" and abnormalNumber "2" give "5/2". The span runs from
            // index 2 to 3, so only the abnormal count is tinted with the status color.
            if (item.abnormalNumber.isBlank()) {
                holder.setText(com.zeninfor.operator.googleMapChint.R.id.devCountTv, item.deviceCount)
            } else {
                val builder = SpannableStringBuilder(item.deviceCount)
                builder.append("/")
                builder.append(item.abnormalNumber)
                builder.setSpan(ForegroundColorSpan(color), item.deviceCount.length + 1, builder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                holder.getViewOrNull<AppCompatTextView>(com.zeninfor.operator.googleMapChint.R.id.devCountTv)?.text = builder
            }
        }

    }

    // Row model built from each site record. siteId keys the record cache, and colorStr always
    // begins with '#' as prepared by the list observer.
    class PvSiteItem(var siteId: String, override var name: String, var value: String, var deviceCount: String, var colorStr: String) : CheckableItem {
        var abnormalNumber = ""
        override var isChecked: Boolean = false

        override val itemType: Int = 0
    }

    // Each Tips method forwards to tipsDelegate, which holds whatever tip dialog is currently
    // showing.
    override fun Context.cancelTips() {
        tipsDelegate.run { cancelTips() }
    }

    override fun Context.showLoading(msg: String) {
        tipsDelegate.run { showLoading(msg) }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        tipsDelegate.run { showTipsByDialog(msg, iconRes) }
    }

    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        tipsDelegate.run { showTipsByToast(msg, duration, iconRes) }
    }

    override fun Context.showTipsWillUserClose(msg: String, closeButtonNameStrRes: Int, iconRes: Int?, cancelListener: (CupertinoDialog.() -> Unit)?) {
        tipsDelegate.run { showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener) }
    }
}
