/*
 * Shows the registers of one protocol group for an inverter reached through a dongle gateway, and
 * lets the user read them all and write single values. The fragment fills its list from
 * DongleGwReadWriteRegisterViewModel and asks it to read the group. While the fragment is visible,
 * it passes each BLE reply and timeout from the hosting BleConnecter to that view model. The view
 * model answers through LiveData: a changed item redraws one row, the end of a read closes the
 * progress dialog, and errors and write success appear in the state dialog. Three further events
 * open an enum chooser, a numeric editor or a date-time picker, and each one turns the user's
 * input into the string passed to writeValue2Register.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.andview.refreshview.XRefreshView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.dialog.NewEditRegisterDialog
import com.dordatia.operator.mvp.data.BleConnecter
import com.dordatia.operator.mvp.linkit.no_screen.register_rw.RegisterOperating
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.INumberHandle
import com.dordatia.operator.util.NumberHandle
import com.dordatia.operator.util.bleutils.BleReceiveInterface
import com.dordatia.operator.util.dialog.StateDialog
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import java.math.BigDecimal
import java.math.MathContext
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Number helpers such as getPrecisionByOtherNumber come from the delegated NumberHandle instance.
 */
class DongleGwInvReadWriteRegisterFragment : BaseSupportFragment(), INumberHandle by NumberHandle()
{

    var swipeRefresh: XRefreshView? = null
    var recyclerView: RecyclerView? = null
    var stateDialog: StateDialog? = null
    /**
     * Null until onViewCreated runs, so taps, refreshes and BLE callbacks that come earlier do
     * nothing through the safe calls.
     */
    var viewModel: DongleGwReadWriteRegisterViewModel? = null
    /**
     * Created once with the fragment, so it outlives a recreated view and is attached to each new
     * RecyclerView.
     */
    val myRvAdapter = MyRvAdapter()

    /**
     * Binds register rows and group separator rows; the item type picks both the layout and
     * whether a row can be operated.
     */
    class MyRvAdapter : BaseMultiItemQuickAdapter<MultiItemEntity,BaseViewHolder>(
        null
    ) {

        init {
            // Int.MAX_VALUE marks a group separator row; types 1 to 7 share one content layout and
            // differ only in how convert styles them.
            addItemType(Int.MAX_VALUE, R.layout.register_goup_line)
            addItemType(4, R.layout.item_option_content_item)
            addItemType(2, R.layout.item_option_content_item)
            addItemType(1, R.layout.item_option_content_item)
            addItemType(6, R.layout.item_option_content_item)
            addItemType(5, R.layout.item_option_content_item)
            addItemType(3, R.layout.item_option_content_item)
            addItemType(7, R.layout.item_option_content_item)
        }

        // Separator rows get nothing beyond their layout; only RegisterOperating items fill the
        // key and value texts.
        override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
            if (item.itemType != Int.MAX_VALUE && item is RegisterOperating<*>) {
                holder.setText(R.id.tv_key, item.name)
                holder.setText(R.id.tv_value, item.value)
                //  类型的低两位都没置位时，显示为不可操作
                if ((item.itemType and 3) == 0) {
                    // Of the registered types only 4 has both low bits clear (4 and 3 = 0), so it
                    // is the only grey row; 5 gives 1, 6 gives 2 and 7 gives 3, so those rows can
                    // be operated.
                    holder.setBackgroundResource(R.id.itemLayout, R.color.inoperable_gray)
                } else {
                    holder.setBackgroundResource(R.id.itemLayout, R.drawable.item_ripple_gray)
                    // Shows the arrow that marks the row as tappable.
                    holder.setGone(R.id.tv_right_arrow, false)
                }
            }
        }
    }


    /**
     * Passes each BLE reply and timeout, together with the frame last sent, to the view model; it
     * is registered only between onSupportVisible and onSupportInvisible.
     */
    private val bleReceiveInterface: BleReceiveInterface = object :BleReceiveInterface{
        override fun receiveFromBle(lastSendCommand: ByteArray, retData: ByteArray) {
            viewModel?.receiveFromBle(lastSendCommand, retData)
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            viewModel?.commandTimeOut(lastSendCommand, errStr)
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(title: String?, protocolId: String?, groupId:String?, modbusId: Int?) =
            DongleGwInvReadWriteRegisterFragment().apply {
                // onViewCreated and both refresh handlers read these arguments again; a missing
                // PROTOCOL_ID or GROUP_ID becomes an empty string there.
                arguments = Bundle().apply {
                    putString("TITLE", title)
                    putString("PROTOCOL_ID", protocolId)
                    putString("GROUP_ID", groupId)
                    // A null Modbus id is stored as -1, because putInt cannot hold null.
                    putInt("MODBUS_ID", modbusId ?: -1)
                }
            }
    }

    /**
     * Builds the list and toolbar and wires the user actions; the view model does not exist yet,
     * so the handlers reach it later through the nullable field.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val viewRoot = inflater.inflate(R.layout.fragment_inverter_setting, container, false)

        //  先清掉发送队列里之前的数据帧
        getMainActivity()?.clearCommndQueue()
        // Init widget.
        context?.let { fragmentContext ->
            stateDialog = StateDialog(fragmentContext)
            // The progress message stays up until the readEndLiveData observer dismisses it or an
            // error message replaces it.
            stateDialog?.show(getString(R.string.common_reading_inv_data), 0)
            recyclerView = viewRoot.findViewById(R.id.rv_list)
            recyclerView?.let { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(fragmentContext)
                recyclerView.adapter = myRvAdapter
                recyclerView.addItemDecoration(
                    DividerLine()
                )
            }


        }
        // Init top toolbar.
        viewRoot.findViewById<MyToolBar>(R.id.toolbar)?.apply {
            setTvCenter(getString(R.string.common_inverterSet))
            setLeftBackIcon()
            tvLeftIcon.setOnClickListener { pop() }

            setRightIcon(getString(R.string.fa_repeat))
            // Manual re-read: it shows progress, clears the frames still queued so the new read is
            // not sent behind them, and then requests the whole group again.
            tvRightIcon.setOnClickListener {
                stateDialog?.show(
                    getString(R.string.common_reading_inv_data),
                    0
                )
                getMainActivity()?.clearCommndQueue()
                viewModel?.readGroupAllRegister(
                    arguments?.getString("PROTOCOL_ID") ?: "",
                    arguments?.getString("GROUP_ID") ?: ""
                )
            }
        }


        swipeRefresh = viewRoot.findViewById(R.id.swipe_refresh_layout)
        // Pull-down repeats the toolbar refresh step for step; stopRefresh is called from the
        // readEndLiveData observer.
        swipeRefresh?.setXRefreshViewListener(object : XRefreshView.SimpleXRefreshListener() {

            override fun onRefresh(isPullDown: Boolean) {
                stateDialog?.show(
                    getString(R.string.common_reading_inv_data),
                    0
                )
                getMainActivity()?.clearCommndQueue()
                viewModel?.readGroupAllRegister(
                    arguments?.getString("PROTOCOL_ID") ?: "",
                    arguments?.getString("GROUP_ID") ?: ""
                )
            }

            // Left empty, so a load-more gesture starts nothing.
            override fun onLoadMore(isSilence: Boolean) {
            }

        })

        // Only taps on rows that can be operated reach the view model, which decides which dialog
        // event to emit.
        myRvAdapter.setOnItemClickListener { adapter, view, position ->
            val data = myRvAdapter.data[position]
            // Checked first because Int.MAX_VALUE has its low two bits set (MAX_VALUE and 3 = 3),
            // so the bit test alone would treat a separator as operable.
            if (data.itemType == Int.MAX_VALUE)
                return@setOnItemClickListener

            if ((data.itemType and 3) != 0){
                if (data is RegisterOperating<*>){
                    viewModel?.itemClick(data)
                }
            }

        }

        return viewRoot
    }

    /**
     * The view model gets its activity and Modbus id, and the list is shown, before the first read
     * is requested, so that replies and change notifications find both in place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel =
            ViewModelProviders.of(this).get(DongleGwReadWriteRegisterViewModel::class.java)
        viewModel?.let { model ->
            model.mainActivity = getMainActivity()
            // Gives null when there are no arguments and 0 when the key is absent; newInstance
            // always stores the key and uses -1 for a null id.
            model.modbusId = arguments?.getInt("MODBUS_ID")
            val protocolId = arguments?.getString("PROTOCOL_ID") ?: ""
            val groupId = arguments?.getString("GROUP_ID") ?: ""
            // Rows are found later by their index in model.data, so this adapter list must keep
            // the same order as that list.
            showRegisterList(model.getRegisterList(protocolId, groupId))
            model.notifyItemChangedLiveData.observe(viewLifecycleOwner, Observer {
                val paramsBean = model.data
                if (it == null)
                    return@Observer
                // indexOf compares with equals; an index of -1, or one past the end of model.data,
                // is ignored and no row is redrawn.
                val changeIndex = paramsBean.indexOf(it)
                if (!(changeIndex < 0 || changeIndex > model.data.size - 1))
                    myRvAdapter.notifyItemChanged(changeIndex)
            })

            // Fires at the end of every group read, whether it started here or from a refresh, and
            // stops both progress indicators.
            model.readEndLiveData.observe(viewLifecycleOwner, Observer {
                swipeRefresh?.stopRefresh()
                stateDialog?.dismiss()
            })

            // Each of these three events carries the RegisterBean to edit; the event is dropped if
            // the fragment has no activity or the value is null.
            model.showListChooseDialogLiveData.observe(viewLifecycleOwner, Observer {
                val activity = activity
                if (activity != null && null != it)
                    showListChooseDialog(activity, it)
            })

            model.showEditRegisterDialogLiveData.observe(viewLifecycleOwner, Observer {
                val activity = activity
                if (activity != null && null != it)
                    showEditRegisterDialog(activity, it)
            })

            model.showTimePickerDialogLiveData.observe(viewLifecycleOwner, Observer {
                val activity = activity
                if (activity != null && null != it) {
                    showTimePickerView(activity, it)
                }
            })

            // Starts the first read. The error and success observers below are attached after this
            // call, and LiveData hands them its latest value once they become active.
            model.readGroupAllRegister(protocolId, groupId)

            // Errors arrive either as plain text or, below, as a string resource id; both are
            // shown with the failure icon in the dialog that showed progress.
            model.getError_2().observe(viewLifecycleOwner, Observer {
                if (null != it) {
                    stateDialog?.show(it, R.drawable.ic_fail)
                }
            })

            model.getErrorStringRes_2().observe(viewLifecycleOwner, Observer {
                if (null != it) {
                    stateDialog?.show(getString(it), R.drawable.ic_fail)
                }
            })

            // Any emission, even null, shows the success message.
            model.writeSuccessLiveData.observe(viewLifecycleOwner, Observer {

                stateDialog?.show(getString(R.string.set_successfully), R.drawable.ic_success_1)
            })

        }
    }


    /**
     * Replaces the whole adapter list, separators included.
     */
    private fun showRegisterList(registerList: List<RegisterOperating<*>>) {
        myRvAdapter.setList(registerList)
    }

    /**
     * 获取当前Activity
     */
    fun getMainActivity(): BleConnecter? {
        // Null when the host does not implement BleConnecter, which makes queue clearing and
        // listener registration do nothing.
        val activity = activity
        return if (activity is BleConnecter) activity else null
    }

    /**
     * Removing the listener here means replies that arrive while the fragment is hidden do not
     * reach this view model.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()

        getMainActivity()?.let {
            it.removeReceiveListener(bleReceiveInterface)
        }
    }

    /**
     * Pairs with the removal in onSupportInvisible.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        getMainActivity()?.let {
            it.addReceiveListener(bleReceiveInterface)
        }
    }

    // -------------------------------------   下面是获取数据结构体之后的操作相关内容


    private fun showTimePickerView(context: Context, it: RegisterBean) {
        // Lets the user pick year through second. The picked time is stored on the bean and then
        // written in a form chosen by the bean's type.
        TimePickerBuilder(context, OnTimeSelectListener { date, v ->
            if (null == date) {
                stateDialog?.show(
                    context.getString(R.string.http_fail_text)
                    , R.drawable.ic_fail
                )
            } else {
                // This pattern fixes the layout that both write formats below rebuild by swapping
                // out separators.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val formatTime = dateFormat.format(date)
                it.value = formatTime

                // Type "9" passes the text with every separator turned into a dash
                // (yyyy-MM-dd-HH-mm-ss) to CommApi.formatHexTimeNum. Type "4" sends only the
                // digits with "00" appended (yyyyMMddHHmmss00). Any other type changes the shown
                // value but writes nothing.
                if (it.type == "9") {
                    viewModel?.writeValue2Register(
                        it,
                        CommApi.formatHexTimeNum(
                            formatTime.replace(" ", "-").replace(":", "-")
                        )
                    )
                } else if (it.type == "4") {
                    viewModel?.writeValue2Register(
                        it,
                        formatTime.replace("-", "").replace(" ", "").replace(":", "") + "00"
                    )
                }
            }
        })
            .setType(booleanArrayOf(true, true, true, true, true, true))
            .setSubmitText(context.getString(R.string.common_ok))
            .setCancelText(context.getString(R.string.common_cancel))
            .setLabel(
                context.getString(R.string.common_year),
                context.getString(R.string.common_month),
                context.getString(R.string.unit_day),
                context.getString(R.string.unit_hour),
                context.getString(R.string.unit_minute),
                context.getString(R.string.unit_seconds)
            )
            .setTitleText(it.name)
            .setOutSideCancelable(true)
            .build()
            .show()
    }

    /**
     * Checks the typed number, turns it into a raw register value by dividing it by the bean's
     * offset, and writes that value as zero-padded hex.
     */
    private fun showEditRegisterDialog(context: Context, registerBean: RegisterBean) {
        NewEditRegisterDialog(
            NewEditRegisterDialog.NewEditRegisterDialogBuilder(
                context,
                registerBean
            ) {
                // Every failed check shows a message and returns from the callback, so nothing is
                // written and the bean's value stays as it was.
                if (it.isBlank()) {
                    stateDialog?.show(context.getString(R.string.empty_input_hint), R.drawable.ic_fail)
                    return@NewEditRegisterDialogBuilder
                }
                // Accepts anything Kotlin parses as a Double, including forms such as "1e2".
                val editData = it.toDoubleOrNull()
                if (null == editData) {
                    stateDialog?.show(
                        context.getString(R.string.only_support_number),
                        R.drawable.ic_fail
                    )
                    return@NewEditRegisterDialogBuilder
                }
                // A missing or zero offset ends the callback silently, with no message and no
                // write; this also keeps the division below from failing.
                val offSet = registerBean.offset ?: 0.0
                if (offSet == 0.0)
                    return@NewEditRegisterDialogBuilder
                //  运算结果
                val resultNumber = BigDecimal(editData.toString()).divide(
                    BigDecimal(offSet.toString()),
                    MathContext.DECIMAL128
                )

                //  如果在valueRange，上面没有匹配，说明没在范围内
                val matchingRange = registerBean.valueRange?.firstOrNull {
                    // 如果tempMinValue && tempMaxValue是最大最小值，说明没配这个值。那就取默认的
                    val hasTempBounds =
                        !(it.tempMinValue == Float.MIN_VALUE || it.tempMaxValue == Float.MAX_VALUE)
                    val maxNumber = if (hasTempBounds) it.tempMaxValue else it.maxValue
                    val minNumber = if (hasTempBounds) it.tempMinValue else it.minValue
                    // The raw quotient, not the typed number, is compared, inclusive at both ends:
                    // with offset 0.1 and input 23.5, the value 235 must fall inside some range.
                    // The first matching range wins, and a null or empty valueRange always fails.
                    return@firstOrNull resultNumber >= BigDecimal(
                        minNumber.toString()
                    )
                            && resultNumber <= BigDecimal(
                        maxNumber.toString()
                    )
                }

                if (null == matchingRange) {
                    stateDialog?.show(
                        context.getString(R.string.string_please_input_correct_number),
                        R.drawable.ic_fail
                    )
                    return@NewEditRegisterDialogBuilder
                }

                //  判断提供的数据是不是offset所需要的精度
                val module = BigDecimal(editData.toString()).remainder(
                    BigDecimal(offSet.toString())
                )

                // Precision check: with offset 0.1, input 23.5 leaves remainder 0 and passes,
                // while 23.55 leaves 0.05 and is rejected. Both BigDecimals are built from the
                // Doubles' strings, so 0.1 stays exact.
                if (module.toDouble() != 0.0) {
                    stateDialog?.show(
                        context.getString(
                            R.string.input_data_with_a_precision_of_value_times,
                            offSet.toString()
                        ), R.drawable.ic_fail
                    )
                    return@NewEditRegisterDialogBuilder
                }

                // The shown value is the typed number formatted with the number of decimals that
                // getPrecisionByOtherNumber returns for the offset. It is set on the bean before
                // the write is requested.
                val showString =
                    String.format(
                        registerBean.offset?.let { "%.${getPrecisionByOtherNumber(it)}f" } ?: "%d",
                        editData
                    )
                registerBean.value = showString
                // The width is size / 2 * 4 hex digits, using integer division: size 2 gives
                // "%04x", so the raw value 235 is sent as "00eb". toInt drops any fraction of the
                // quotient.
                viewModel?.writeValue2Register(
                    registerBean,
                    String.format(
                        "%0${(registerBean.size) / 2 * 4}x",
                        resultNumber.toInt()
                    )
                )
            })
    }

    /**
     * Picks the list to offer, writeValues before enumValues, and then either asks the user to
     * confirm a single entry or shows a single-choice list. When both lists are null or empty,
     * nothing happens.
     */
    private fun showListChooseDialog(context: Context, registerBean: RegisterBean) {

        //  优先使用writeValues，没有时再使用enumValues
        if (!registerBean.writeValues.isNullOrEmpty()) {
            // With one entry there is nothing to choose, so the user only confirms sending it.
            if (registerBean.writeValues.size == 1) {

                LinkitDialog(context).apply {
                    setTitle(registerBean.name)
                    setContent(context.getString(R.string.send_command))
                    setOnCancelListener()
                    setOnOkClickListener(object :
                        LinkitDialog.OkOnClickListener {
                        override fun onClick() {
                            // The entry's value must parse as an Int, or a failure message takes
                            // the place of the write. This path does not change the bean's shown
                            // value.
                            val registerData =
                                registerBean.writeValues[0]?.value?.toIntOrNull()
                            if (null == registerData) {
                                stateDialog?.show(
                                    context.getString(R.string.http_fail_text),
                                    R.drawable.ic_fail
                                )
                            } else {
                                viewModel?.writeValue2Register(
                                    registerBean,
                                    String.format(
                                        "%0${(registerBean.size) / 2 * 4}x",
                                        registerData.toInt()
                                    )
                                )
                            }
                        }

                        override fun onCancel() {
                        }

                    })
                }.showMyDialog()
            } else {
                // Entry names label the choices in list order, so the index of a choice is also
                // its index in writeValues.
                val items = Array<CharSequence>(registerBean.writeValues.size) { i ->
                    registerBean.writeValues[i].name
                }
                // Preselects the stored index. If that index is missing or not a number, -1 leaves
                // nothing checked, and confirming without picking then falls to the failure
                // branch.
                var checkedItem = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
                val builder =
                    AlertDialog.Builder(context)
                builder.setTitle(registerBean.name ?: "")
                    .setSingleChoiceItems(items, checkedItem) { _, which ->
                        checkedItem = which
                    }
                    .setNegativeButton(R.string.common_cancel, null)
                    .setPositiveButton(R.string.common_ok) { _, _ ->
                        if (checkedItem >= 0 && checkedItem <= registerBean.writeValues.size - 1) {
                            // Value and index are updated before the value is parsed, so an entry
                            // whose value is not an integer still changes what the bean shows,
                            // even though nothing is written.
                            val currentEnumDate = registerBean.writeValues[checkedItem]
                            registerBean.value = currentEnumDate?.name ?: ""
                            registerBean.valueOfEnumIndex = "$checkedItem"
                            val registerData =
                                registerBean.writeValues[checkedItem]?.value?.toIntOrNull()
                            if (null == registerData) {
                                stateDialog?.show(
                                    context.getString(R.string.http_fail_text),
                                    R.drawable.ic_fail
                                )
                                return@setPositiveButton
                            }

                            // Same width rule as the numeric editor: size 2 and value 3 give
                            // "0003".
                            viewModel?.writeValue2Register(
                                registerBean,
                                String.format(
                                    "%0${(registerBean.size) / 2 * 4}x",
                                    registerData.toInt()
                                )
                            )

                        } else {
                            stateDialog?.show(
                                context.getString(R.string.http_fail_text),
                                R.drawable.ic_fail
                            )
                        }
                    }.show()
            }

        } else if (!registerBean.enumValues.isNullOrEmpty()) {
            // Same single-entry and list handling as for writeValues, applied to enumValues.
            if (registerBean.enumValues.size == 1) {
                //  地址9987的寄存器只在电网标准为7时可写
                if (registerBean.startAddr != null && registerBean.startAddr == 9987) {
                    // The standard is read from the shared ModbusAnalysis map. A missing or
                    // non-numeric entry gives null, which fails the check like any value other
                    // than 7.
                    val currentStandard =
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().maps.get(
                            "GRID_STANDARD"
                        )?.toIntOrNull()

                    // The message is shown without an icon, and the method returns before any
                    // confirmation dialog is built.
                    if (currentStandard != 7) {
                        stateDialog?.show(context.getString(R.string.lcd_msg_only_cei021))
                        return
                    }
                }

                LinkitDialog(context).apply {
                    setTitle(registerBean.name)
                    setContent(context.getString(R.string.send_command))
                    setOnCancelListener()
                    setOnOkClickListener(object :
                        LinkitDialog.OkOnClickListener {
                        override fun onClick() {
                            val registerData =
                                registerBean.enumValues[0]?.value?.toIntOrNull()
                            if (null == registerData) {
                                stateDialog?.show(
                                    context.getString(R.string.http_fail_text),
                                    R.drawable.ic_fail
                                )
                            } else {
                                viewModel?.writeValue2Register(
                                    registerBean,
                                    String.format(
                                        "%0${(registerBean.size) / 2 * 4}x",
                                        registerData.toInt()
                                    )
                                )
                            }
                        }

                        override fun onCancel() {
                        }

                    })
                }.showMyDialog()
            } else {
                val items = Array<CharSequence>(registerBean.enumValues.size) { i ->
                    registerBean.enumValues[i].name
                }
                // Same preselection rule as above; confirming stores the index back into
                // valueOfEnumIndex, so the next dialog opens on that choice.
                var checkedItem = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
                val builder =
                    AlertDialog.Builder(context)
                builder.setTitle(registerBean.name ?: "")
                    .setSingleChoiceItems(items, checkedItem) { _, which ->
                        checkedItem = which
                    }
                    .setNegativeButton(R.string.common_cancel, null)
                    .setPositiveButton(R.string.common_ok) { _, _ ->
                        if (checkedItem >= 0 && checkedItem <= registerBean.enumValues.size - 1) {
                            val currentEnumDate = registerBean.enumValues[checkedItem]
                            registerBean.value = currentEnumDate?.name ?: ""
                            registerBean.valueOfEnumIndex = "$checkedItem"
                            val registerData =
                                registerBean.enumValues[checkedItem]?.value?.toIntOrNull()
                            if (null == registerData) {
                                stateDialog?.show(
                                    context.getString(R.string.http_fail_text),
                                    R.drawable.ic_fail
                                )
                                return@setPositiveButton
                            }

                            // Writes the chosen entry's integer value, padded to size / 2 * 4 hex
                            // digits.
                            viewModel?.writeValue2Register(
                                registerBean,
                                String.format(
                                    "%0${(registerBean.size) / 2 * 4}x",
                                    registerData.toInt()
                                )
                            )
                        } else {
                            stateDialog?.show(
                                context.getString(R.string.http_fail_text),
                                R.drawable.ic_fail
                            )
                        }
                    }.show()
            }
        }
    }
}
