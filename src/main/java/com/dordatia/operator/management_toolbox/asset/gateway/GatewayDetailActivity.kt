/*
 * Shows one gateway's details as coloured label/value rows and lets the user change its serial
 * baud-rate settings or open related gateway screens. onCreate reads the gateway from the intent
 * extras, builds eight template rows and registers the view-model observers. onResume then asks
 * the view model for the asset and for the gateway detail. The asset observer copies the templates
 * into fresh rows filled from that asset and hands them to ConsoleAdapter, which stops the
 * spinner; it also keeps the inverter list and the current speed, parity and stop values. Those
 * values preselect the options in SelectBaudRateDialog, whose confirmed choice goes to
 * onEditBaudRate, and its result starts another refresh.
 */
package com.dordatia.operator.management_toolbox.asset.gateway

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.bean.MySiteSettingDetailBean
import com.dordatia.g3.bean.SelectBaudRateBean
import com.dordatia.g3.bean.SelectBaudRateListBean
import com.dordatia.g3.ui.activity.MySiteSettingDetailActivity
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.dialog.SelectBaudRateDialog
import com.dordatia.operator.mvp.assets_management.gatewaycenter.InverterList
import com.dordatia.operator.mvp.power_station.gateway.ModbusIdRangeActivity
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.button.MaterialButton
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Delegating CoroutineScope to MainScope and Tips to TipsDelegate lets the showTips and cancelTips
 * calls run directly on this activity; the scope is cancelled in onDestroy.
 */
class GatewayDetailActivity : BaseActivity(), CoroutineScope by MainScope(), Tips by TipsDelegate() {

    /**
     * Row keys: the asset observer switches on them to decide how each row's value text is built
     * from the asset.
     */
    companion object {
        const val SN = "SN"
        const val MODEL = "MODEL"
        const val CREATED_TIME = "CREATED_TIME"
        const val UPDATE_TIME = "UPDATE_TIME"
        const val FIRMWARE = "FIRMWARE"
        const val CLOUD_STATUS = "CLOUD_STATUS"
        const val INTERVAL = "INTERVAL"
        const val BAUD_RATE = "BAUD_RATE"
    }

    /** Kept per instance, so refreshStatus queries this screen's own gateway. */
    private lateinit var gatewayId: String

    /**
     * The launching intent's whole extras, forwarded unchanged to MySiteSettingDetailActivity by
     * the "more" button.
     */
    private lateinit var bundle: Bundle
    /**
     * Supplies the screen title and the gatewayLocationId used by gatewayGet, onEditBaudRate and
     * the Modbus screen.
     */
    private lateinit var gatewayBean: MySiteInfoGatewayBean
    private lateinit var viewModel: GateWayDetailViewModel

    // The activity itself, as its observers and helpers name it.
    private val context: GatewayDetailActivity get() = this

    /**
     * Non-null inverters from the latest asset, refilled on each asset update and passed to
     * InverterListActivity.
     */
    val list = arrayListOf<InverterList>()
    /**
     * Set by gatewayLiveData and null until the first gateway detail arrives; read only by the
     * Modbus settings button.
     */
    private var mySiteSettingDetailBean: MySiteSettingDetailBean? = null
    /**
     * Template rows in display order; the adapter never receives them directly, since each asset
     * update maps them to new Item objects.
     */
    val showStatusArray = LinkedList<Item>()
    val consoleAdapter = ConsoleAdapter()
    /**
     * The last speed, parity and stop values read from the asset, kept as strings; they stay ""
     * until an asset carries them and keep their old value when a later asset omits them.
     */
    var baudRate = ""
    var checkType = ""
    var endLocation = ""
    /**
     * Built on the first tap of the baud-rate button from the three values as they are at that
     * moment, then reused for later taps.
     */
    private val baudRateBean by lazy { onSelectBaudRateList() }

    /**
     * Needs the intent to carry an "id" string extra and a MySiteInfoGatewayBean under
     * Constants.APP_PROJECT; without "id" the bundle is never assigned and the read below throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway_detail_box)
        val context = this
        // The view model is scoped to this activity, so its LiveData outlives a configuration
        // change and the observers below attach again to the same instance.
        viewModel = ViewModelProviders.of(context).get(GateWayDetailViewModel::class.java)


        // Making the title bar the action bar means the title set below appears there and its home
        // button reaches onOptionsItemSelected.
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        intent?.let { intent ->
            intent.getStringExtra("id")?.let { id ->
                gatewayId = id
                intent.extras?.let { extras ->
                    bundle = extras
                }
            }
        }
        (bundle.getSerializable(Constants.APP_PROJECT) as MySiteInfoGatewayBean).let {
            gatewayBean = it
            title = gatewayBean.assetAlias
        }

        findViewById<RecyclerView>(R.id.consoleRv).adapter = consoleAdapter

        initShowStatusData()

        // The spinner starts on because onResume, which always follows onCreate, makes the first
        // asset request.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshStatus()
        }
        // Each asset update rebuilds every row from the template list rather than editing rows
        // already shown, so no text from an earlier asset can remain.
        viewModel.assetLiveData.observe(context) {
            viewModel.launch {
                it?.let { asset ->
                    val showStatusArray =
                        showStatusArray.mapTo(arrayListOf()) { item ->
                            Item(
                                item.valueType,
                                item.key,
                                SpannableString(item.name),
                                SpannableStringBuilder(item.value)
                            ).apply {
                                // Drops the text copied from the template so the row's value comes
                                // only from this asset.
                                value.clear()

                                when (item.key) {
                                    BAUD_RATE -> {
                                        asset.baudRate?.let { baudRate ->
                                            baudRate.baudRate?.let { baudRate.baudRate.toString().let { this@GatewayDetailActivity.baudRate = it;value.append(it) } }
                                            baudRate.checkType?.let {
                                                this@GatewayDetailActivity.checkType =
                                                    baudRate.checkType.toString();when (it) {
                                                    0 -> value.append(" NONE")
                                                    1 -> value.append(" ODD")
                                                    2 -> value.append(" EVEN")
                                                    else -> {}
                                                }
                                            }

                                            baudRate.endLocation?.let {
                                                this@GatewayDetailActivity.endLocation =
                                                    baudRate.endLocation.toString();value.append(" ");value.append(
                                                it.toString()
                                            )
                                            }
                                            baudRate.autoBaudRate?.let { if (it == 1) value.append("(AUTO)") }
                                        }
                                        // "--" appears only when the asset has no baud-rate block
                                        // at all; a block whose fields are all null leaves the
                                        // value empty.
                                        if (asset.baudRate == null) {
                                            value.append("--");
                                        }
                                    }
                                    CLOUD_STATUS -> {
                                        // Only the exact string "Online" counts as online; null or
                                        // any other status is shown as offline in red.
                                        if (asset.statusEn == "Online") {
                                            // item.value is the empty template builder, so this
                                            // span starts at 0..0; being inclusive, it grows over
                                            // text appended later, such as the status string the
                                            // adapter adds.
                                            value.setSpan(
                                                ForegroundColorSpan(Color.GREEN),
                                                0,
                                                item.value.length,
                                                Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                            )
                                            // Only the resource id is stored here; ConsoleAdapter
                                            // resolves it and appends the text when it binds the
                                            // row.
                                            valueStringRes = R.string.common_online

                                        } else {

                                            value.setSpan(
                                                ForegroundColorSpan(Color.RED),
                                                0,
                                                item.value.length,
                                                Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                            )

                                            valueStringRes = R.string.sitelist_offline
                                        }

                                    }

                                    MODEL -> {
                                        value.append(asset.model ?: "--")
                                        value.setSpan(
                                            ForegroundColorSpan(Color.WHITE),
                                            0,
                                            item.value.length,
                                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                        )

                                    }
                                    SN -> {
                                        value.append(asset.sn ?: "--")
                                        value.setSpan(
                                            ForegroundColorSpan(Color.WHITE),
                                            0,
                                            item.value.length,
                                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                        )
                                    }
                                    FIRMWARE -> {
                                        when {
                                            // A null or empty version list shows "--"; otherwise
                                            // only the first entry's value is shown, with "--"
                                            // when that entry or its value is null.
                                            asset.moduleVersion.isNullOrEmpty() -> {
                                                value.append("--")
                                            }
                                            else -> {
                                                value.append(
                                                    asset.moduleVersion!![0]?.value ?: "--"
                                                )
                                            }
                                        }
                                        value.setSpan(
                                            ForegroundColorSpan(Color.WHITE),
                                            0,
                                            item.value.length,
                                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                        )
                                    }
                                    INTERVAL -> {
                                        asset.attributes?.interval?.value?.let {
                                            // The reported interval is divided by 60 with integer
                                            // division, e.g. 300 becomes "5" and 90 becomes "1",
                                            // followed by the minute unit.
                                            value.append((it.toInt() / 60).toString() + getString(R.string.common_unit_minute))
                                            value.setSpan(
                                                ForegroundColorSpan(Color.WHITE),
                                                0,
                                                item.value.length,
                                                Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                            )
                                        }
                                        if (asset.attributes?.interval?.value == null) {
                                            value.append("--");
                                        }
                                    }
                                    UPDATE_TIME -> {
                                        value.append(asset.updatedStr ?: "--")
                                        value.setSpan(
                                            ForegroundColorSpan(Color.WHITE),
                                            0,
                                            item.value.length,
                                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                        )

                                    }

                                    CREATED_TIME -> {
                                        value.append(asset.createdAtStr ?: "--")
                                        value.setSpan(
                                            ForegroundColorSpan(Color.WHITE),
                                            0,
                                            item.value.length,
                                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                        )

                                    }
                                }
                            }
                        }

                    // An empty row list shows the failure tip and stops the spinner here, because
                    // refreshConsole, which would stop it, is not reached.
                    if (showStatusArray.isEmpty()) {
                        showTipsWillUserClose(
                            getString(R.string.sl_get_gateway_data_failed),
                            R.string.common_ok
                        )
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                            false
                    } else {
                        // setList replaces all rows at once; refreshConsole then stops the spinner
                        // on the main thread.
                        consoleAdapter.setList(showStatusArray)
                        launch {
                            refreshConsole(context)
                        }

                    }

                    // Clearing first means a null inverter list leaves the list empty instead of
                    // keeping the previous gateway's inverters.
                    list.clear()
                    asset.inverterList?.filterNotNullTo(list)

                }
            }
        }
        viewModel.gatewayLiveData().observe(context) {
            // Only stored here; the Modbus button reads it when tapped.
            mySiteSettingDetailBean = it
        }
        viewModel.editBaudRateLiveData().observe(context) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
            // After a baud-rate save the status is reloaded so the rows show the new settings.
            refreshStatus()
            // runCatching turns a missing or non-string "reboot" field into null, which shows the
            // plain save message.
            val reboot = kotlin.runCatching { it?.get("reboot")?.asString }.getOrNull()
            if (reboot == "1")
                showTipsByDialog(
                    getString(R.string.common_save_success) + "," + getString(R.string.dg_restarting)
                )
            else
                showTipsByDialog(
                    getString(R.string.common_save_success)
                )
        }
        viewModel.error.observe(context) {
            cancelTips()
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
            it?.let {
                showTipsByDialog(
                    it,
                    R.drawable.ic_login_error_hint
                )
            }
        }
        viewModel.errorStringRes.observe(context) {
            cancelTips()
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
            it?.let {
                showTipsByDialog(
                    getString(it),
                    R.drawable.ic_login_error_hint
                )
            }
        }

        viewModel.notLoggedIn.observe(context) {
            cancelTips()
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
            // Clearing the task and starting MainActivity with "logout" set removes this screen
            // and everything under it from the back stack.
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        findViewById<MaterialButton>(R.id.invSettingBtn).setOnClickListener {
            // Opens the dialog with the lazily built options; see baudRateBean for when those
            // options are computed.
            context.onSelectBaudRateList(baudRateBean)
        }
        findViewById<MaterialButton>(R.id.fullscreenBtn).setOnClickListener {
            val intent = Intent(context, InverterListActivity::class.java)
            // putParcelableArrayListExtra requires InverterList to be Parcelable; the list is sent
            // as it stood after the last asset update.
            intent.putParcelableArrayListExtra(Constants.APP_PROJECT, list)
            startActivity(intent)
        }
        findViewById<MaterialButton>(R.id.internetSettingBtn).setOnClickListener {
            // These product ids do not support the Modbus id range setting
            if (mySiteSettingDetailBean?.modbusConfigList?.getOrNull(0)?.getpId() in setOf(
                        18047666,
                        18048022,
                        18048698,
                        18047638,
                        18058082,
                        20040818
                    )
            ) {
                showTipsWillUserClose(
                    getString(R.string.cm_the_feature_not_open)
                )
            } else {

                // Before the gateway detail arrives the product id is null, which is not in the
                // set, so this screen opens with a null config list extra.
                val intent = Intent(context, ModbusIdRangeActivity::class.java)
                intent.putParcelableArrayListExtra(
                    Constants.APP_PROJECT,
                    mySiteSettingDetailBean?.modbusConfigList
                )
                intent.putExtra("gatewayLocationId", gatewayBean.gatewayLocationId)
                intent.putExtra("title", gatewayBean.assetAlias)
                intent.putExtra("model", gatewayBean.model)
                startActivity(intent)
            }
        }
        findViewById<MaterialButton>(R.id.moreBtn).setOnClickListener {
            val intent = Intent(context, MySiteSettingDetailActivity::class.java)
            // The settings screen gets the same extras this activity was started with, including
            // the serialized gateway bean.
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so changes made on the Modbus or settings screens
        // show up without a manual swipe.
        refreshStatus()
        viewModel.gatewayGet(gatewayBean.gatewayLocationId)
    }

    /**
     * Turns the spinner on and requests the asset for gatewayId; the asset, error or logged-out
     * observer turns it off again.
     */
    private fun refreshStatus() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        viewModel.getSingleAsset(gatewayId)
    }


    /**
     * Closes the screen on the title bar's home button and still passes every item to the base
     * class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Adds the eight rows in display order: creation time, update time, model, SN, firmware, cloud
     * status, interval and baud rate. Each label is green; each value starts empty with a white
     * span, except cloud status, whose colour the observer picks.
     */
    private fun initShowStatusData() {
        SpannableString(getString(R.string.cm_creat_time) + "  :").let {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            val value = SpannableStringBuilder();
            value.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                value.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            showStatusArray.add(Item(String::class.java, CREATED_TIME, it, value))
        }
        SpannableString(getString(R.string.cm_last_update_time) + "  :").let {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            val value = SpannableStringBuilder();
            value.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                value.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            showStatusArray.add(Item(String::class.java, UPDATE_TIME, it, value))
        }
        SpannableString(getString(R.string.common_model) + "  :").let {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            val value = SpannableStringBuilder();
            value.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                value.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            showStatusArray.add(Item(String::class.java, MODEL, it, value))
        }
        SpannableString("SN  :").let {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            val value = SpannableStringBuilder()
            value.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                value.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            showStatusArray.add(Item(String::class.java, SN, it, value))
        }
        SpannableString(getString(R.string.common_firmware) + "  :").let {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            val value = SpannableStringBuilder();
            value.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                value.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )

            showStatusArray.add(Item(String::class.java, FIRMWARE, it, value))
        }
        SpannableString("Cloud Status  :").let {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            val value = SpannableStringBuilder();
            // No white span here, because the observer adds a green or red span depending on the
            // status.
            showStatusArray.add(Item(String::class.java, CLOUD_STATUS, it, value))
        }
        SpannableString(getString(R.string.common_upload_interval) + "  :").let {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            val value = SpannableStringBuilder();
            value.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                value.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            // Interval and baud rate are tagged Int; the other rows are tagged String.
            showStatusArray.add(Item(Int::class.java, INTERVAL, it, value))
        }
        SpannableString(getString(R.string.fgmain_baud_rate) + "  :").let {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            val value = SpannableStringBuilder();
            value.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                value.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            showStatusArray.add(Item(Int::class.java, BAUD_RATE, it, value))
        }

    }

    /**
     * One console row: a label, a value builder the observer fills, and an optional string
     * resource the adapter appends when binding.
     */
    data class Item(
        val valueType: Class<out Any>,
        val key: String,
        var name: SpannableString,
        val value: SpannableStringBuilder,
        var valueStringRes: Int? = null
    )

    /**
     * Binds each Item into item_console, putting the label in nameTv and the value in valueTv.
     */
    class ConsoleAdapter :
        BaseQuickAdapter<Item, BaseViewHolder>(R.layout.item_console) {
        /**
         * When a status resource is pending, the adapter's context resolves it and appends it
         * inside the value's inclusive colour span.
         */
        override fun convert(holder: BaseViewHolder, item: Item) {
            holder.setText(R.id.nameTv, item.name)
            item.valueStringRes?.let {
                // This appends to the bound Item's own value once; clearing valueStringRes makes a
                // later bind of the same Item show that value as it is.
                item.value.append(context.getString(it))
                item.valueStringRes = null
                holder.setText(com.zeninfor.operator.googleMapChint.R.id.valueTv, item.value)
            } ?: holder.setText(com.zeninfor.operator.googleMapChint.R.id.valueTv, item.value)

        }
    }

    /**
     * The console is drawn from the latest asset: the refresh spinner stops.
     */
    private suspend fun refreshConsole(context: GatewayDetailActivity) = withContext(Dispatchers.Main) {
        // The safe call covers findViewById returning null, which leaves the spinner untouched.
        context.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    /**
     * Dismisses any open tip and cancels the activity's MainScope, so coroutines started on that
     * scope end with the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTips()
        cancel()
    }

    /**
     * Builds the three option groups for the dialog, marking as checked the option that matches
     * the values read from the last asset.
     */
    private fun onSelectBaudRateList(): SelectBaudRateListBean {
        val selectBaudRateBeanList = SelectBaudRateListBean()

        val speedList = arrayListOf<SelectBaudRateBean>()
        // Speeds are matched as strings, so a stored "9600" checks only the "9600" entry, and an
        // empty baudRate checks none.
        arrayOf("1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200").forEach {
            speedList.add(SelectBaudRateBean().apply {
                value = it
                check = it == baudRate
            })
        }
        selectBaudRateBeanList.speedList = speedList

        val parityList = arrayListOf<SelectBaudRateBean>()
        arrayOf(
            SelectBaudRateBean().apply { value = "NONE" },
            SelectBaudRateBean().apply { value = "ODD" },
            SelectBaudRateBean().apply { value = "EVEN" }).let {
            parityList.addAll(it)
            it.forEach {
                it.check = false
            }
            // The parity code is used as an index, e.g. "2" checks EVEN; a non-numeric or
            // out-of-range code gives no checked entry.
            it.getOrNull(checkType.toIntOrNull() ?: -1)?.apply { check = true }
        }
        selectBaudRateBeanList.parityList = parityList

        val stopList = arrayListOf<SelectBaudRateBean>()
        arrayOf(
            SelectBaudRateBean().apply { value = "1" },
            SelectBaudRateBean().apply { value = "2" }).let {
            stopList.addAll(it)
            // Stop bits are matched as text, so endLocation "2" checks the second entry and any
            // other value checks neither.
            stopList.forEach {
                it.check = it.value == endLocation
            }
        }
        selectBaudRateBeanList.stopList = stopList

        return selectBaudRateBeanList
    }

    /**
     * Opens SelectBaudRateDialog with the option lists and the current values; its confirm
     * callback checks the choices before sending them.
     */
    private fun onSelectBaudRateList(selectBaudRateBeanList: SelectBaudRateListBean) {
        SelectBaudRateDialog(
            SelectBaudRateDialog.SelectBaudRateDialogBuilder(
                this@GatewayDetailActivity,
                selectBaudRateBeanList,
                baudRate = baudRate,
                checkType = checkType,
                endLocation = endLocation,

                sureFun = { speedValue, parityValue, stopValue ->
                    if (speedValue.isNullOrEmpty()) {
                        // The fields are checked in the order speed, parity, stop, and only the
                        // first empty one is reported; nothing is sent until all three are
                        // present.
                        showTipsByDialog(
                            getString(R.string.apn_cannot_be_empty) + ":\n" + getString(
                                R.string.select_baud_rate_speed
                            )
                        )
                    } else if (parityValue.isNullOrEmpty()) {
                        showTipsByDialog(
                            getString(R.string.apn_cannot_be_empty) + ":\n" + getString(
                                R.string.select_baud_rate_parity
                            )
                        )
                    } else if (stopValue.isNullOrEmpty()) {
                        showTipsByDialog(
                            getString(R.string.apn_cannot_be_empty) + ":\n" + getString(
                                R.string.select_baud_rate_stop
                            )
                        )

                    } else {
                        // The spinner stays on until editBaudRateLiveData or an error observer
                        // answers the edit request.
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                            true
                        viewModel.onEditBaudRate(
                            gatewayBean.gatewayLocationId,
                            baudrate = speedValue,
                            checkType = parityValue,
                            endLocation = stopValue
                        )
                    }
                }
            )
        )
    }

}
