/*
 * Shows a paged list of reports for the site whose id arrives in the "id" intent extra. It
 * supports swipe-to-refresh, scroll-to-load-more, delete and update confirmations on each row, and
 * a menu entry that opens a create screen. Every fetch goes through
 * reportViewModel.reportList(siteId, page), and its result comes back through LiveData observers
 * that fill the adapter. currentPage, totalPage and loadingMore are shared between the load-more
 * listener, the list observer and the error observers, so a failed page can be retried. A
 * successful delete or update, or a 1001 result from the create screen, resets to page 1 and
 * reloads.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail.report

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.utils.IosTipsDialog
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

/**
 * The Tips interface is implemented by delegation to a TipsDelegate created along with the
 * activity.
 */
class ReportActivity : BaseActivity(),Tips by TipsDelegate(){
    private var adapter: CentralListAdapter?=null
    private var confirmDialog: CupertinoDialog? = null
    private var iosTipsDialog: IosTipsDialog?=null
    /**
     * The 1-based page last requested. The list observer reads it to decide whether to replace the
     * rows or append to them.
     */
    private var currentPage = 1
    /**
     * Stays 0 until a response carries pageInfo.totalPage. While it is 0, any load-more attempt (2
     * > 0) steps back and ends loading.
     */
    private var totalPage = 0
    /**
     * True only while a load-more request is pending. The error observers use it to undo the page
     * advance.
     */
    private var loadingMore = false
    private lateinit var list:List<Bean>
    private lateinit var homePageRefresh: SwipeRefreshLayout
    /**
     * A page with fewer items than this is treated as the last one. For example, 7 items calls
     * loadMoreEnd, while 10 calls loadMoreComplete.
     */
    private val pageSize = 10

    companion object{
        private lateinit var siteId:String
    }
    lateinit var reportViewModel: ReportViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        // ViewModelProviders.of(this) scopes the view model to this activity.
        reportViewModel = ViewModelProviders.of(this).get(ReportViewModel::class.java)
        intent.getStringExtra("id")?.let { siteId = it }
        initView()
    }

    private fun initView() {
        val bar = findViewById<TitleBar>(R.id.toolbar)
        setSupportActionBar(bar)
        bar?.setNavigationOnClickListener {
            finish()
        }
        // The loading tip stays up until a list, error or notLoggedIn observer calls cancelTips.
        showLoading(getString(R.string.loading))
        iosTipsDialog=IosTipsDialog(this)
        homePageRefresh = findViewById(R.id.home_page_refresh)
        adapter = CentralListAdapter()
        // Only child views registered here reach the child-click listener below.
        adapter!!.addChildClickViewIds(R.id.update_tv, R.id.delete_tv)
        adapter!!.setOnItemChildClickListener { _, view, position ->
            val item = adapter!!.getItem(position)
            when (view.id) {
                R.id.delete_tv -> {
                    // One CupertinoDialog is reused: any copy still showing is cancelled, then it
                    // is reconfigured for this action.
                    confirmDialog?.cancel()
                    if (confirmDialog == null) {
                        confirmDialog = CupertinoDialog(this)
                    }
                    confirmDialog!!.setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.common_delete))
                        .setLeftButton(getString(R.string.common_cancel)) { it.cancel() }
                        .setRightButton(getString(R.string.common_ok)) { _ ->
                            item.id?.let { reportViewModel.removeReport(it) }
                        }.show()
                }
                R.id.update_tv -> {
                    confirmDialog?.cancel()
                    if (confirmDialog == null) {
                        confirmDialog = CupertinoDialog(this)
                    }
                    confirmDialog!!.setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.leftmenu_changePw_pw_update))
                        .setLeftButton(getString(R.string.common_cancel)) { it.cancel() }
                        .setRightButton(getString(R.string.common_ok)) { _ ->
                            item.id?.let { reportViewModel.upDataReport(it) }
                        }.show()
                }
            }
        }
        val recyclerView: RecyclerView = findViewById(R.id.rv_homepage)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        list= mutableListOf()
        adapter!!.setList(list)
        // Clears the rows and turns load-more off so it cannot fire during the reload. Page 1 then
        // makes the observer replace the rows rather than append.
        homePageRefresh.setOnRefreshListener {
            adapter!!.setList(null)
            adapter!!.loadMoreModule.isEnableLoadMore = false
            currentPage = 1
            reportViewModel.reportList(siteId,currentPage)

        }
        adapter!!.loadMoreModule.setOnLoadMoreListener {
            //禁止上拉加载
            adapter!!.loadMoreModule.isEnableLoadMore = false
            // Advance the page before checking it; past the last page, step back so the counter
            // stays on the last loaded page. With totalPage 3 and currentPage 3, it becomes 4 >
            // 3, returns to 3, and load-more ends.
            if (++currentPage > totalPage) {
                currentPage--
                adapter!!.loadMoreModule.isEnableLoadMore = true
                adapter!!.loadMoreModule.loadMoreEnd()
            } else {
                loadingMore = true
                reportViewModel.reportList(siteId,currentPage)
            }
        }
        // Handles every list response, whether it comes from the first load, a refresh, load-more
        // or a reload after an action.
        reportViewModel.getreportListLiveData().observe(this, Observer {
            cancelTips()
            loadingMore = false
            // totalPage changes only when the response carries it; otherwise the earlier value
            // stays.
            it?.pageInfo?.totalPage?.let { totalPage = it }
            homePageRefresh.isRefreshing = false
            // Undoes the load-more disable set by the refresh and load-more listeners.
            adapter!!.loadMoreModule.isEnableLoadMore = true
            // A null list leaves the rows as they are, apart from the resets above.
            it?.list?.let { reports1 ->
                if (reports1.isNotEmpty()) {
                    // Page 1 replaces the list and later pages append, which is why every reload
                    // resets currentPage to 1 first.
                    if (currentPage <= 1) {
                        adapter!!.setList(reports1.filterNotNull())
                    } else {
                        adapter!!.addData(reports1.filterNotNull())
                    }
                    if (reports1.size < pageSize) {
                        adapter!!.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter!!.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // An empty first page clears the rows; an empty later page keeps the rows
                    // already loaded.
                    if (currentPage <= 1) adapter!!.setList(null)
                    adapter!!.loadMoreModule.loadMoreEnd()
                }
            }

        })
        // The first request, for page 1, that fills the screen.
        reportViewModel.reportList(siteId,currentPage)

        // currentPage is reset along with the request so the observer replaces the rows instead of
        // appending page 1 to them.
        reportViewModel.deleteLiveData().observe(this, androidx.lifecycle.Observer {
            iosTipsDialog?.show(getString(R.string.execute_success), 0)
            currentPage=1
            reportViewModel.reportList(siteId,1)

        })
        reportViewModel.upDataLiveData().observe(this, Observer {
            iosTipsDialog?.show(getString(R.string.execute_success), 0)
            currentPage = 1
            reportViewModel.reportList(siteId,1)
        })

        // If a load-more fails, currentPage steps back so the next scroll asks for the same page
        // again. For example, if page 3 fails, currentPage goes to 2, and the next load-more
        // returns it to 3.
        reportViewModel.error_2.observe(this, Observer { msg ->
            cancelTips()
            if (loadingMore && currentPage > 1) currentPage--
            loadingMore = false
            homePageRefresh.isRefreshing = false
            adapter!!.loadMoreModule.isEnableLoadMore = true
            msg?.let {
                showTipsByDialog(
                    it,
                    R.drawable.ic_login_error_hint
                )
            }
        })
        // Same handling as error_2, except the message comes as a string resource id.
        reportViewModel.errorStringRes_2.observe(this, Observer { strRes ->
            cancelTips()
            if (loadingMore && currentPage > 1) currentPage--
            loadingMore = false
            homePageRefresh.isRefreshing = false
            adapter!!.loadMoreModule.isEnableLoadMore = true
            strRes?.let {
                showTipsByDialog(
                    getString(
                        it
                    ), R.drawable.ic_login_error_hint
                )
            }
        })
        // Goes to MainActivity with "logout" set. CLEAR_TASK with NEW_TASK removes this screen and
        // the rest of the back stack.
        reportViewModel.notLoggedIn.observe(
            this,
            Observer {
                cancelTips()
                homePageRefresh.isRefreshing = false
                adapter!!.loadMoreModule.isEnableLoadMore = true
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("logout", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_menu, menu)
        // Inflates add_menu, whose filtrate item is handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.filtrate -> {
                // Passes the shared siteId on. Request code 2021 is matched in onActivityResult.
                val intent=Intent(this,ReportCreatActivity::class.java)
                intent.putExtra("id", siteId)
                startActivityForResult(intent,2021)
            }
        }
        return super.onOptionsItemSelected(item)
    }



    /**
     * Closes any tip, tips dialog or confirmation still showing as the activity goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTips()
        iosTipsDialog?.dismiss()
        confirmDialog?.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 2021 coming back with result 1001 reloads from page 1; any other result
        // leaves the list unchanged.
        if (requestCode == 2021 && resultCode == 1001) {
            currentPage = 1
            reportViewModel.reportList(siteId,currentPage)
        }
    }

    /**
     * Implementing LoadMoreModule gives the adapter the loadMoreModule that the activity drives.
     */
    class CentralListAdapter :
        BaseQuickAdapter<Bean, BaseViewHolder>(R.layout.item_report), LoadMoreModule {
        /**
         * Each line is a label string plus one Bean field. A missing view is skipped by
         * getViewOrNull, and if a field is null, Kotlin's string concatenation shows "null".
         */
        override fun convert(holder: BaseViewHolder, item: Bean) {
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.totalIncome)?.text = context.getString(R.string.common_name)+" "+item.name
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.residentialTotalIncomePresent)?.text = context.getString(R.string.fgmain_status)+" "+item.statusDesc
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.commercialTotalIncomePresent)?.text = context.getString(R.string.common_email)+" "+item.userEmail
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.otherTotalIncomePresent)?.text = context.getString(R.string.cm_creat_time)+" "+item.createdAt
            holder.getViewOrNull<TextView>(R.id.tv_update_time)?.text=context.getString(R.string.scan_last_upload)+" "+item.updatedAt

        }
    }

}
