/*
 * Shows one gateway asset: header labels filled from a single fetch, plus a list of its inverters,
 * with pull-to-refresh running the same fetch again. The launch intent's "id" extra drives every
 * GateWayDetailViewModel request, and the whole extras bundle is passed on to the settings screen
 * from the options menu. Checking a row's box makes it the single selection held in manageBean,
 * and the manager button then offers delete or rename against that selection. A successful delete
 * clears the list and selection and fetches again. Error and logged-out signals stop the spinners
 * and either show a message or return to MainActivity.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.ui.activity.MySiteSettingDetailActivity
import com.dordatia.g3.ui.activity.NewInverterSettingActivity
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.powercenter.ManageBean
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.assets_management.utils.IosTipsDialog
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.item.IItem
import com.dordatia.operator.smart_link.ui.widget.BottomListDialog
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.dialog.StateDialog
import com.google.android.material.imageview.ShapeableImageView

import kotlinx.android.synthetic.main.activity_gateway_detail.*

class GatewayDetailActivity : BaseActivity(), View.OnClickListener {
    // Only ever set to 1 here. The asset observer writes the header labels only while it is at
    // most 1.
    private var currentPage: Long = 1
    private var totalPage: Long = 0
    lateinit var viewModel: GateWayDetailViewModel
    private lateinit var adapter: CentralListAdapter
    private lateinit var list: MutableList<InverterList>
    private lateinit var homePageRefresh: SwipeRefreshLayout
    private lateinit var bundle: Bundle
    private val pageSize = 10
    // The selected inverter: id, alias and a checked flag. It is reset to empty strings and false
    // on refresh, after a delete, and when a row is unchecked; the manager button acts only while
    // checked is true.
    lateinit var manageBean: ManageBean
    private var iosTipsDialog: IosTipsDialog? = null
    // Shows loading on start and errors later. It is dismissed by the first asset result, by any
    // error, and in onDestroy.
    private var stateDialog: StateDialog? = null
    // Created on the first delete request and reused afterwards.
    private var confirmDialog: CupertinoDialog? = null
    private var mConfigDialog: ConfigEditDialog? = null

    /**
     * Held per instance, so each screen keeps its own id. Reading it before the launch
     * supplied an "id" extra throws.
     */
    private lateinit var id: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway_detail)
        viewModel = ViewModelProviders.of(this).get(GateWayDetailViewModel::class.java)
        // id and bundle are assigned only when an "id" extra is present; bundle is then the launch
        // extras, which onOptionsItemSelected forwards unchanged.
        intent?.let {
            it.getStringExtra("id")?.let { ite ->
                id = ite
                it.extras?.let { extras -> bundle = extras }
            }
        }
        initView()
        initListener()
    }

    private fun initView() {
        toolbar.run {
            setSupportActionBar(this)
            setNavigationOnClickListener { finish() }
        }
        deviceListTv.text = getString(R.string.cm_inverter_list)
        stateDialog = StateDialog(this)
        // Passes 0 where the error paths pass an icon drawable resource.
        stateDialog?.show(getString(R.string.loading), 0)
        manageBean = ManageBean("", "", false)
        iosTipsDialog = IosTipsDialog(this)
        homePageRefresh = home_page_refresh
        adapter = CentralListAdapter()
        rv_homepage.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_homepage.adapter = adapter
        list = mutableListOf()
        adapter.setList(list)
        // Refresh empties the rows and turns load-more off before refetching, and clears the
        // selection because its row is gone; an error switches load-more back on.
        homePageRefresh.setOnRefreshListener {
            adapter.setList(null)
            adapter.loadMoreModule.isEnableLoadMore = false
            currentPage = 1
            manageBean.run {
                this.id = ""
                this.siteName = ""
                this.checked = false
            }
            viewModel.getSingleAsset(id)
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
        }
        viewModel.getSingleAsset(id)
        // Each result stops the refresh spinner. A non-empty inverter list replaces the rows with
        // its non-null entries, an empty one only ends loading, and a null list leaves the adapter
        // untouched.
        viewModel.assetLiveData.observe(this, {
            // Header fields are only written while currentPage is at most 1. Pull-to-refresh
            // resets it to 1.
            if (currentPage <= 1) {
                stateDialog?.dismiss()
                // Each label is the full-width colon followed by the value's text.
                allSiteNumber?.let { ite -> ite.text = "：" + it?.model.toString() }
                residentialSiteNumber?.let { ite ->
                    ite.text = "：" + it?.sn.toString()
                }
                // Only the first module-version entry is shown, as colon, module, colon, value:
                // module "fw" with value "1.2" reads "：fw：1.2".
                if (it?.moduleVersion != null && it.moduleVersion.isNotEmpty()) {
                    commercialSiteNumber?.let { ite ->
                        ite.text =
                            "：" + it.moduleVersion[0]?.module.toString() + "：" + it.moduleVersion[0]?.value.toString()
                    }
                }
                // Interval value with an "s" suffix, so 300 reads "：300s".
                otherTypeNumber?.let { ite ->
                    ite.text = "：" + it?.attributes?.interval?.value.toString() + "s"
                }
                otherTypeNumber2?.let { ite ->
                    ite.text = "：" + it?.createdAtStr.toString()
                }
                otherTypeNumber3?.let { ite ->
                    ite.text = "：" + it?.updatedStr.toString()
                }
            }
            homePageRefresh.isRefreshing = false
            it?.let { bean ->
                bean.inverterList?.let {
                    if (it.isNotEmpty()) {
                        adapter.setList(it.filterNotNull())
                        // Every result is treated as the complete list, so loading is marked as
                        // finished right away.
                        adapter.loadMoreModule.loadMoreEnd()
                    } else
                        adapter.loadMoreModule.loadMoreEnd()
                }
            }
        })

        // Delete success: show a tip, drop the rows and selection, then fetch the asset again so
        // the list reflects the removal.
        viewModel.getremoveSiteLiveData().observe(this, {
            iosTipsDialog?.show(getString(R.string.common_execut_success), 0)
            adapter.setList(null)
            manageBean.run {
                this.id = ""
                this.siteName = ""
                this.checked = false
            }
            viewModel.getSingleAsset(id)
        })

        // Both error observers undo the loading state the same way: hide the dialog, stop the
        // spinner and re-enable load-more. They then reuse the same dialog to show the message
        // with the error icon; a null message only clears the loading state.
        viewModel.error_2.observe(this, {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            if (it != null) {
                stateDialog?.show(it, R.drawable.ic_login_error_hint)
            }
        })

        // Carries a string resource id, resolved with getString before it is shown.
        viewModel.errorStringRes_2.observe(this, {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            if (it != null) {
                stateDialog?.show(getString(it), R.drawable.ic_login_error_hint)
            }
        })

        // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task and drops every
        // existing activity, with "logout" set to true.
        viewModel.notLoggedIn.observe(this, Observer<Unit> {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        })

        // Registering the checkbox id is what lets taps on it reach the child-click listener
        // below.
        adapter.addChildClickViewIds(R.id.state_checkbox)

        // Keeps at most one row checked at a time.
        adapter.setOnItemChildClickListener { _, view, position ->
            val bean = adapter.getItem(position)
            if (view.id == R.id.state_checkbox && view is CheckBox) {
                // only react to changes made by the user, not by rebinding
                if (!view.isPressed)
                    return@setOnItemChildClickListener
                if (view.isChecked) {
                    // A row missing its id or alias still shows as checked, but the selection
                    // stays cleared, so the manager button reports that nothing is selected.
                    if (bean.id != null && bean.assetAlias != null) {
                        manageBean.id = bean.id
                        manageBean.siteName = bean.assetAlias
                        manageBean.checked = true
                    } else {
                        manageBean.run {
                            this.id = ""
                            this.siteName = ""
                            this.checked = false
                        }
                    }
                    // Clearing every flag, setting this one and then calling notifyDataSetChanged
                    // rebinds all rows, so convert redraws the other checkboxes as unchecked.
                    adapter.data.forEach {
                        it.isChecked = false
                    }
                    bean.isChecked = true

                    adapter.notifyDataSetChanged()
                } else {
                    manageBean.run {
                        this.id = ""
                        this.siteName = ""
                        this.checked = false
                    }
                    bean.isChecked = false
                }
            }
        }
    }

    private fun initListener() {
        // The manager button is routed to onClick, which dispatches on the view id.
        manager.setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.filtrate_menu, menu)
        val item = menu?.findItem(R.id.filtrate)
        // Retitles the filtrate menu item with the common setting string.
        val spanStr = SpannableString(getString(R.string.common_setting))
        item?.run {
            this.title = spanStr
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filtrate) {
            val intent = Intent(this, MySiteSettingDetailActivity::class.java)
            // The settings screen receives the same "id" and any other extras this screen was
            // started with.
            intent.putExtras(bundle)
            startActivity(intent)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Keeps the state dialog from staying attached to the destroyed activity's window.
        stateDialog?.dismiss()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.zeninfor.operator.googleMapChint.R.id.manager -> {
                // Without a checked selection, only a tip is shown.
                if (!manageBean.checked) {
                    iosTipsDialog?.show(getString(R.string.cm_select_device_edited), 0)
                    return
                }
                multiChoiceDialog()
            }
        }
    }

    // key is the device id, kept in the dialog as firstKey and read back with the edited content
    // when OK is tapped. renameSite runs only when both are non-null and the name is non-empty.
    private fun showEditDialog(key: String?, title: String?, site: String?) {
        mConfigDialog = ConfigEditDialog(this)
        mConfigDialog?.setOnOkClickListener {
            val id = mConfigDialog?.firstKey
            val name = mConfigDialog?.content
            if (!TextUtils.isEmpty(name) && id != null && name != null) {
                val rq = RenameDeviceRq(id, name)
                viewModel.renameSite(rq)
            }
        }
        mConfigDialog?.firstKey = key
        mConfigDialog?.title = title
        mConfigDialog?.content = site
        mConfigDialog?.showMyDialog("")
    }

    private fun multiChoiceDialog() {
        val itemList = java.util.ArrayList<IItem>().apply {
            // Positions match the click handler below: 0 deletes, 1 renames.
            add(BottomListDialog.ContentItem("", getString(R.string.common_delete), 0))
            add(BottomListDialog.ContentItem("", getString(R.string.cm_rename), 1))
        }
        BottomListDialog(this).setList(itemList).setOnItemClickListener { _, position, dialog ->
            when (position) {
                0 -> {
                    dialog.dismiss()
                    // Any confirm dialog still open is cancelled, and the same instance is reused
                    // once created.
                    confirmDialog?.cancel()
                    if (confirmDialog == null) {
                        confirmDialog = CupertinoDialog(this)
                    }
                    confirmDialog!!.setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.common_delete))
                        .setLeftButton(
                            getString(R.string.common_cancel),
                            { }
                        )
                        .setRightButton(getString(R.string.common_ok), {
                            // Uses the selection as it is when OK is tapped; success arrives
                            // through the remove-site observer, which refreshes the screen.
                            viewModel.removeSite(manageBean.id)
                        }).show()
                }
                1 -> {
                    dialog.dismiss()
                    showEditDialog(
                        manageBean.id,
                        getString(R.string.cm_rename),
                        manageBean.siteName
                    )
                }
            }
        }
            .setLeftButton(getString(R.string.common_cancel), { it.dismiss() }).show()
    }

    // Binds InverterList rows to the inverter_center layout. Each checkbox follows its item's
    // isChecked flag, so the selection lives in the data rather than in the recycled views.
    class CentralListAdapter :
        BaseQuickAdapter<InverterList, BaseViewHolder>(R.layout.inverter_center),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: InverterList) {
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.siteName)?.let {
                it.text = item.sn
            }

            // A blank or missing color is skipped. A value without '#' gets one added, so "1AC45E"
            // becomes "#1AC45E". Color.parseColor throws IllegalArgumentException on text it
            // cannot parse.
            item.statusColor?.trim()?.let {
                if (it != "") {
                    val rgbSample = if (it[0] == '#') it else "#${it}"
                    holder.getViewOrNull<ShapeableImageView>(R.id.siteStateRGB)?.let {
                        it.setBackgroundColor(Color.parseColor(rgbSample))
                    }
                }
            }

            holder.getViewOrNull<TextView>(R.id.kwp)?.let {
                it.text = item.model
            }

            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.currentTotalPower)?.let {
                it.text = item.activePowerWithUnit
            }

            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.eToday)?.let {
                it.text = item.eTodayWithUnit
            }

            // The listener is set again on every bind, so it always captures the item now shown in
            // that row. It opens the settings screen only when thirdParty is 0 and at least one of
            // the three stored flags is true; otherwise the tap does nothing.
            holder.getViewOrNull<ConstraintLayout>(R.id.cl_root)?.let {
                it.setOnClickListener {
                    if (item.thirdParty != null && item.thirdParty == 0) {
                        if (SharedPrefUtil.with(context).getBooleanEntity(Constants.expertReadRegister)
                            || SharedPrefUtil.with(context)
                                .getBooleanEntity(Constants.limitedReadRegisters)
                            || SharedPrefUtil.with(context).getBooleanEntity(Constants.upgradeFirmware)
                        ) {
                            val intent = Intent(context, NewInverterSettingActivity::class.java)
                            val bundle = Bundle().apply {
                                // Copies the item into a MySiteInfoGatewayInvertersBean passed
                                // under "inverter" as a Serializable. modbusId and connected are
                                // turned into strings, and a null status becomes 0.
                                putSerializable("inverter", MySiteInfoGatewayInvertersBean().apply {
                                    id = item.id
                                    model = item.model
                                    modbusId = item.modbusId.toString()
                                    sn = item.sn
                                    gatewayLocationId = item.gatewayLocationId
                                    assetAlias = item.assetAlias
                                    status = item.status ?: 0
                                    siteId = item.siteId
                                    createdAt = item.createdAt
                                    siteName = item.siteName
                                    versionNumber = item.versionNumber
                                    connected = item.connected.toString()
                                    productBrandType = item.productBrandType
                                })
                            }
                            intent.putExtras(bundle)
                            context.startActivity(intent)
                        }
                    }
                }
            }

            // Restores the checked state from the item on each bind; the child-click handler
            // depends on this after notifyDataSetChanged.
            holder.getViewOrNull<CheckBox>(R.id.state_checkbox)?.let {
                it.isChecked = item.isChecked
            }
        }
    }
}
