/*
 * Shows a paged, filterable list of events. myInitView wires the inputs, binds the adapter to the
 * shared list, attaches the presenter, and requests page 1 plus the site list. The filters (site,
 * date range from the event bus, error type from the radio group and search key) live in fields.
 * Each filter change resets page to 1 and calls getSiteChartData with all of them. Pulling from
 * the top reloads page 1 and pulling from the bottom asks for the next page, and the presenter's
 * reply replaces the list on page 1 or appends to it otherwise.
 */
package com.dordatia.g3.ui.fragment

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.Event.MyEventListEventBus
import com.dordatia.g3.adapter.MyEventListAdapter
import com.dordatia.g3.bean.EventSiteBean
import com.dordatia.g3.bean.MyEventInfoBean
import com.dordatia.operator.R
import com.dordatia.operator.dialog.SelectEventListDialog
import com.dordatia.operator.presenter.MyEventListPresenter
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.refresh.SwipyRefreshLayout
import com.dordatia.operator.util.refresh.SwipyRefreshLayoutDirection
import com.dordatia.operator.view.MyEventListView
import com.hwangjr.rxbus.annotation.Subscribe

@Suppress("UNCHECKED_CAST")
class MyEventListFragment : BaseSupportFragment(), View.OnClickListener, MyEventListView, RadioGroup.OnCheckedChangeListener {
    /**
     * Reads the page field at the time the reply arrives. On page 1 it clears first. On page 2, a
     * reply of 10 items after 10 existing ones leaves 20. It also stops the refresh spinner for
     * either swipe direction.
     */
    override fun getSiteChartData(list: ArrayList<MyEventInfoBean>) {
        requireView().findViewById<SwipyRefreshLayout>(R.id.swipyRefreshLayout).isRefreshing = false
        if (page == 1) {
            this.list!!.clear()
        }
        this.list!!.addAll(list)
        // The adapter holds this same list object, so mutating it and notifying is enough to
        // redraw.
        adapter!!.notifyDataSetChanged()

    }

    /**
     * Rebuilds the site choices with an "all sites" entry first. Its empty siteId makes a later
     * fetch use "" as siteID, the same value as the initial unfiltered load.
     */
    override fun getEventSiteList(list: ArrayList<EventSiteBean>) {
        siteList!!.clear()
        val dataList = ArrayList<EventSiteBean>()
        val bean = EventSiteBean()
        bean.siteId = ""
        bean.siteName = onContext().getString(R.string.leftevent_all_site)
        dataList.add(bean)
        dataList.addAll(list)
        // The existing siteList instance is refilled rather than replaced.
        siteList!!.addAll(dataList)
    }

    override fun setLayoutId(): Int = R.layout.fragment_my_event_list

    override fun myInitView() {

        // Both lists must exist before the adapter is bound below and before any presenter reply
        // arrives, since the callbacks dereference them with !!.
        list = ArrayList()
        siteList = ArrayList()

        requireView().findViewById<TextView>(R.id.selectTV).setOnClickListener(this)
        requireView().findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener(this)

        requireView().findViewById<EditText>(R.id.searchSiteNameET).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action is consumed. It stores the typed text as key and restarts
                // at page 1. Other actions return false so default handling runs.
                return when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH -> {
                        AppUtils.hideKeyboard(requireView().findViewById(R.id.searchSiteNameET))
                        key = requireView().findViewById<EditText>(R.id.searchSiteNameET).text.toString()
                        page = 1
                        presenter!!.getSiteChartData(siteID, startDate, endDate, "", page, errorType, key)
                        return true
                    }
                    else -> false
                }
            }
        })

        // BOTH enables pulls from the top (reload) and from the bottom (next page).
        requireView().findViewById<SwipyRefreshLayout>(R.id.swipyRefreshLayout).direction = SwipyRefreshLayoutDirection.BOTH
        requireView().findViewById<SwipyRefreshLayout>(R.id.swipyRefreshLayout).setOnRefreshListener { direction ->
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                page = 1
            } else {
                // The bottom pull advances page before the request, so the reply is appended.
                page++
            }

            presenter!!.getSiteChartData(siteID, startDate, endDate, "", page, errorType, key)
        }


        //初始化RecyclerView相關
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(onContext())
        adapter = MyEventListAdapter()
        // Shares the fragment's list object with the adapter, which is why getSiteChartData only
        // mutates it.
        adapter!!.list = list
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter!!.notifyDataSetChanged()

        presenter = MyEventListPresenter(onContext())
        presenter!!.attachView(this)

        // Initial load on page 1 with every filter empty. Every fetch in this fragment passes ""
        // as the fourth argument.
        presenter!!.getSiteChartData(siteID, startDate, endDate, "", page, errorType, key)

        presenter!!.getEventSiteList()
    }

    var list: ArrayList<MyEventInfoBean>? = null
    var siteList: ArrayList<EventSiteBean>? = null

    var adapter: MyEventListAdapter? = null
    var presenter: MyEventListPresenter? = null
    /**
     * Current page. It is reset to 1 by every filter change and by a top pull, and raised only by
     * a bottom pull.
     */
    var page = 1
    var errorType = ""
    var siteID = ""
    var key = ""
    override fun onClick(v: View) {
        when (v.id) {
            R.id.selectTV -> {
                // The dialog gets the current siteList. Picking an entry shows its name, stores
                // its siteId and reloads from page 1.
                SelectEventListDialog(SelectEventListDialog.SelectEventListDialogBuilder(onContext(), siteList) { bean ->
                    requireView().findViewById<TextView>(R.id.selectTV).text = bean.siteName
                    page = 1
                    siteID = bean.siteId
                    presenter!!.getSiteChartData(siteID, startDate, endDate, "", page, errorType, key)
                })
            }
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Maps each radio id to the errorType code sent to the presenter. An unmatched id leaves
        // errorType as it was but still reloads.
        when (checkedId) {
            R.id.allRB -> {
                errorType = ""
            }
            R.id.faultRB -> {
                errorType = "1"
            }
            R.id.noticeRB -> {
                errorType = "3"
            }
            R.id.protectRB -> {
                errorType = "2"
            }
            R.id.warningRB -> {
                errorType = "0"
            }
        }
        // Any type change restarts paging so the old pages are cleared on reply.
        page = 1
        presenter!!.getSiteChartData(siteID, startDate, endDate, "", page, errorType, key)

    }

    var startDate = ""
    var endDate = ""

    @Subscribe
    fun onEventMainThread(eventBus: MyEventListEventBus) {
        // The date range arrives over the bus. Site, type and key are kept, and paging restarts at page 1.
        startDate = eventBus.startDate
        page = 1
        endDate = eventBus.endDate
        presenter!!.getSiteChartData(siteID, startDate, endDate, "", page, errorType, key)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending request, then detaches. The presenter exists only once myInitView
        // has run.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }


}
