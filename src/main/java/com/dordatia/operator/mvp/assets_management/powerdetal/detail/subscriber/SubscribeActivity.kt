/*
 * Shows a paged list of subscription entries for one site, each with an email, mobile, send type
 * and notification types, and lets the user edit or delete an entry after a confirmation dialog,
 * or create a new one. onCreate takes the site id from the "id" extra, then wires views and
 * observers; every load goes through SubscribeViewModel.reportList, and the list observer replaces
 * rows on page 1 and appends them on later pages. currentPage, totalPage and loadingMore are
 * shared by the refresh, load-more, result and error handlers, so a failed load-more steps the
 * page back. A delete result, or result code 1001 from the create/edit screen, reloads page 1.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.MyTextView
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

import java.util.ArrayList

class SubscribeActivity : BaseActivity(), Tips by TipsDelegate() {
    lateinit var reportViewModel: SubscribeViewModel
    private lateinit var list: List<Notification>
    private var adapter: CentralListAdapter? = null
    private var confirmDialog: CupertinoDialog? = null
    companion object {
        /**
         * Shared by every instance, so it keeps the last id any instance stored; reading it before
         * any assignment throws UninitializedPropertyAccessException.
         */
        lateinit var siteId: String
    }
    /**
     * Pages are 1-based; totalPage stays 0 until a response carries pageInfo, so a load-more
     * before then steps back and ends loading.
     */
    private var currentPage = 1
    private var loadingMore = false
    private val pageSize: Int = 10
    private var totalPage = 0
    private lateinit var homePageRefresh: SwipeRefreshLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        reportViewModel = ViewModelProviders.of(this)[SubscribeViewModel::class.java]
        val siteIdExtra = this.intent.getStringExtra("id")
        // Without the extra, the previously stored siteId is kept.
        if (siteIdExtra != null)
            siteId = siteIdExtra

        initView()
        initListener()
    }

    private fun initView() {
        val toolbar = findViewById<TitleBar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar?.setNavigationOnClickListener {
            finish()
        }
        val context = this
        // The loading tip is dismissed by cancelTips in the list, error and not-logged-in
        // observers.
        context.showLoading(resources.getString(R.string.loading))
        homePageRefresh = findViewById(R.id.home_page_refresh)
        adapter = CentralListAdapter()
        adapter!!.addChildClickViewIds(R.id.update_tv,R.id.delete_tv)
        adapter!!.setOnItemChildClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as Notification
            when (view.id) {
                R.id.delete_tv -> {
                    // One dialog is created per activity and reused; any open instance is
                    // cancelled first, then reconfigured for this row.
                    if (confirmDialog != null) {
                        confirmDialog!!.cancel()
                    }
                    if( confirmDialog==null)confirmDialog=CupertinoDialog(context)
                    confirmDialog!!
                        .setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.common_delete))
                        .setLeftButton(getString(R.string.common_cancel)) { dialog ->
                            dialog.cancel()
                        }
                        .setRightButton(getString(R.string.common_ok)){ dialog ->
                            data.id?.let { reportViewModel.removeReport(it)
                            }
                        }
                        .show()
                }
                R.id.update_tv ->{
                    if (confirmDialog != null) {
                        confirmDialog!!.cancel()
                    }
                    if( confirmDialog==null)confirmDialog=CupertinoDialog(context)
                    confirmDialog!!
                        .setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.cm_edit))
                        .setLeftButton(getString(R.string.common_cancel)) { dialog ->
                            dialog.cancel()
                        }
                        .setRightButton(getString(R.string.common_ok)){ dialog ->
                            val intent = Intent(context, SubCreatActivity::class.java)
                            intent.putExtra("",siteId)
                            intent.putExtra("subId",data.id)
                            // Request code 2021 is the one onActivityResult checks to decide on a
                            // reload.
                            startActivityForResult(intent,2021)
                        }
                        .show()
                }

            }
        }

        val rvHomepage = findViewById<RecyclerView>(R.id.rv_homepage)

        rvHomepage.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rvHomepage.adapter = adapter
        list = ArrayList()
        adapter!!.setList(list)

        //refresh
        homePageRefresh.setOnRefreshListener {
            // Rows are cleared and load-more is disabled during a refresh, so scrolling cannot
            // request a later page; the result and error observers enable it again.
            adapter?.setList(null)
            adapter?.loadMoreModule?.isEnableLoadMore = false
            currentPage = 1
            reportViewModel.reportList(siteId, currentPage)
        }
        adapter!!.loadMoreModule.setOnLoadMoreListener {
            //开始加载更多
            adapter!!.loadMoreModule.isEnableLoadMore = true
            // Example: with totalPage 3 and currentPage 3, the increment gives 4, which exceeds 3,
            // so the page goes back to 3 and load-more ends.
            if (++currentPage > totalPage) {
                --currentPage
                //结束加载更多
                adapter!!.loadMoreModule.loadMoreEnd()
            } else {
                //请求网络更多
                loadingMore = true
                reportViewModel.reportList(siteId, currentPage)
            }
        }


        reportViewModel.getreportListLiveData().observe(this) {
            context.cancelTips()
            loadingMore = false
            // A response without pageInfo keeps the previous total.
            totalPage = it?.pageInfo?.totalPage ?: totalPage

            homePageRefresh.isRefreshing = false
            adapter!!.loadMoreModule.isEnableLoadMore = true
            // A null notificationList leaves the rows unchanged; only the refresh indicator and
            // load-more state are reset.
            it?.notificationList?.let {list->
                if(list.isNotEmpty()){
                    // Page 1 (initial load, refresh, reload after delete or edit) replaces the
                    // rows; later pages append. Null items are dropped.
                    if(currentPage<=1){
                        adapter?.setList(list.filterNotNull())
                    }else{
                        adapter?.addData(list.filterNotNull())
                    }
                    // The size is counted before null items are filtered. Example: 7 items is
                    // under pageSize 10, so this is the last page; exactly 10 leaves load-more
                    // open and the next scroll is checked against totalPage.
                    if (list!!.size < pageSize) {
                        adapter!!.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter!!.loadMoreModule.loadMoreComplete()
                    }
                }else{
                    // An empty first page clears the rows; an empty later page only ends
                    // load-more.
                    if (currentPage <= 1) adapter?.setList(null)
                    adapter!!.loadMoreModule.loadMoreEnd()
                }
            }

        }
        // Requests the first page; currentPage is 1 here.
        reportViewModel.reportList(siteId, currentPage)

        reportViewModel.deleteLiveData().observe(this) {
            currentPage = 1
            reportViewModel.reportList(siteId, currentPage)

        }
        reportViewModel.error_2.observe(this) { msg ->
            context.cancelTips()
            // Example: a failed load of page 3 sets currentPage back to 2, so the next scroll asks
            // for page 3 again.
            if (loadingMore && currentPage > 1) currentPage--
            if (loadingMore) adapter!!.loadMoreModule.loadMoreFail()
            loadingMore = false
            homePageRefresh.isRefreshing = false
            adapter!!.loadMoreModule.isEnableLoadMore = true
            if (msg != null)
                context.showTipsByDialog(msg, R.drawable.ic_login_error_hint)
        }
        // Same recovery as the observer above, for errors given as string resources.
        reportViewModel.errorStringRes_2.observe(this) { msgStringRes ->
            context.cancelTips()
            if (loadingMore && currentPage > 1) currentPage--
            if (loadingMore) adapter!!.loadMoreModule.loadMoreFail()
            loadingMore = false
            homePageRefresh.isRefreshing = false
            adapter!!.loadMoreModule.isEnableLoadMore = true
            if (msgStringRes != null)
                context.showTipsByDialog(
                    resources.getString(msgStringRes),
                    R.drawable.ic_login_error_hint
                )
        }
        reportViewModel.notLoggedIn.observe(this) {
            context.cancelTips()
            homePageRefresh.isRefreshing = false
            adapter!!.loadMoreModule.isEnableLoadMore = true
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("logout", true)
            // Clearing the task leaves MainActivity, started with the "logout" flag, as the only
            // screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()

        }


    }


    /**
     * Opens the create screen without "subId", unlike the edit path, under the same request code.
     */
    private fun initListener() {
        val next = findViewById<MyTextView>(R.id.confirm)
        next.setOnClickListener {
            val intent = Intent(this, SubCreatActivity::class.java)
            intent.putExtra("",siteId)
            startActivityForResult(intent,2021)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any tip or loading indicator still showing.
        cancelTips()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a 2021 request that returns code 1001 reloads; other results leave the list as it
        // is.
        if(requestCode==2021){
            if(resultCode==1001){
                currentPage = 1
                reportViewModel.reportList(siteId, currentPage)
            }
        }

    }

    /**
     * LoadMoreModule supplies the loadMoreModule used for paging in the activity.
     */
    class CentralListAdapter : BaseQuickAdapter<Notification, BaseViewHolder>(
        R.layout.item_subscribet
    ), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: Notification) {

            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.tv_35)?.text = item.createdAtStr
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.tv_33)?.text = item.email
            // A null or empty mobile is shown as "-".
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.tv_34)?.text =  if(item.mobile==null||item.mobile=="") "-" else item.mobile

            // The row number is the item's 1-based position in the adapter data; when the item is
            // not found (-1) the number is not set.
            if (getItemPosition(item) != -1)
                holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.tv_11)?.text = "${(getItemPosition(item) + 1)}"

            holder.getViewOrNull<TextView>(R.id.tv_26)?.text =item.sendTypeForApp

            // Codes 0 to 4 map to string resources and any other code adds nothing; with a null or
            // empty list, tv_32 is not set.
            if (item.notificationType != null && item.notificationType.isNotEmpty()) {
                val notificationTypeNames = StringBuilder()
                for (type in item.notificationType) {
                    when (type) {
                        0 -> {
                            notificationTypeNames.append(context.getString(R.string.common_alarm) + "")
                        }
                        1 -> {
                            notificationTypeNames.append(context.getString(R.string.common_fault) + "")
                        }
                        2 -> {
                            notificationTypeNames.append(context.getString(R.string.leftevent_inverter_protect) + "")
                        }
                        3 -> {
                            notificationTypeNames.append(context.getString(R.string.common_inverter_offine) + "")
                        }
                        4 -> {
                            notificationTypeNames.append(context.getString(R.string.cm_gw_offline) + "")
                        }
                    }
                }
                holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.tv_32)?.text = notificationTypeNames.toString().trimEnd(*charArrayOf())
            }
        }

    }
}
