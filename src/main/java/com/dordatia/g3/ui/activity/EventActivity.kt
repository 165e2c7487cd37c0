/*
 * Pages through the events of one site. onCreate sets a range that ends today and loads page 1
 * through MyEventListPresenter, passing the site, the dates, the page and empty strings for the
 * other filters. load records the requested page before asking. The reply in getSiteChartData
 * replaces the list on page 1 and appends on later pages, and it hides "More" after a short page.
 * A new date range from the dialog starts again at page 1.
 */
package com.dordatia.g3.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.g3.adapter.MyEventListAdapter
import com.dordatia.g3.bean.EventSiteBean
import com.dordatia.g3.bean.MyEventInfoBean
import com.dordatia.g3.utils.StringUtil
import com.dordatia.operator.R
import com.dordatia.operator.dialog.SelectTimeDialog
import com.dordatia.operator.presenter.MyEventListPresenter
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.view.MyEventListView

/**
 * The events of one site (extra "siteid"), newest first, ten a page. The calendar icon picks a
 * date range; "More" loads the next page while the last one came back full.
 */
class EventActivity : BaseActivity(), MyEventListView, View.OnClickListener {

    /**
     * The page size this screen assumes when it decides whether another page may exist.
     */
    private val PAGE_SIZE = 10

    var presenter: MyEventListPresenter? = null
    var adapter: MyEventListAdapter? = null
    val list = ArrayList<MyEventInfoBean>()

    var siteId = ""
    var startDate = ""
    var endDate = ""
    /**
     * Set by load before each request; the reply handler reads it to choose between replacing and
     * appending.
     */
    var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)
        siteId = intent.getStringExtra("siteid") ?: ""
        // The last 30 days up to today.
        startDate = StringUtil.formatStringDataV2(System.currentTimeMillis() - 1000L * 3600 * 24 * 29)
        endDate = StringUtil.formatStringDataV2(System.currentTimeMillis())
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        findViewById<ImageView>(R.id.calendarIV).setOnClickListener(this)
        findViewById<TextView>(R.id.moreTV).setOnClickListener(this)
        findViewById<TextView>(R.id.titleTV).text = getString(R.string.cm_event)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = MyEventListAdapter()
        adapter!!.list = list
        recyclerView.adapter = adapter
        showRange()

        presenter = MyEventListPresenter(this)
        presenter!!.attachView(this)
        load(1)
    }

    private fun load(page: Int) {
        this.page = page
        presenter!!.getSiteChartData(siteId, startDate, endDate, "", page, "", "")
    }

    private fun showRange() {
        findViewById<TextView>(R.id.rangeTV).text = "$startDate ~ $endDate"
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backTV -> finish()
            // Asks for the page after the one last requested, keeping the same range.
            R.id.moreTV -> load(page + 1)
            R.id.calendarIV -> {
                SelectTimeDialog(SelectTimeDialog.SelectTimeDialogBuilder(this, 30, object : SelectTimeDialog.OnClick {
                    override fun onClick(start: String, end: String) {
                        startDate = start
                        endDate = end
                        showRange()
                        // A new range restarts at page 1, so the reply replaces the old events
                        // instead of appending to them.
                        load(1)
                    }
                }))
            }
        }
    }

    override fun getSiteChartData(list: ArrayList<MyEventInfoBean>) {
        // Only page 1 clears, so later pages build on what is already shown.
        if (page == 1) {
            this.list.clear()
        }
        this.list.addAll(list)
        adapter!!.notifyDataSetChanged()
        findViewById<TextView>(R.id.emptyTV).visibility = if (this.list.isEmpty()) View.VISIBLE else View.GONE
        // A short page is the last one.
        findViewById<TextView>(R.id.moreTV).visibility = if (list.size >= PAGE_SIZE) View.VISIBLE else View.GONE
    }

    override fun getEventSiteList(list: ArrayList<EventSiteBean>) {
        // One site only: the site picker of the event list is not used here.
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.cancleRequest()
        presenter?.detachView()
    }
}
