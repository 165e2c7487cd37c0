/*
 * Shows the devices of one site as a checkable list, collects a report name and an email address,
 * and asks ReportViewModel to create a report for the checked devices. onCreate stores the "id"
 * extra as the site id, and initView then wires the LiveData observers and requests the device
 * list. initListener sets up form validation and checkbox tracking. Checked device ids are kept in
 * deviceIds and mirrored into each DeviceBean's isChecked, so rebinding rows keeps their state.
 * The Tips methods forward to tipsDelegate, which shows and cancels the loading and error dialogs.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail.report

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.common.RegexUtils
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.powercenter.DeviceBean
import com.dordatia.operator.mvp.assets_management.utils.IosTipsDialog
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.MyTextView
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.imageview.ShapeableImageView

class ReportCreatActivity : BaseActivity(), Tips {

    private val tipsDelegate = TipsDelegate()
    /**
     * Only used to give the adapter an empty list before the first device list arrives.
     */
    private lateinit var list: List<DeviceBean>
    /**
     * Ids of the devices the user has checked: added on check and removed on uncheck, then sent
     * as-is to creatReport.
     */
    private val deviceIds = ArrayList<String>()
    private var iosTipsDialog: IosTipsDialog? = null
    private lateinit var adapter: CentralListAdapter
    private lateinit var reportViewModel: ReportViewModel

    companion object {
        /**
         * Held in the companion, so the value is shared by every instance and survives after this
         * activity closes; reading it before any assignment throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var siteId: String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_creat)
        reportViewModel = ViewModelProviders.of(this).get(ReportViewModel::class.java)
        // If the extra is absent, siteId is not assigned here and keeps any value set by an
        // earlier instance.
        intent.getStringExtra("id")?.let {
            siteId = it
        }
        // initView must run first because it assigns the lateinit adapter that initListener uses.
        initView()
        initListener()
    }

    private fun initView() {
        val tittle_bar = findViewById<TitleBar>(R.id.toolbar)
        setSupportActionBar(tittle_bar)
        tittle_bar?.setNavigationOnClickListener { finish() }

        val cxt = this@ReportCreatActivity
        // This loading indicator is cancelled by the device list observer or by either error
        // observer, whichever emits first.
        cxt.showLoading(getString(R.string.loading))
        iosTipsDialog = IosTipsDialog(cxt)

        adapter = CentralListAdapter()
        val rvHomePage = findViewById<RecyclerView>(R.id.rv_homepage)
        rvHomePage.layoutManager = LinearLayoutManager(cxt, LinearLayoutManager.VERTICAL, false)
        rvHomePage.adapter = adapter
        list = ArrayList()
        adapter.setList(list)
        reportViewModel.deviceListLiveData().observe(this) {
            cxt.cancelTips()
            // Null entries are dropped; a null list value is passed to setList as null.
            adapter.setList(it?.filterNotNull())
        }
        reportViewModel.deviceList(siteId)

        // Any emission counts as success: the activity returns result code 1001 and closes,
        // whatever the emitted value is.
        reportViewModel.createLiveData().observe(this) {
            iosTipsDialog?.show(getString(R.string.execute_success), 0)
            setResult(1001)
            finish()
        }


        // Both error streams cancel the loading indicator first, so a failed device list request
        // does not leave it on screen.
        reportViewModel.getError_2().observe(this) {
            cxt.cancelTips()
            if (it != null) {
                cxt.showTipsByDialog(it, R.drawable.ic_login_error_hint)
            }
        }

        reportViewModel.getErrorStringRes_2().observe(this) {
            cxt.cancelTips()
            if (it != null) {
                val errorString = getString(it)
                cxt.showTipsByDialog(errorString, R.drawable.ic_login_error_hint)
            }
        }
        // Clearing the task and starting a new one leaves MainActivity as the only screen, with
        // the "logout" extra set.
        reportViewModel.getNotLoggedIn().observe(this) {
            cxt.cancelTips()
            // restart MainActivity in logged-out state
            val intent = Intent(cxt, MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    private fun initListener() {
        findViewById<MyTextView>(R.id.confirm).setOnClickListener {
            val name = findViewById<AppCompatEditText>(R.id.name_etit).text.toString()
            val email = findViewById<AppCompatEditText>(R.id.email_etit).text.toString()
            // Checks run in this order and the first failure shows its message and stops, e.g. an
            // empty name with a valid email gives only the commission name prompt.
            if (siteId == "") {
                iosTipsDialog?.show(getString(R.string.common_save_faild), 0)
                return@setOnClickListener
            }
            // The literal text "null" is treated the same as an empty field.
            if (name == "null" || name == "") {
                iosTipsDialog?.show(
                    getString(R.string.cm_input_commission_name),
                    0
                )
                return@setOnClickListener
            }
            if (email == "null" || email == "") {
                iosTipsDialog?.show(
                    getString(R.string.login_enter_email_address),
                    0
                )
                return@setOnClickListener
            }

            if (!RegexUtils.isEmail(email)) {
                iosTipsDialog?.show(
                    getString(R.string.error_email_format_incorrect),
                    0
                )
                return@setOnClickListener
            }
            // A report is requested only when at least one device id has been collected.
            if (deviceIds.isEmpty()) {
                iosTipsDialog?.show(
                    getString(R.string.cm_select_device_edited),
                    0
                )
                return@setOnClickListener
            }
            reportViewModel.creatReport(deviceIds, name, siteId, email)
        }

        // Without this registration the child click listener below never fires for the checkbox.
        adapter.addChildClickViewIds(R.id.state_checkbox)

        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)

            val id = view.id
            if (id == R.id.state_checkbox) {
                if (view is CheckBox) {
                    // Only a user's tap changes the selection; state changes made by convert while
                    // binding are ignored.
                    if (view.isPressed) {
                        if (view.isChecked) {
                            // A device with a null id is marked checked but is not added to
                            // deviceIds, so it is not sent.
                            item.id?.let { deviceIds.add(it) }
                            item.isChecked = true
                        } else {
                            item.id?.let { deviceIds.remove(it) }
                            item.isChecked = false
                        }
                    }

                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        this.cancelTips()
        // Dismissed here so the dialog does not outlive the activity's window.
        iosTipsDialog?.dismiss()
    }

    /**
     * Each Tips method runs the delegate's version with this call's Context receiver, so
     * tipsDelegate does the actual work.
     */
    override fun Context.cancelTips() {
        tipsDelegate.run { this@cancelTips.cancelTips() }
    }

    override fun Context.showLoading(msg: String) {
        tipsDelegate.run { this@showLoading.showLoading(msg) }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        tipsDelegate.run { this@showTipsByDialog.showTipsByDialog(msg, iconRes) }
    }

    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        tipsDelegate.run { this@showTipsByToast.showTipsByToast(msg, duration, iconRes) }
    }

    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: (CupertinoDialog.() -> Unit)?
    ) {
        tipsDelegate.run {
            this@showTipsWillUserClose.showTipsWillUserClose(
                msg,
                closeButtonNameStrRes,
                iconRes,
                cancelListener
            )
        }
    }

    inner class CentralListAdapter :
        BaseQuickAdapter<DeviceBean, BaseViewHolder>(R.layout.item_report_creat),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: DeviceBean) {
            val cxt = this@ReportCreatActivity
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.siteName)?.text = item.sn
            holder.getViewOrNull<TextView>(R.id.kwp)?.text =
                cxt.getString(R.string.common_model) + "：" + item.model
            // The colour is accepted with or without a leading '#', e.g. "ff0000" becomes
            // "#ff0000"; text that Color.parseColor cannot read throws IllegalArgumentException.
            item.statusColor?.trim()?.toString()?.let {
                if (it.isNotEmpty()) {
                    val rgb = if (it[0] == '#') it else "#" + it
                    holder.getViewOrNull<ShapeableImageView>(R.id.siteStateRGB)
                        ?.setBackgroundColor(Color.parseColor(rgb))
                }
            }
            // The checkbox is restored from the bean so recycled rows show the stored selection,
            // not the previous row's.
            holder.getViewOrNull<CheckBox>(R.id.state_checkbox)?.isChecked = item.isChecked
        }
    }
}
