/*
 * Shows a paged, searchable list of gateways and lets the user delete, rename or move each one
 * from a swipe menu. Each request goes through GateWayCenterViewModel.getSiteListData. The
 * homepageLiveData observer turns each response into PvSiteItem rows, which replace the adapter's
 * list on page 1 and are appended on later pages. Refresh, search, load-more and the error
 * observers all share currentPage, totalPage, key and loadMorePending, so they stay consistent
 * only if every request path updates these fields before calling the view model. Delete and rename
 * go back to the view model, and a successful removal reloads page 1.
 */
package com.dordatia.operator.management_toolbox.asset.gateway

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllotGatewayActivity
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GateWayCenterViewModel
import com.dordatia.operator.mvp.assets_management.gatewaycenter.Information
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.assets_management.utils.EasySwipeMenuLayout
import com.dordatia.operator.mvp.assets_management.utils.State
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.item.CheckableItem
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.imageview.ShapeableImageView

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Coroutine work runs in a MainScope, and the Tips delegate supplies showTipsByDialog and
 * cancelTips.
 */
class GatewayListActivity : BaseActivity(), CoroutineScope, Tips by TipsDelegate() {
    private val mainScope = MainScope()

    override val coroutineContext: CoroutineContext get() = mainScope.coroutineContext

    /**
     * Set from pageInfo.totalPage in each page response; load-more and the end-of-list check
     * compare currentPage against it.
     */
    private var totalPage: Long = 0//总页数

    private lateinit var homePageRefresh: SwipeRefreshLayout
    private var confirmDialog: CupertinoDialog? = null
    private var mConfigDialog: ConfigEditDialog? = null
    lateinit var powerCenterViewModel: GateWayCenterViewModel
    private val adapter = PvSiteListAdapter()
    /**
     * Maps each row's id to its Information; it is cleared whenever a page-1 response arrives, so
     * it holds entries from the current result set only.
     */
    private var map = HashMap<String, Information>()
    /**
     * Page numbers start at 1; refresh, search and a successful removal all reset it to 1.
     */
    private var currentPage: Long = 1
    /**
     * True only between a load-more request and its response or error, so the error observers know
     * whether currentPage was advanced and must be rolled back.
     */
    private var loadMorePending = false
    /**
     * Search term passed to getSiteListData; null means no filter.
     */
    private var key: String? = null
    private val pageSize = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pv_gateway_list)
        // The view model must exist before initView, because initView registers the observers and
        // sends the first request.
        powerCenterViewModel = ViewModelProviders.of(this).get(GateWayCenterViewModel::class.java)
        initView()
        initListener()
    }

    private fun initView() {
        findViewById<TitleBar>(R.id.titleBar)?.setNavigationOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.pvSiteList).adapter = adapter
        adapter.setEmptyView(R.layout.empty_list)
        // The spinner starts on because page 1 is requested at the end of this setup.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setColorSchemeResources(R.color.colorPrimary)
        homePageRefresh = findViewById(R.id.refreshLayout)
        // Clears the rows and turns off load-more so it cannot fire against an empty list, then
        // resets the page and search before refetching page 1.
        homePageRefresh.setOnRefreshListener {
            adapter.setList(null)
            adapter.loadMoreModule.isEnableLoadMore = false
            currentPage = 1
            key = null
            findViewById<SearchView>(R.id.searchView).setQuery("", false)
            powerCenterViewModel.getSiteListData(currentPage)
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            adapter.loadMoreModule.isEnableLoadMore = true
            // Advance first, then undo if past the last page. With totalPage 3 and currentPage
            // 3, it becomes 4 and goes back to 3, so the next pull still starts from the real last
            // page.
            currentPage++
            if (currentPage > totalPage.toInt()) {
                currentPage--
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                loadMorePending = true
                powerCenterViewModel.getSiteListData(currentPage, key)
            }
        }
        // Initial fetch of page 1 with no search key.
        powerCenterViewModel.getSiteListData(currentPage)
        //首页获取的场站状态和列表
        powerCenterViewModel.homepageLiveData.observe(this) {
            // A page-1 response starts a fresh id map.
            if (currentPage <= 1){
                map.clear()
            }
            // Any response ends a pending load-more and re-enables further pulls.
            loadMorePending = false
            adapter.loadMoreModule.loadMoreComplete()
            adapter.loadMoreModule.isEnableLoadMore = true
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            it?.let { page ->
                page.pageInfo?.totalPage?.let { totalPage = it }
                page.informations?.let { list ->
                    if (list.isNotEmpty()) {
                        val rows = list.map {
                            it?.let {
                                // Normalises the colour to a leading '#': "FF0000" becomes
                                // "#FF0000" and "#00FF00" stays as it is. A null colour becomes
                                // "#", which fails to parse in convert and falls back to grey.
                                val color = if (it.statusColor?.startsWith("#") == true) {
                                    it.statusColor
                                } else {
                                    "#${it.statusColor ?: ""}"
                                }
                                // Entries with a null id make the let block return null and are
                                // dropped by filterNotNull. The model goes into value and
                                // deviceCount is left empty.
                                PvSiteItem(it.id ?: (return@let null),
                                    it.assetAlias ?: "",
                                    it.model ?: "",
                                    "", color ?: "").apply {
                                    map[it.id ?: return@let null] = it
                                    return@map this
                                }
                            }
                        }.filterNotNull()
                        // Page 1 replaces the list and later pages append, so with pageSize 10 a
                        // third page adds rows 21–30.
                        if (currentPage <= 1) {
                            adapter.setList(rows)
                        } else {
                            adapter.addData(rows)
                        }
                        // With totalPage 3, the response for page 3 ends load-more, so further
                        // pulls stop.
                        if (currentPage>=totalPage){
                            adapter.loadMoreModule.loadMoreEnd()
                        }
                    }
                }
            }
        }
        //场站移除
        powerCenterViewModel.getremoveSiteLiveData().observe(
            this
        ) {
            // After a successful removal the list is rebuilt from page 1, keeping the current
            // search key.
            showTipsByDialog(
                getString(R.string.common_execut_success),
                R.drawable.ic_success_1
            )
            currentPage = 1
            adapter.setList(null)
            powerCenterViewModel.getSiteListData(currentPage, key)
        }
        //页面状态错误提示
        powerCenterViewModel.error_2.observe(this) {
            cancelTips()
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            // Undoes the load-more advance. If a pull moved currentPage from 2 to 3 and failed, it
            // goes back to 2, so the next pull asks for page 3 again.
            if (loadMorePending && currentPage > 1) currentPage--
            loadMorePending = false
            adapter.loadMoreModule.isEnableLoadMore = true
            if (it != null) {
                showTipsByDialog(it, R.drawable.ic_login_error_hint)
            }
        }

        powerCenterViewModel.errorStringRes_2.observe(this) {
            cancelTips()
            if (loadMorePending && currentPage > 1) currentPage--
            loadMorePending = false
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            if (it != null) {
                showTipsByDialog(getString(it), R.drawable.ic_login_error_hint)
            }
        }
        // Session lost: opens MainActivity with the logout flag in a new, cleared task and closes
        // this screen.
        powerCenterViewModel.notLoggedIn.observe(this) {
            cancelTips()
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            startActivity(Intent(this, MainActivity::class.java).also {
                it.putExtra("logout", true)
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }
    }

    private fun initListener() {
        /**==========搜索功能======*/
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?) = false
            // Every keystroke restarts from page 1 with the new term. An empty string is stored as
            // null, so clearing the box lists all gateways.
            override fun onQueryTextChange(newText: String?): Boolean {
                currentPage = 1
                adapter.setList(null)
                key = if (newText.equals("")) null else newText
                powerCenterViewModel.getSiteListData(currentPage, key)
                return false
            }
        })
        adapter.addChildLongClickViewIds(R.id.contentView)
        // A long press on a row opens its swipe menu to show the action buttons; returning true
        // consumes the press.
        adapter.setOnItemChildLongClickListener { _: BaseQuickAdapter<*, *>, view: View, position: Int ->
            when (view.id) {
                R.id.contentView -> {
                    val emSwipe =
                        adapter.getViewByPosition(position, R.id.easySwipeMenuLayout)
                    if (emSwipe is EasySwipeMenuLayout) {
                        emSwipe.handlerSwipeMenu(State.RIGHTOPEN)
                    }
                }
            }
            true
        }
        adapter.addChildClickViewIds(R.id.contentView, R.id.deleteSiteBtn, R.id.renameBtn, R.id.moveSiteBtn)
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                // A tap on the row content also opens the swipe menu.
                R.id.contentView -> {
                    val emSwipe =
                        adapter.getViewByPosition(position, R.id.easySwipeMenuLayout)
                    if (emSwipe is EasySwipeMenuLayout) {
                        emSwipe.handlerSwipeMenu(State.RIGHTOPEN)
                    }
                }
                R.id.deleteSiteBtn -> {
                    // One dialog instance is reused: any open one is cancelled before it is
                    // reconfigured. Confirming calls removeSite, whose result arrives through the
                    // removal observer.
                    val bean = adapter.getItem(position)
                    //删除场站
                    confirmDialog?.cancel()
                    (confirmDialog ?: CupertinoDialog(this).also { confirmDialog = it })
                        .setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.common_delete))
                        .setLeftButton(getString(R.string.common_cancel)) { }
                        .setRightButton(getString(R.string.common_ok)) {
                            powerCenterViewModel.removeSite(bean.siteId)
                        }.show()
                }
                R.id.renameBtn -> {
                    val bean = adapter.getItem(position)
                    showEditDialog(bean.siteId, getString(R.string.cm_rename), bean.name)
                }
                // Passes the gateway's siteId under the "id" extra to the allocation screen.
                R.id.moveSiteBtn -> {
                    val bean = adapter.getItem(position)
                    val intent = Intent(this,AllotGatewayActivity::class.java)
                    intent.putExtra("id",bean.siteId)
                    startActivity(intent)
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any tip dialog still shown by the Tips delegate.
        cancelTips()
    }

    /**
     * Creates a new dialog on each call. The id is kept in firstKey and read back on OK, and a
     * rename is sent only when the entered name is non-empty.
     */
    private fun showEditDialog(id: String, title: String, name: String) {
        mConfigDialog = ConfigEditDialog(this)
        mConfigDialog?.setOnOkClickListener {
            val siteId = mConfigDialog?.firstKey
            val siteName = mConfigDialog?.content
            if (!TextUtils.isEmpty(siteName) && siteId != null && siteName != null) {
                powerCenterViewModel.renameSite(RenameDeviceRq(siteId, siteName))
            }
        }
        mConfigDialog?.firstKey = id
        mConfigDialog?.title = title
        mConfigDialog?.content = name
        mConfigDialog?.showMyDialog("")
    }

    class PvSiteListAdapter :
        BaseQuickAdapter<PvSiteItem, BaseViewHolder>(R.layout.item_gateway_list),
        LoadMoreModule {
        /**
         * Tints the icon with the row's colour string, using grey when parsing throws, as it does
         * for "#" or malformed values.
         */
        override fun convert(holder: BaseViewHolder, item: PvSiteItem) {
            val color = kotlin.runCatching {
                Color.parseColor(item.colorStr)
            }.getOrNull() ?: ContextCompat.getColor(context, R.color.grey)
            holder.getViewOrNull<ShapeableImageView>(R.id.icIv)?.setBackgroundColor(color)
            holder.setText(R.id.nameTv, item.name)
            holder.setText(com.zeninfor.operator.googleMapChint.R.id.valueTv, item.value)
        }
    }

    /**
     * List row for one gateway; as a CheckableItem it has a fixed item type of 0 and starts
     * unchecked.
     */
    class PvSiteItem(
        var siteId: String,
        override var name: String,
        var value: String,
        var deviceCount: String,
        var colorStr: String,
    ) : CheckableItem {
        /**
         * Defaults to empty; nothing in this screen assigns it.
         */
        var abnormalNumber: String = ""
        override val itemType: Int
            get() = 0
        override var isChecked: Boolean = false
    }

}
