/*
 * Shows a paged list of site events that the user can narrow with drop-down filters, a search box,
 * a start and end date, and a site picked in another screen, and lets the user confirm unconfirmed
 * events. Each filter action stores its value in a field, resets currentPage to 1 and calls
 * viewModel.getAllEvent with every filter, so the filters combine. Results come back through
 * assetLiveData, which replaces the rows for page 1 and appends them for later pages. Errors roll
 * the page back. siteType and siteId sit in the companion object, so newInstance must run before
 * the view is created.
 */
package com.dordatia.operator.management_toolbox.home

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.management_toolbox.util.DropDownMenu
import com.dordatia.operator.management_toolbox.util.adapter.GirdDropDownAdapter
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.DateInfo
import com.dordatia.operator.smart_link.ui.BaseFragment
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.recyclerview.DividerLine2
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import java.util.Calendar
import java.util.Locale

/**
 * Tips is delegated to TipsDelegate, which supplies the showTipsByDialog and cancelTips calls made
 * on the activity below.
 */
class AllEventFragment : BaseFragment(), Tips by TipsDelegate() {

    /**
     * Scoped to this fragment and assigned in onViewCreated. It must not be touched before the
     * view exists.
     */
    lateinit var viewModel: EventViewModel

    private var mDropDownMenu: DropDownMenu? = null

    private var refreshLayout: SwipeRefreshLayout? = null

    private lateinit var adapter: CentralListAdapter

    private var list: MutableList<DateInfo>? = null

    private var errorReasonTypeAdapter: GirdDropDownAdapter? = null

    private var eventTypeAdapter: GirdDropDownAdapter? = null

    private var checkedAdapter: GirdDropDownAdapter? = null

    /**
     * The tab view passed back by the site tab click. It is kept so onActivityResult can write the
     * picked site name into it, and it stays null until that tab is tapped.
     */
    private var tabTextView:TextView?=null

    /**
     * 1-based number of the page last requested. Every new filter or search sets it back to 1.
     */
    private var currentPage = 1
    /**
     * Taken from the last response's pageInfo. It stays 0 until a response arrives, so an early
     * load-more turns 1 into 2, finds 2 > 0, steps back and ends loading.
     */
    private var totalPage: Int = 0
    /**
     * Rows asked for per request. A response shorter than this also ends load-more.
     */
    private val pageSize = 10

    /**
     * Tab titles: three entries, or four with the site tab when siteType is set. Entries 0 to 2
     * return as tab text when "All" is picked in a filter.
     */
    private lateinit var headers: List<String>
    private lateinit var eventTypeNames: List<String>
    private lateinit var checkedNames: List<String>
    private lateinit var errorReasonTypeNames: List<String>
    private lateinit var headers2: List<String>

    /**
     * Current filter values sent with every request. Null means the filter is not applied, and all
     * of them start null.
     */
    private var eventType: Int? = null
    private var checked: Boolean? = null
    private var startTime: String? = null
    private var endTime: String? = null
    private var errorReasonType: Int? = null
    private var key :String?=null

    /**
     * One popup per header, in the same order the tabs are set up in setDropDownMenu.
     */
    private val popupViews: MutableList<View> = ArrayList()

    /**
     * Date fields inside the event_list content view. They are set in onViewCreated and stay null
     * before it runs.
     */
    private var  startTimeTv:AppCompatTextView? = null
    private var  endTimeTv:AppCompatTextView? = null

    /**
     * Each list is indexed by the tapped row position. Entry 0 pairs with "All" and sends null,
     * meaning no filter. The order and size must match eventTypeNames.
     */
    private var eventTypeValues = listOf<Int?>(null,0,1,2,3,4)

    /**
     * Matches checkedNames by position: All sends null, unconfirmed sends false, confirmed sends true.
     */
    private var checkedValues = listOf<Boolean?>(null,false,true)

    /**
     * Matches errorReasonTypeNames by position: All sends null, then 0 and 1 for the two reason types.
     */
    private var errorReasonTypeValues = listOf<Int?>(null,0,1)

    companion object {
        // Held in the companion, so they are shared by all instances and not stored in the
        // fragment's arguments. Each newInstance call overwrites them for every instance, and a
        // fragment rebuilt by the system reads whatever the companion holds at that moment.
        private var siteType: Int? = null
        // Also replaced by onActivityResult when a site is picked, which changes the site filter
        // for every instance.
        private var siteId:String?=null

        fun newInstance(siteType: Int?,siteId:String?): AllEventFragment {
            this.siteType = siteType
            this.siteId = siteId
            return AllEventFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // findItem returns null when the host menu has no such item, hence the safe call.
        menu.findItem(R.id.settingMenu)?.isVisible = false
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the title comes back after returning from AllSiteNameActivity.
        activity?.title = getString(R.string.cm_event)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_all_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(EventViewModel::class.java)

        mDropDownMenu = view.findViewById(R.id.dropDownMenu)
        // With a siteType the first tab gets a different title and a fourth site tab is added.
        headers = if (siteType==null) {
            listOf(getString(R.string.common_alarm), getString(R.string.fgmain_status), getString(R.string.cm_category))
        }else {
            listOf(getString(R.string.cm_alarm_type), getString(R.string.fgmain_status), getString(R.string.cm_category),getString(R.string.common_site))
        }

        // Order must match eventTypeValues. For example, tapping position 3 sends
        // eventTypeValues[3], which is 2.
        eventTypeNames = listOf(getString(R.string.common_all), getString(R.string.common_alarm), getString(R.string.common_fault), getString(R.string.leftevent_inverter_protect), getString(R.string.common_inverter_offine),getString(R.string.cm_gw_offline))
        checkedNames = listOf(getString(R.string.common_all), getString(R.string.cm_site_unconfirmed),getString(R.string.cm_site_confirmed))
        errorReasonTypeNames = listOf(getString(R.string.common_all), getString(R.string.cm_communication_abnormal), getString(R.string.cm_inverter_alarm))
        headers2 = if (siteType==null) {
            listOf(getString(R.string.common_alarm),"", getString(R.string.fgmain_status), "",getString(R.string.cm_category))
        }else {
            listOf(getString(R.string.cm_alarm_type),"", getString(R.string.fgmain_status), "",getString(R.string.cm_category),"",getString(R.string.common_site))
        }

        //init dropdownview
        val eventTypeListView = ListView(activity)
        eventTypeAdapter = GirdDropDownAdapter(activity, eventTypeNames)
        eventTypeListView.dividerHeight = 0
        eventTypeListView.adapter = eventTypeAdapter


        val checkedListView = ListView(activity)
        checkedListView.dividerHeight = 0
        checkedAdapter = GirdDropDownAdapter(activity, checkedNames)
        checkedListView.adapter = checkedAdapter

        val errorReasonTypeListView = ListView(activity)
        errorReasonTypeListView.dividerHeight = 0
        errorReasonTypeAdapter = GirdDropDownAdapter(activity, errorReasonTypeNames)
        errorReasonTypeListView.adapter = errorReasonTypeAdapter

        popupViews.add(eventTypeListView)
        popupViews.add(checkedListView)
        popupViews.add(errorReasonTypeListView)
        if (siteType!=null){
            // Empty placeholder so popupViews has one entry per header when the site tab exists.
            // That tab opens an activity through the tab click listener instead of a list.
            popupViews.add(View(activity))
        }

        // Marks the tapped row, puts the header title (for "All") or the chosen name on the tab,
        // closes the menu, stores the value, then reloads from page 1 with the spinner shown.
        eventTypeListView.setOnItemClickListener { parent, view, position, id ->
            eventTypeAdapter?.setCheckItem(position)
            mDropDownMenu?.setTabText(if (position == 0) headers[0] else eventTypeNames[position])
            mDropDownMenu?.closeMenu()
            eventType = eventTypeValues[position]
            currentPage = 1
            refreshLayout?.isRefreshing = true
            viewModel.getAllEvent(siteType, currentPage, pageSize, key,siteId,
                eventType,checked,startTime,endTime,errorReasonType)
        }

        // Same sequence for the confirmation status. Position 1 sends checked = false, which asks
        // only for unconfirmed events.
        checkedListView.setOnItemClickListener { parent, view, position, id ->
            checkedAdapter?.setCheckItem(position)
            mDropDownMenu?.setTabText(if (position == 0) headers[1] else checkedNames[position])
            mDropDownMenu?.closeMenu()
            checked = checkedValues[position]
            currentPage = 1
            refreshLayout?.isRefreshing = true
            viewModel.getAllEvent(siteType, currentPage, pageSize, key,siteId,
                eventType,checked,startTime,endTime,errorReasonType)
        }

        // Same sequence for the reason type. Position 0 clears the filter by sending null.
        errorReasonTypeListView.setOnItemClickListener { parent, view, position, id ->
            errorReasonTypeAdapter?.setCheckItem(position)
            mDropDownMenu?.setTabText(if (position == 0) headers[2] else errorReasonTypeNames[position])
            mDropDownMenu?.closeMenu()
            errorReasonType = errorReasonTypeValues[position]
            currentPage = 1
            refreshLayout?.isRefreshing = true
            viewModel.getAllEvent(siteType, currentPage, pageSize, key,siteId,
                eventType,checked,startTime,endTime,errorReasonType)
        }

        //init content view
        val contentView = View.inflate(activity, R.layout.event_list, null)

        // These views live in the content view, not the fragment layout, because contentView is
        // handed to the drop-down menu as its body.
        startTimeTv = contentView.findViewById(R.id.start_time)
        endTimeTv = contentView.findViewById(R.id.end_time)

        refreshLayout = contentView.findViewById(R.id.refreshLayout)
        // Turned on before the first request below, and turned off by the result, error and
        // not-logged-in observers.
        refreshLayout?.isRefreshing = true
        val recyclerView: RecyclerView = contentView.findViewById(R.id.rv_event)
        val dividerLine2 = DividerLine2()
        // Divider thickness of 0.7 dp converted to pixels for this screen's density.
        dividerLine2.setSize(SizeUtils.dp2px(0.7f))
        recyclerView.addItemDecoration(dividerLine2)
        adapter = CentralListAdapter()
        recyclerView.adapter = adapter


        list = ArrayList()
        // Shown by the adapter whenever it holds no rows.
        adapter.setEmptyView(R.layout.empty_list)
        // pull to refresh reloads the first page with the current filters
        refreshLayout?.setOnRefreshListener {
            currentPage = 1
            // Clears the rows at once while the first page reloads. The spinner is already on from
            // the swipe gesture.
            adapter.setList(null)
            viewModel.getAllEvent(siteType, currentPage, pageSize, key, siteId,
                eventType, checked, startTime, endTime, errorReasonType)
        }

        adapter.loadMoreModule.setOnLoadMoreListener {
            // Re-enabled on each trigger. The observers below also re-enable it after every
            // response or error.
            adapter.loadMoreModule.isEnableLoadMore = true
            // Pre-increment moves to the next page. If that passes totalPage, the page number is
            // stepped back and loading ends. For example, with totalPage 3 and currentPage 3,
            // it becomes 4, drops back to 3, and loadMoreEnd is called with no request.
            if (++currentPage > totalPage) {
                currentPage--
                adapter.loadMoreModule.loadMoreEnd(false)
            }else {
                viewModel.getAllEvent(siteType, currentPage, pageSize, key,siteId,
                    eventType,checked,startTime,endTime,errorReasonType)
            }
        }
        //init popupmenu
        mDropDownMenu?.setDropDownMenu(headers, popupViews, contentView)
        mDropDownMenu?.setEnableIndex(3)
        // Opens the site picker with the current SITE_TYPE. Request code 200 is matched in
        // onActivityResult, and the tapped tab is kept for the returned name.
        mDropDownMenu?.setOnTabClickListener {
            tabTextView = it
            val intent = Intent(activity,AllSiteNameActivity::class.java)
            intent.putExtra("SITE_TYPE",siteType)
            startActivityForResult(intent, 200)
        }

        // First load: siteId is passed by name and the other filters are left out. The filter
        // fields are all null at this point anyway.
        viewModel.getAllEvent(siteType, currentPage, pageSize, siteId = siteId)
        // totalPage changes only when the response carries pageInfo.totalPage. The spinner stops
        // even for a null response.
        viewModel.assetLiveData.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                it.pageInfo?.totalPage?.let { total ->
                    totalPage = total
                }
            }
            refreshLayout?.isRefreshing = false;
            adapter.loadMoreModule.isEnableLoadMore = true
            it?.dateInfo?.let {
                if (it.isNullOrEmpty()) {
                    // Page 1 replaces the list and later pages append. So every filter change must
                    // reset currentPage to 1 before its request, or old rows stay on screen.
                    if (currentPage <= 1) {
                        adapter.setList(null)
                        adapter.setEmptyView(R.layout.empty_list)
                    } else {
                        adapter.addData(it.filterNotNull())
                    }

                } else {
                    if (currentPage <= 1) {
                        // filterNotNull drops null entries that the response list may hold.
                        adapter.setList(it.filterNotNull())
                    } else {
                        adapter.addData(it.filterNotNull())
                    }
                }
                // it.size counts rows before nulls are dropped. With pageSize 10, 7 rows end
                // loading, while exactly 10 rows allow another request, which is then checked
                // against totalPage.
                if (it.size < pageSize) {
                    adapter.loadMoreModule.loadMoreEnd(false)
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }
        })


        // Each emission shows a success tip, whatever value it carries.
        viewModel.eventDownloadLiveData().observe(viewLifecycleOwner) {
            activity?.let {
                it.showTipsByDialog(
                    getString(R.string.common_execut_success),
                    R.drawable.ic_login_error_hint
                )
            }
        }

        // Finds the first loaded row with the confirmed id, marks it checked and redraws only that
        // row, so convert hides its confirm icon. An id not among the loaded rows changes nothing.
        viewModel.evenCheckLiveData().observe(viewLifecycleOwner) { id ->
            for (i in 0 until adapter.data.size) {
                val info = adapter.getItem(i)
                if (info.id == id) {
                    info.checked = true
                    adapter.notifyItemChanged(i)
                    break
                }
            }
        }


        // A failure during load-more past page 1 steps currentPage back. For example, if loading
        // page 3 fails, it returns to 2, and the next attempt increments to 3 again.
        viewModel.error_2.observe(
            viewLifecycleOwner, Observer {
                refreshLayout?.isRefreshing = false
                adapter.loadMoreModule.isEnableLoadMore = true
                if (adapter.loadMoreModule.isLoading && currentPage > 1) {
                    currentPage--
                    adapter.loadMoreModule.loadMoreFail()
                }
                it?.let {
                    activity?.apply {
                        showTipsByDialog(it, R.drawable.ic_login_error_hint)
                    }
                }
            }
        )

        // Same handling as the error observer above, but the message arrives as a string resource
        // id and is resolved with getString.
        viewModel.errorStringRes_2.observe(
            viewLifecycleOwner, Observer {
                refreshLayout?.isRefreshing = false
                adapter.loadMoreModule.isEnableLoadMore = true
                if (adapter.loadMoreModule.isLoading && currentPage > 1) {
                    currentPage--
                    adapter.loadMoreModule.loadMoreFail()
                }
                it?.let {
                    activity?.apply {
                        showTipsByDialog(getString(it), R.drawable.ic_login_error_hint)
                    }
                }
            }
        )

        // deal not login
        viewModel.notLoggedIn.observe(viewLifecycleOwner, Observer {
            // Stops the paging UI, then restarts MainActivity with a logout flag. CLEAR_TASK with
            // NEW_TASK clears the whole task before MainActivity starts.
            refreshLayout?.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            activity?.finish()
        })


        val searchView: SearchView = view.findViewById(R.id.searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                currentPage = 1
                // Submitting an empty query clears the key, so all events are listed. Returning
                // false lets SearchView handle the submit as well.
                key = if(query=="")null else query
                refreshLayout?.isRefreshing = true
                viewModel.getAllEvent(siteType, currentPage, pageSize, key,siteId,
                    eventType,checked,startTime,endTime,errorReasonType)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Typing does not search. Only clearing the box reloads, with the key dropped.
                if (newText == "") {
                    currentPage = 1
                    key = null
                    refreshLayout?.isRefreshing = true
                    viewModel.getAllEvent(siteType, currentPage, pageSize, null,siteId,
                        eventType,checked,startTime,endTime,errorReasonType)
                }
                return false
            }
        })

        // Read once when the view is created, so both pickers open on that day rather than on a
        // date picked earlier.
        val calendar = Calendar.getInstance()

        // Start picker. The label shows the unpadded year/month/day, while startTime is sent as
        // yyyy-MM-dd. For example, month index 2 and day 5 become "03" and "05".
        startTimeTv?.setOnClickListener {
            val picker = activity?.let {
                // DatePicker months are zero-based, hence month + 1 in both strings.
                DatePickerDialog(it, { _, year, month, dayOfMonth ->
                    val txt = String.format(
                        "%d/%d/%d",
                        year,
                        month + 1,
                        dayOfMonth
                    )
                    startTimeTv?.text = txt

                    startTime = "" + year + "-" + date(month+1) + "-" + date(dayOfMonth)
                    currentPage = 1
                    refreshLayout?.isRefreshing = true
                    viewModel.getAllEvent(siteType, currentPage, pageSize, key,siteId,
                        eventType,checked,startTime,endTime,errorReasonType)
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(
                    Calendar.DATE))
            }
            // The start date cannot pass the chosen end date, or today when there is none.
            // runCatching falls back to now if parsing throws.
            val maxDate = if (endTime == null) {
                System.currentTimeMillis()
            } else {
                runCatching {
                    TimeUtils.string2Millis(endTime, "yyyy-MM-dd")
                }.getOrNull() ?: System.currentTimeMillis()
            }
            picker?.datePicker?.maxDate = maxDate
            picker?.show()
        }

        endTimeTv?.setOnClickListener {
            val picker = activity?.let {
                DatePickerDialog(it, { _, year, month, dayOfMonth ->
                    val txt = String.format(
                        "%d/%d/%d",
                        year,
                        month + 1,
                        dayOfMonth
                    )
                    endTimeTv?.text = txt
                    endTime = "" + year + "-" + date(month+1) + "-" + date(dayOfMonth)
                    currentPage = 1
                    refreshLayout?.isRefreshing = true
                    viewModel.getAllEvent(siteType, currentPage, pageSize, key, siteId,
                        eventType,checked,startTime,endTime,errorReasonType)
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(
                    Calendar.DATE))
            }
            // The end date cannot precede the chosen start date. Without one, or if parsing fails,
            // the lower bound stays at 0 millis.
            var startMillis = 0L
            if (startTime != null) {
                runCatching {
                    TimeUtils.string2Millis(startTime, "yyyy-MM-dd")
                }.getOrNull()?.let {
                    startMillis = it
                }
            }
            picker?.datePicker?.minDate = startMillis
            // Stops the end date from being in the future.
            picker?.datePicker?.maxDate = System.currentTimeMillis()
            picker?.show()
        }


        // Only taps on these two child ids reach the child click listener.
        adapter.addChildClickViewIds(R.id.check,R.id.checkTv)
        adapter.setOnItemChildClickListener{adapter,view:View,position->
            val data = adapter.getItem(position) as DateInfo
                    // Acts only when the view reports itself pressed.
                    if (view.isPressed) {
                        // Only rows with checked == false can be confirmed. Rows with null or true
                        // ignore the tap.
                        if (data.checked == false) {
                            // One dialog is reused: an open one is cancelled, and it is created on
                            // first use.
                            if (::confirmDialog.isInitialized) {
                                confirmDialog.cancel()
                            }
                            if (!::confirmDialog.isInitialized) {
                                activity?.let {
                                    confirmDialog = CupertinoDialog(it)
                                }
                            }
                            confirmDialog.setIconResource(R.drawable.ic_login_error_hint)
                                .setMessage(getString(R.string.cm_check_alarm))
                                .setLeftButton(
                                    getString(R.string.common_cancel)
                                ) {
                                    it.cancel()
                                }
                                .setRightButton(getString(R.string.common_ok)) {
                                    data.id?.let {
                                        viewModel.evenCheck(it)
                                    }
                                }
                                .show()
                        }

                    }

        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes an open drop-down, then dismisses any tip and dialog still showing.
        if (mDropDownMenu?.isShowing == true) {
            mDropDownMenu?.closeMenu()
        }

        activity?.cancelTips()
        // The isInitialized check is needed because the dialog exists only after a first confirm
        // tap.
        if (::confirmDialog.isInitialized) {
            confirmDialog.cancel()
        }

    }

    /**
     * Created lazily by the first confirm tap and reused after that.
     */
    private lateinit var confirmDialog: CupertinoDialog

    /**
     * Binds one DateInfo per row. LoadMoreModule provides the loadMoreModule that drives paging in
     * the fragment.
     */
    class CentralListAdapter :
            BaseQuickAdapter<DateInfo, BaseViewHolder>(R.layout.event_alarml_item3), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: DateInfo) {
            // getViewOrNull skips any view the item layout lacks instead of failing.
            holder.getViewOrNull<TextView>(R.id.eventTime)?.setText(item.actionDateFormat)
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.siteName)?.setText(context.getString(R.string.common_site_name)+"："+item.siteName)
            holder.getViewOrNull<TextView>(R.id.model)?.setText(context.getString(R.string.cm_device_model)+"："+item.model)
            holder.getViewOrNull<TextView>(R.id.deviceSn)?.setText(context.getString(R.string.lcd_sn)+"："+item.deviceSn)

            holder.getViewOrNull<TextView>(R.id.alarm_types)?.setText(context.getString(R.string.cm_alarm_type)+"："+ item.errorType)
            // actionType 3 builds two lines: the localized content, then model, modbusId,
            // invAssetAlins and the localized error description. Other types show content and a
            // description.
            when(item.actionType) {
                3 -> {
                    holder.getViewOrNull<TextView>(R.id.content)?.setText(context.getString(R.string.siteEvent_content)+"："+ StringBuilder().run {
                        append("")
                        // The Zh fields are chosen only when the app language equals
                        // Locale.SIMPLIFIED_CHINESE.
                        if (LanguageUtils.getAppContextLanguage() == Locale.SIMPLIFIED_CHINESE)
                            append(item.contentZh)
                        else
                            append(item.content)
                        append("\n")
                        append(item.model)
                        append(" , ")
                        append(item.modbusId)
                        append(" , ")
                        append(item.invAssetAlins)
                        append(" , ")
                        if (LanguageUtils.getAppContextLanguage() == Locale.SIMPLIFIED_CHINESE)
                            append(item.errorDescZh?:"")
                        else
                            append(item.errorDescEn?:"")
                        toString()
                    })
                }
                else -> {
                    
                    holder.getViewOrNull<TextView>(R.id.content)?.setText(context.getString(R.string.siteEvent_content)+"："+StringBuilder().run {
                        append("")
                        // In this branch content is the same for both languages. Only the
                        // description switches.
                        if (LanguageUtils.getAppContextLanguage() == Locale.SIMPLIFIED_CHINESE) {
                            append(item.content)
                            append(" , ")
                            append(item.descriptionZh)
                        } else {
                            append("")
                            append(item.content)
                            append(" , ")
                            append(item.description)

                        }
                        toString()
                    })
                }
            }


            val check = holder.getViewOrNull<AppCompatImageView>(R.id.check)
            val checkTv = holder.getViewOrNull<AppCompatTextView>(R.id.checkTv)
            // Both views are hidden first because holders are recycled, so a row never keeps a
            // previous item's state.
            check?.visibility = View.GONE
            checkTv?.visibility = View.GONE
            // Null and true leave the controls hidden. False shows the icon and text, the same
            // child ids registered for taps.
            when(item.checked) {
                null -> {
                }
                true -> {
                    check?.visibility = View.GONE
                    checkTv?.visibility = View.GONE
                }
                else -> {
                    check?.visibility = View.VISIBLE
                    check?.setBackgroundResource(R.drawable.ic_clock)
                    checkTv?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Pads to two digits for the date strings. For example, 7 gives "07" and 12 stays "12".
     */
    fun date(date:Int): String{
        return if (date>9){
            "$date"
        }else {
            "0$date"
        }
    }

    /**
     * Handles the site picker started with code 200. Only result 600 is acted on, and any other
     * result changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            200 -> when (resultCode) {
                600 -> {
                    // Writes the companion siteId, so every instance sees the new site. Null data
                    // sets siteId to null, which drops the site filter.
                    siteId =  data?.getStringExtra("SITE_ID")
                    tabTextView?.setText(data?.getStringExtra("SITE_NAME"))
                    currentPage = 1
                    refreshLayout?.isRefreshing = true
                    viewModel.getAllEvent(siteType, currentPage, pageSize, key, siteId,
                        eventType,checked,startTime,endTime,errorReasonType)
                }
                else -> {
                }
            }
            else -> {
            }
        }
    }
}
