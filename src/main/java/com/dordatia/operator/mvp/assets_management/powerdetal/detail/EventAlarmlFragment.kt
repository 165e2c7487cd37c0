/*
 * Shows a paged, filterable list of event records for one asset, whose id comes from the arguments
 * set by newInstance. Every query goes through viewModel.getSingleAsset with eight values: asset
 * id, page, search key, errorType, checked, startTime, endTime and errorReasonType. The filter
 * tabs, search box, date dialog, resume and confirmation all reset currentPage to 1 and empty the
 * adapter before querying. The assetLiveData observer replaces rows on page 1 and appends on later
 * pages, and load-more advances the page up to totalPage. The download menu item and the row check
 * icon open dialogs that call eventDownload and evenCheck, whose observers show a tip or reload
 * page 1.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail

import android.content.Intent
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.utils.StringUtil
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.dialog.SelectTimeDialog
import com.dordatia.operator.management_toolbox.asset.ess_site.ESSSiteDetailsActivity
import com.dordatia.operator.management_toolbox.asset.pv_site.details.PvSiteDetailsActivity
import com.dordatia.operator.mvp.assets_management.utils.ConfigEditDialogHint
import com.dordatia.operator.mvp.assets_management.utils.WarningBottomSheetDialog
import com.dordatia.operator.mvp.smart_link.gatewaylist.util.BaseFragment
import com.dordatia.operator.mvp.smart_link.gatewaylist.util.PlaceBean
import com.dordatia.operator.mvp.smart_link.gatewaylist.util.TimeBean
import com.dordatia.operator.mvp.smart_link.gatewaylist.util.TypeBean
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.dialog.StateDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

/**
 * Tips is implemented by delegation to a TipsDelegate instance. The fragment is also its own click
 * listener, and onClick reacts only to the date icon.
 */
class EventAlarmlFragment : BaseFragment(),View.OnClickListener, Tips by TipsDelegate() {
    /**
     * Assigned in onCreateView, which runs before onViewCreated registers observers and before
     * onResume issues the first query.
     */
    lateinit var viewModel: EventAlarmlViewModel
    /**
     * Null until the end of onViewCreated; afterwards it holds strings from
     * StringUtil.formatStringDataV2 or from the date dialog.
     */
    private var startTime: String? = null
    /**
     * A Long sent as text, and compared with the Int totalPage when loading more.
     */
    private var currentPage = 1L
    /**
     * The search text, or null when the box is submitted empty.
     */
    private var key: String? = null
    /**
     * Three states taken from mTypes: null for all, false, or true.
     */
    private var checked: Boolean? = null
    private lateinit var adapter: CentralListAdapter
    private lateinit var homePageRefresh: SwipeRefreshLayout
    private var endTime: String? = null
    /**
     * An empty list given to the adapter once; later rows arrive through setList and addData.
     */
    private lateinit var list: MutableList<DateInfo>
    /**
     * Only compared with the size of each response; a shorter page ends load-more.
     */
    private val pageSize = 20
    /**
     * Stays 0 until a response carries pageInfo.totalPage, so an early load-more goes to page 2,
     * finds 2 > 0, returns to 1 and ends.
     */
    private var totalPage = 0
    /**
     * Set from the timeEvent of the chosen mTimes entry.
     */
    private var errorReasonType: String? = null
    /**
     * Set from the id of the chosen mPopBeens entry.
     */
    private var errorType: String? = null
    /**
     * Each tab is a container plus a checkbox; checking the box calls filterTabToggleT with that
     * tab's options.
     */
    private var mPlaceAll: LinearLayout? = null
    private var mPlaceCb: CheckBox? = null
    private var mTypeAll: LinearLayout? = null
    private var mTypeCb: CheckBox? = null
    private var mTimeAll: LinearLayout? = null
    private var mTimeCb: CheckBox? = null
    /**
     * Row positions in these three lists are the positions the dropdown callbacks index, so their
     * order must match what filterTabToggleT displays.
     */
    private var mPopBeens: MutableList<PlaceBean> = ArrayList()
    private var mTypes: MutableList<TypeBean> = ArrayList()
    private var mTimes: MutableList<TimeBean> = ArrayList()
    // Held in the fragment's arguments, so each instance loads its own asset.
    private val assetId: String
        get() = arguments?.getString("id") ?: ""
    companion object{
        /**
         * Stores the id under "id", the key assetId reads back; without it assetId is an empty
         * string.
         */
        fun newInstance(id:String):EventAlarmlFragment{
            val fragment = EventAlarmlFragment()
            fragment.arguments = Bundle().apply { putString("id", id) }
            return fragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options menu is only used outside the site detail screens
        if(activity is PvSiteDetailsActivity|| activity is ESSSiteDetailsActivity){
        }else{
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the observers and the queries share one instance.
        viewModel = ViewModelProviders.of(this).get(EventAlarmlViewModel::class.java)
        context?.let {
            // Needs a context; if there is none, the field stays null and every show or dismiss
            // call is skipped through the safe call.
            stateDialog = StateDialog(it)
        }
        // attachToRoot is false because the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_event_alarm, container,false)
    }

    override fun onResume() {
        super.onResume()

        // Set on every resume so the host title shows the event label whenever this fragment
        // returns.
        activity?.title = getString(R.string.cm_event)
        // currentPage is the page number and starts at 1. startTime and endTime are set in
        // onViewCreated, which runs before the first onResume, so the first load covers the last
        // three days. Each resume reloads page 1 with the filters in force, and the observer then
        // replaces the list.
        currentPage = 1
        adapter.setList(null)
        viewModel.getSingleAsset(assetId, currentPage.toString(), key, errorType, checked, startTime, endTime, errorReasonType)
        // The 0 icon marks the loading state. The dialog is dismissed by whichever of the
        // assetLiveData, error, errorStringRes and notLoggedIn observers fires first.
        stateDialog?.show(getString(R.string.loading), 0)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if(activity is PvSiteDetailsActivity|| activity is ESSSiteDetailsActivity){

        }else{
            // Outside the site detail screens, filtrate and subscribe are hidden and only download
            // stays visible.
            menu.findItem(R.id.filtrate).isVisible = false
            menu.findItem(R.id.subscribe).isVisible = false
            menu.findItem(R.id.download).isVisible = true
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.download){
            val hostActivity = activity
            if (hostActivity != null) {
                // The bottom sheet gives two choices: the dtv id opens the e-mail dialog for this
                // asset, and the mbt id only closes the sheet.
                val bottomSheetDialog = WarningBottomSheetDialog(hostActivity, hostActivity.getString(R.string.cm_event),null, hostActivity.getString(R.string.common_cancel), R.color.green)
                bottomSheetDialog.setOnDialogClickListener(object : WarningBottomSheetDialog.DialogClickListener {
                    override fun dialogClickListener(id: Int) {
                        when (id) {
                            com.zeninfor.operator.googleMapChint.R.id.dtv -> {
                                showEditDialog(assetId, hostActivity.getString(R.string.cm_down_alarm), hostActivity.getString(R.string.fg_email_address))
                                bottomSheetDialog.dismiss()
                            }
                            com.zeninfor.operator.googleMapChint.R.id.mbt -> {
                                bottomSheetDialog.dismiss()
                            }
                        }
                    }
                })
                bottomSheetDialog.show()

            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        homePageRefresh = view.findViewById(R.id.home_page_refresh)
        adapter = CentralListAdapter()
        mPlaceAll = view.findViewById(R.id.ll_place_tab)
        // Each label is paired with the id stored in errorType; the null id of the first entry
        // means no type filter is passed.
        val placeBeanAll= PlaceBean(getString( R.string.common_all),null)
        val placeBeanAlarm= PlaceBean(getString( R.string.common_alarm),"0")
        val placeBeanFault= PlaceBean(getString( R.string.common_fault),"1")
        val placeBeanProtect= PlaceBean(getString( R.string.leftevent_inverter_protect),"2")
        val placeBeanOffline= PlaceBean(getString( R.string.sitelist_offline),"3")
        val placeBeanNotice= PlaceBean(getString( R.string.leftevent_gateway_notice),"4")
        mPopBeens.add(placeBeanAll)
        mPopBeens.add(placeBeanAlarm)
        mPopBeens.add(placeBeanFault)
        mPopBeens.add(placeBeanProtect)
        mPopBeens.add(placeBeanOffline)
        mPopBeens.add(placeBeanNotice)
        mTypeAll = view.findViewById(R.id.ll_type)
        // The checked value of each entry becomes the checked filter, with null for all.
        val typeAll= TypeBean(getString( R.string.common_all),null)
        val typeUnCheck= TypeBean(getString( R.string.cm_site_unconfirmed),false)
        val typeHasCheck= TypeBean(getString( R.string.cm_site_confirmed),true)
        mTypes.add(typeAll)
        mTypes.add(typeUnCheck)
        mTypes.add(typeHasCheck)
        mTimeAll = view.findViewById(R.id.ll_time)
        // The timeEvent of each entry becomes errorReasonType, with null for all.
        val timeAll= TimeBean(getString( R.string.common_all),null)
        val dateUnCheck= TimeBean(getString( R.string.cm_communication_abnormal),"0")
        val timeHasCheck= TimeBean(getString( R.string.cm_inverter_alarm),"1")
        mTimes.add(timeAll)
        mTimes.add(dateUnCheck)
        mTimes.add(timeHasCheck)
        mPlaceCb = view.findViewById(R.id.cb_place)
        mTypeCb = view.findViewById(R.id.cb_type)
        mTimeCb = view.findViewById(R.id.cb_time)
        view.findViewById<RecyclerView>(R.id.rv_homepage).let {
            it.layoutManager = LinearLayoutManager(this.parentFragment?.activity, LinearLayoutManager.VERTICAL, false)
            it.adapter = adapter
        }

        list = mutableListOf()
        adapter.setList(list)
        // Pull-to-refresh clears key, errorType, checked and errorReasonType and restores the
        // three-day range. It passes nulls directly and shows no loading dialog, since the swipe
        // spinner is the indicator. Load-more stays off until a response or an error turns it back
        // on.
        homePageRefresh.setOnRefreshListener {
            adapter.setList(null)
            adapter.loadMoreModule.isEnableLoadMore = false
            currentPage = 1
            key = null
            errorType = null
            checked = null
            errorReasonType = null
            startTime = StringUtil.formatStringDataV2(System.currentTimeMillis() - 259200000)
            endTime = StringUtil.formatStringDataV2(System.currentTimeMillis())
            viewModel.getSingleAsset(assetId, currentPage.toString(), null, null,null, startTime, endTime,null)

        }

        // A tap on a tab container flips its checkbox, and the checkbox listener below does the
        // work.
        mPlaceAll?.setOnClickListener {
            mPlaceCb?.let { it.isChecked = !it.isChecked }
        }
        mTypeAll?.setOnClickListener {
            // The type tab reacts only while its checkbox reports pressed; other taps on the
            // container are ignored.
            if (mTypeCb?.isPressed == false) {
                return@setOnClickListener
            }
            mTypeCb?.let { it.isChecked = !it.isChecked }
        }
        mTimeAll?.setOnClickListener {
            mTimeCb?.let{ it.isChecked = !it.isChecked}
        }
        // filterTabToggleT gets the new checked state, the tab container, the options, a row
        // callback, and the three checkboxes with this tab's box first.
        mPlaceCb?.setOnCheckedChangeListener { _, b ->
            filterTabToggleT(
                b,
                mPlaceAll,
                mPopBeens,
                { parent, _, position, _ ->
                    hidePopListView()
                    // The chosen label replaces the tab text. Only errorType changes, the other
                    // filters are kept, and page 1 is reloaded into an emptied list.
                    mPlaceCb?.text = mPopBeens[position].filterStr
                    errorType = mPopBeens[position].id
                    currentPage = 1
                    adapter.setList(null)
                    viewModel.getSingleAsset(assetId, currentPage.toString(), key, errorType, checked, startTime, endTime, errorReasonType)
                    stateDialog?.show(getString(R.string.loading), 0)
                }, mPlaceCb, mTypeCb, mTimeCb
            )
        }

        mTypeCb?.setOnCheckedChangeListener { _, b ->
            filterTabToggleT(
                b,
                mTypeAll,
                mTypes,
                { parent, _, position, _ ->
                    hidePopListView()
                    // Same flow as the first tab, but only checked changes.
                    mTypeCb?.text = mTypes[position].filterStr
                    checked = mTypes[position].checked
                    currentPage = 1
                    adapter.setList(null)
                    viewModel.getSingleAsset(assetId, currentPage.toString(), key, errorType, checked, startTime, endTime, errorReasonType)
                    stateDialog?.show(getString(R.string.loading), 0)
                }, mTypeCb, mPlaceCb, mTimeCb
            )

        }

        (mTimeCb)?.setOnCheckedChangeListener { _, b ->
            filterTabToggleT(
                b,
                mTimeAll,
                mTimes,
                { parent, _, position, _ ->
                    hidePopListView()
                    // Same flow again, but only errorReasonType changes.
                    mTimeCb?.text = mTimes[position].filterStr
                    errorReasonType = mTimes[position].timeEvent
                    currentPage = 1
                    adapter.setList(null)
                    viewModel.getSingleAsset(assetId, currentPage.toString(), key, errorType, checked, startTime, endTime, errorReasonType)
                    stateDialog?.show(getString(R.string.loading), 0)
                }, mTimeCb, mPlaceCb, mTypeCb
            )
        }

        adapter.loadMoreModule.setOnLoadMoreListener {
            adapter.loadMoreModule.isEnableLoadMore = true
            // The page is advanced first and rolled back when it passes totalPage. For example,
            // with totalPage 3, a request for page 4 ends loading and leaves currentPage at 3.
            currentPage++
            if (currentPage > totalPage) {
                currentPage--
                adapter.loadMoreModule.loadMoreEnd()
            } else {

                // Keeps every current filter, and because currentPage is now above 1, the observer
                // appends instead of replacing.
                viewModel.getSingleAsset(
                    assetId,
                    currentPage.toString(),
                    key, errorType, checked, startTime, endTime,
                    errorReasonType
                )
            }
        }
        // Child clicks are reported only for the check icon registered here.
        adapter.addChildClickViewIds(R.id.check)
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val dateInfo = adapter.getItem(position) as DateInfo
            // A confirmation is offered only for a pressed icon on a row whose checked value is
            // exactly false, so rows with true or null do nothing.
            if ((view as AppCompatImageView).isPressed && dateInfo.checked == false) {
                // Any open confirmation is cancelled, and the same dialog object is reused across
                // rows.
                confirmDialog?.cancel()
                if (confirmDialog == null) {
                    confirmDialog = CupertinoDialog(requireActivity())
                }
                confirmDialog!!
                    .setIconResource(R.drawable.ic_login_error_hint)
                    .setMessage(getString(R.string.cm_event))
                    .setLeftButton(getString(R.string.common_cancel)) { }
                    .setRightButton(getString(R.string.select_modbus_range_confirm)) {
                        // A row without an id sends no request. A successful check fires
                        // evenCheckLiveData, which reloads page 1.
                        dateInfo.id?.let { viewModel.evenCheck(it) }
                    }
                    .show()
            }
        }

        // The loading dialog, spinner and load-more flag are reset first. totalPage keeps its old
        // value when pageInfo is missing, and a null dateInfo changes no rows.
        viewModel.assetLiveData.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            it?.pageInfo?.totalPage?.let { it1 -> totalPage = it1 }
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            it?.dateInfo?.let { dateInfo ->
                if (dateInfo.isNotEmpty()) {

                    if (currentPage.toInt() <= 1) {
                        // Null entries are dropped before display, but the size check below counts
                        // the list before dropping them.
                        adapter.setList(dateInfo.filterNotNull())
                    } else {
                        adapter.addData(dateInfo.filterNotNull())
                    }
                    // With pageSize 20, a page of 20 calls loadMoreComplete so more can be asked
                    // for, while a page of 7 calls loadMoreEnd.
                    if (dateInfo.size < pageSize) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // An empty response shows the empty layout only when no rows are displayed;
                    // otherwise it just ends load-more.
                    if (adapter.data.isNullOrEmpty()) {
                        adapter.setEmptyView(R.layout.empty_list)
                    } else {
                        adapter.loadMoreModule.loadMoreEnd()
                    }
                }
            }
        }
        viewModel.eventDownloadLiveData().observe(viewLifecycleOwner) {
            // Success of eventDownload is shown as a tip on the host activity.
            requireActivity().showTipsByDialog(getString(R.string.common_execut_success),R.drawable.ic_success_1)
        }
        viewModel.evenCheckLiveData().observe(viewLifecycleOwner) {
            // After a confirmation, page 1 is reloaded into an emptied list with the filters and
            // time range in force, so that the changed state is shown.
            currentPage = 1L
            adapter.setList(null)
            // Uses a literal 1, equal to the currentPage just reset.
            viewModel.getSingleAsset(assetId, 1.toString(), key, errorType, checked, startTime, endTime, errorReasonType)
        }

        // Error paths undo the loading state the same way a response does, then reuse stateDialog
        // to show the message with the error icon.
        viewModel.error.observe(viewLifecycleOwner, {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            it?.let {
                stateDialog?.show(it, R.drawable.ic_login_error_hint)
            }
        })
        // The same flow as above, with a string resource id resolved through getString.
        viewModel.errorStringRes.observe(viewLifecycleOwner, {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            it?.let {
                stateDialog?.show(getString(it), R.drawable.ic_login_error_hint)
            }
        })

        // With NEW_TASK and CLEAR_TASK, MainActivity starts a fresh task with the logout extra,
        // and the host activity is finished.
        viewModel.notLoggedIn.observe(viewLifecycleOwner, {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            activity?.let {
                Intent(it, MainActivity::class.java).also { intent ->
                    intent.putExtra("logout", true)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    it.startActivity(intent)
                    it.finish()
                }
            }
        })
        // Only the search IME action is handled and consumed by returning true; other actions
        // return false so default handling goes on.
        view.findViewById<EditText>(R.id.searchSiteNameET).setOnEditorActionListener{_,i,_ ->
            if( i == EditorInfo.IME_ACTION_SEARCH){
                AppUtils.hideKeyboard(requireView().findViewById(R.id.searchSiteNameET))
                requireView().findViewById<EditText>(R.id.searchSiteNameET).text.toString()
                val searchText = requireView().findViewById<EditText>(R.id.searchSiteNameET).text.toString()
                currentPage = 1
                adapter.setList(null)
                // Empty text clears key, so the query runs without a search term; other text
                // becomes key. Both branches reload page 1.
                if(searchText == ""){
                    key = null
                    viewModel.getSingleAsset(assetId, currentPage.toString(), key, errorType, checked, startTime, endTime, errorReasonType)
                    stateDialog?.show(getString(R.string.loading), 0)
                }else{
                    key = searchText
                    viewModel.getSingleAsset(assetId, currentPage.toString(), key, errorType, checked, startTime, endTime, errorReasonType)
                    stateDialog?.show(getString(R.string.loading), 0)
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // 259200000 ms is 3 × 24 × 3600 × 1000, three days before the moment the view is created.
        // onResume does not recompute these values, so later resumes reuse this range.
        startTime = StringUtil.formatStringDataV2(System.currentTimeMillis() - 259200000)
        endTime = StringUtil.formatStringDataV2(System.currentTimeMillis())
        // The date icon is routed to this fragment's onClick.
        view.findViewById<ImageView>(R.id.date).setOnClickListener(this)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clears tips on the host, then releases the loading and confirmation dialogs held in
        // fields.
        activity?.let { it.cancelTips() }
        stateDialog?.dismiss()
        confirmDialog?.cancel()
    }
    override fun onClick(v: View?) {
        v?.let {
            when(it.id){
                com.zeninfor.operator.googleMapChint.R.id.date ->{
                    // SelectTimeDialog receives 15 and the selectTime_day_15 label. Its callback
                    // stores both ends of the range and reloads page 1 with the other filters
                    // kept.
                    SelectTimeDialog(
                        SelectTimeDialog.SelectTimeDialogBuilder(context, 15,context?.getString(R.string.selectTime_day_15)) { startTimeV2: String, endTimeV2: String ->
                            startTime = startTimeV2
                            endTime = endTimeV2
                            currentPage = 1
                            adapter.setList(null)
                            viewModel.getSingleAsset(assetId, currentPage.toString(), key, errorType, checked, startTime, endTime, errorReasonType)
                            stateDialog?.show(getString(R.string.loading), 0)
                        }
                    )
                }
                else -> {}
            }
        }
    }
    /**
     * LoadMoreModule gives the adapter the loadMoreModule that the fragment uses for paging. Rows
     * use the event_alarml_item2 layout.
     */
    class CentralListAdapter :
        BaseQuickAdapter<DateInfo, BaseViewHolder>(R.layout.event_alarml_item2), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: DateInfo) {

            // getViewOrNull skips a view the layout lacks instead of throwing.
            holder.getViewOrNull<TextView>(R.id.eventTime)?.let {
                it.text = item.actionDateFormat
            }
            holder.getViewOrNull<TextView>(R.id.eventNameTv)?.let {
                it.text = item.errorType
            }
            holder.getViewOrNull<TextView>(R.id.eventType)?.let {
                it.text = item.errorDescEn
            }

            item.actionType.let {
                when(it) {
                    // An actionType of 3 gets two lines: content, then model, modbusId,
                    // invAssetAlins and errorDescEn. Kotlin templates print null fields as the
                    // text null.
                    3 ->{
                        holder.getViewOrNull<TextView>(R.id.eventContent)?.let { it1 ->
                            it1.text = "${item.content}\n${item.model} , ${item.modbusId} , ${item.invAssetAlins} , ${item.errorDescEn}"
                        }
                    }else ->{
                    // Any other actionType, including a null one, shows content and description on
                    // one line.
                    holder.getViewOrNull<TextView>(R.id.eventContent)?.let {
                        it.text = "${item.content} , ${item.description}"
                        }
                    }
                }
            }



            holder.getViewOrNull<AppCompatImageView>(R.id.check)?.let {

                // True and false make the icon visible with the checked or unchecked background;
                // null leaves the icon as it is.
                when (item.checked) {
                    true -> {
                        it.isVisible = true
                        it.setBackgroundResource(R.drawable.ic_checked)
                    }
                    false -> {
                        it.isVisible = true
                        it.setBackgroundResource(R.drawable.ic_un_check)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Created on the first row confirmation and reused afterwards; onDestroy cancels it.
     */
    private var confirmDialog: CupertinoDialog? = null

    /**
     * Shared for the loading state and for error messages.
     */
    private var stateDialog: StateDialog? = null
    private var mConfigDialog: ConfigEditDialogHint? = null
    /**
     * Asks for an e-mail address and requests the event export for the given site.
     */
    private fun showEditDialog(siteId: String, title: String, hint: String) {
        // A new dialog is built on every call. firstKey is set after the listener is attached but
        // before the dialog is shown, so the OK handler reads the asset id.
        mConfigDialog = ConfigEditDialogHint(requireActivity())
        mConfigDialog?.setOnOkClickListener {
            val firstKey = mConfigDialog?.firstKey
            val content = mConfigDialog?.content
            // Empty content sends nothing. Otherwise eventDownload gets the app language, the
            // asset id and the entered address, then seven nulls and 1, and success is shown by
            // the eventDownloadLiveData observer.
            if (TextUtils.isEmpty(content)) {
                return@setOnOkClickListener
            }
            if (firstKey != null) {
                if (content != null) {
                    viewModel.eventDownload(
                        CommonUtil.getLanguage(),
                        firstKey,
                        content,null,null,null, null,null,null,null ,1
                    )
                }
            }
        }
        mConfigDialog?.firstKey = siteId
        mConfigDialog?.setTitle(title)
        mConfigDialog?.setHint(hint)
        mConfigDialog?.showMyDialog("")
    }
}
