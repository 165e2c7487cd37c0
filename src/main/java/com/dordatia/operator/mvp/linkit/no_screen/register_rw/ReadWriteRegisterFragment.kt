/*
 * Shows one group of device registers as a list, and reads and writes them over the connection
 * owned by the hosting activity. A view model, chosen from the fragment arguments, fills the list
 * and sends LiveData events. The fragment turns those events into list refreshes, the toolbar
 * title, edit or choice dialogs, and toasts. Values entered in the dialogs are checked and turned
 * into set-register frames by ModbusProtocol, then queued through the activity. Replies come back
 * through a receive listener that is attached only while the fragment is visible and are passed to
 * the view model. The wait indicator and the pull-to-refresh spinner stay on until the activity's
 * command queue is empty.
 */
package com.dordatia.operator.mvp.linkit.no_screen.register_rw

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.andview.refreshview.XRefreshView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.dialog.NewEditRegisterDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.INumberHandle
import com.dordatia.operator.util.NumberHandle
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import java.math.BigDecimal
import java.math.MathContext

open class ReadWriteRegisterFragment : BaseSupportFragment(), LinKitDataHandle by LinKitDataHandleDelegate(),
    INumberHandle by NumberHandle(), Tips by TipsDelegate() {
    /**
     * The view references are filled in onCreateView and stay null before it runs, so every use of
     * them is null-safe.
     */
    private var mSwipeRefreshLayout: XRefreshView? = null
    private var mToolbar: MyToolBar? = null
    private var mRvList: RecyclerView? = null
    /**
     * Set in onViewCreated and null before that, so refresh and receive callbacks that fire
     * earlier do nothing.
     */
    protected var readWriteRegisterViewModel: ReadWriteRegisterViewModel? = null
    /**
     * Made once per fragment, and it shows the view model's own data list, which it is handed in
     * initRvList.
     */
    protected val myRvAdapter = MyRvAdapter()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_inverter_setting, container, false)
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        mToolbar = view.findViewById(R.id.toolbar)
        mRvList = view.findViewById(R.id.rv_list)
        // Clears commands still queued by an earlier screen before the wait indicator is shown, so
        // isCmdSendComplete only waits on this screen's reads.
        getMainActivity()?.clearCommndQueue()
        showWaitInfo(true)
        initToolbar()
        mSwipeRefreshLayout?.setXRefreshViewListener(object : XRefreshView.SimpleXRefreshListener() {
            override fun onRefresh(isPullDown: Boolean) {
                // Pull-down asks the view model to queue fresh reads; the spinner is stopped
                // later, in isCmdSendComplete, once the queue drains.
                readWriteRegisterViewModel?.refreshRegistersData()
            }

            override fun onLoadMore(isSilence: Boolean) {}
        })
        return view
    }

    /**
     * Attached in onSupportVisible and detached in onSupportInvisible, so replies reach only the
     * visible fragment.
     */
    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {
            // Hides the wait indicator if this reply emptied the command queue, then passes the
            // raw request and reply to the view model to decode.
            isCmdSendComplete()
            readWriteRegisterViewModel?.receiveModbus(lastSendCommand, retData)
        }

        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {

        }

        // On a timeout the stuck command is dropped. If none are left, the indicators are cleared;
        // otherwise sending resumes with the next queued command.
        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            getMainActivity()?.popCommand()
            if (isCmdSendComplete()) {
                return
            }
            getMainActivity()?.startSendCommand()
        }


    }

    private fun initToolbar() {
        mToolbar?.setLeftText(getString(R.string.common_back))
        mToolbar?.tvRightIcon?.visibility = View.GONE
        mToolbar?.tvLeftIcon?.setOnClickListener { pop() }
    }


    /**
     * Pairs with onSupportInvisible, so the listener is not added twice when the fragment becomes
     * visible again.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        getMainActivity()?.addReceiveListener(mReceiveDataListener)
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        getMainActivity()?.removeReceiveListener(mReceiveDataListener)
    }

    /**
     * Returns true and clears both the wait indicator and the refresh spinner only when the
     * activity reports an empty queue. A missing activity counts as not complete.
     */
    protected open fun isCmdSendComplete(): Boolean {
        if (getMainActivity()?.isCommandEmpty() == true) {
            showWaitInfo(false)
            mSwipeRefreshLayout?.stopRefresh()
            return true
        }
        return false
    }

    companion object {

        private const val GROUP_ID = "GROUP_ID"
        private const val MODEL_CLASS_NAME = "MODEL_CLASS_NAME"

        @JvmStatic
        fun newInstance(groupId: String?, modelClassName: String) : ReadWriteRegisterFragment {
            val fragment = ReadWriteRegisterFragment()
            val bundle = Bundle()
            bundle.putString(GROUP_ID, groupId)
            bundle.putString(MODEL_CLASS_NAME, modelClassName)
            fragment.arguments = bundle
            return fragment
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The common view model is obtained first and replaced only when the argument equals
        // EnableReadWriteRegisterViewModel's simple name. Any other name, or no name at all, keeps
        // the common one.
        readWriteRegisterViewModel = ViewModelProviders.of(this, ReadWriteRegisterViewModelFactory(arguments?.getString(GROUP_ID)))
            .get(CommonReadWriteRegisterViewModel::class.java)
        if (arguments?.get(MODEL_CLASS_NAME) == EnableReadWriteRegisterViewModel::class.java.simpleName) {
            readWriteRegisterViewModel = ViewModelProviders.of(this, ReadWriteRegisterViewModelFactory(arguments?.getString(GROUP_ID)))
                .get(EnableReadWriteRegisterViewModel::class.java)
        }
        readWriteRegisterViewModel?.apply {
            // The view model is handed the activity's connection so it can queue commands itself.
            // initRvList must run before setListData so the adapter already holds the list that
            // gets filled.
            this.mainActivity = getMainActivity()
            initRvList()
            getTitle()
            notifyItemChangedLiveData.observe(viewLifecycleOwner) {
                val data = this.data
                if (it == null) return@observe
                // indexOf gives -1 when the changed bean is no longer in the list, and the range
                // check then skips the notify.
                val index = data.indexOf(it)

                if (index in 0..data.size - 1) {
                    myRvAdapter.notifyItemChanged(index)
                }

            }
            titleLiveData.observe(viewLifecycleOwner) {
                mToolbar?.setTvCenter(it?.getName(context ?: return@observe) ?: "")
            }
            notifyDataSetChangedLiveData.observe(viewLifecycleOwner) {
                val data = this.data
                // A RegisterGroupBar at the very end of the list is removed before the full
                // refresh, so the list never ends with that row.
                if (data.isNotEmpty() && data.last() is RegisterGroupBar) {
                    data.removeAt(data.lastIndex)
                }
                myRvAdapter.notifyDataSetChanged()
            }
            showListChooseDialogLiveData.observe(viewLifecycleOwner) {
                context?.let { fragmentContext ->
                    it ?: return@observe
                    showListChooseDialog(fragmentContext, it)
                }
            }
            showEditRegisterDialogLiveData.observe(viewLifecycleOwner) { registerBean ->
                context?.let { fragmentContext ->
                    registerBean ?: return@observe
                    showEditRegisterDialog(fragmentContext, registerBean)
                }
            }
            showArcEnableLiveData.observe(viewLifecycleOwner) {
                // Shows a plain message dialog each time the event fires; the event value itself
                // is not used.
                val linkitDialog = LinkitDialog(activity as Context?)
                linkitDialog.setContent(getString(R.string.arc_enable))
                linkitDialog.showMyDialog()
            }
            showTipsLiveData.observe(viewLifecycleOwner) {
                context?.let { fragmentContext ->
                    fragmentContext.showTipsByToast(getString(it), Toast.LENGTH_SHORT)
                }
            }
            setListData()
        }
    }


    internal fun sendCmd(sendCommand: LinkitCommand?) {
        getMainActivity()?.sendCommand(sendCommand)
    }
    /**
     * Returns null when the host activity does not implement Connecter, which turns every
     * connection call in this class into a no-op.
     */
    private fun getMainActivity(): Connecter? {
        var connecter: Connecter? = null
        if (activity is Connecter) {
            connecter = activity as Connecter
        }
        return connecter
    }

    private fun initRvList() {
        mRvList?.layoutManager = LinearLayoutManager(context)
        mRvList?.addItemDecoration(DividerLine(1))
        mRvList?.adapter = myRvAdapter
        // Hands the view model's list to the adapter, so additions and removals the view model
        // makes show up after the notify calls.
        myRvAdapter.setNewInstance(readWriteRegisterViewModel?.data)
        myRvAdapter.setOnItemClickListener { adapter, view, position ->
            val item = myRvAdapter.data[position]
            // Only rows whose type is not the separator value, whose low two bits are not both
            // zero, and which are RegisterOperating count as clickable. For example, 0B100 and 3
            // gives 0 and is ignored, while 0B101 and 3 gives 1 and reaches itemClick.
            if (item.itemType != Int.MAX_VALUE && item.itemType and 0X3 != 0 && item is RegisterOperating<*>) {
                readWriteRegisterViewModel?.itemClick(item)
            }
        }

    }

    /**
     * Item types are three-bit values plus Int.MAX_VALUE for the separator row. All eight bit
     * combinations use the same row layout and differ only in how convert styles them.
     */
    class MyRvAdapter :
        BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>() {
        init {
            addItemType(Int.MAX_VALUE, R.layout.register_goup_line)
            addItemType(0B100, R.layout.item_option_content_item)
            addItemType(0B010, R.layout.item_option_content_item)
            addItemType(0B001, R.layout.item_option_content_item)
            addItemType(0B000, R.layout.item_option_content_item)
            addItemType(0B110, R.layout.item_option_content_item)
            addItemType(0B101, R.layout.item_option_content_item)
            addItemType(0B011, R.layout.item_option_content_item)
            addItemType(0B111, R.layout.item_option_content_item)
        }

        /**
         * Types whose low two bits are zero get a gray, non-tappable look. All others get a ripple
         * background and a visible right arrow, matching the click filter in initRvList.
         */
        override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
            if (item.itemType != Int.MAX_VALUE && item is RegisterOperating<*>) {
                holder.setText(R.id.tv_key, item.name)
                holder.setText(R.id.tv_value, item.value)
                if (item.itemType and 0X3 == 0) {
                    holder.setBackgroundResource(R.id.itemLayout, R.color.inoperable_gray)
                } else {
                    holder.setBackgroundResource(R.id.itemLayout, R.drawable.item_ripple_gray)
                    (holder.setGone(R.id.tv_right_arrow, false))
                }
            }
        }

    }

    private fun showEditRegisterDialog(context: Context, registerBean: RegisterBean) {
        NewEditRegisterDialog(NewEditRegisterDialog.NewEditRegisterDialogBuilder(context, registerBean) { valueString ->
            if (valueString?.isBlank() == true) return@NewEditRegisterDialogBuilder
            val enumList = registerBean.enumValues
            // Registers without an enum list take a decimal number. Registers with one take the
            // chosen value as an integer, in the else branch.
            if (enumList.isNullOrEmpty()) {
                val valueDouble = valueString.toDoubleOrNull() ?: run {
                    context.showTipsByDialog(context.getString(R.string.only_support_number))
                    return@NewEditRegisterDialogBuilder
                }
                val offsetDouble = registerBean.offset ?: 0.toDouble()
                // Offset is the scale step. A missing or zero offset returns silently, since the
                // division below needs a non-zero divisor.
                if (offsetDouble == 0.toDouble()) return@NewEditRegisterDialogBuilder
                // Example: an input of 12.5 with an offset of 0.1 gives an externalValue of 125.
                // Both operands go through their string forms, so the BigDecimal values match the
                // decimal text rather than the binary double.
                val externalValue = BigDecimal(valueDouble.toString()).divide(BigDecimal(offsetDouble.toString()), MathContext.DECIMAL128)

                // The first range whose bounds contain the scaled value (not the typed value) is
                // accepted. A missing range list or no match shows an error and sends nothing.
                val limitRange = registerBean.valueRange?.find {
                    externalValue >= BigDecimal(it.minValue.toString())
                            && externalValue <= BigDecimal(it.maxValue.toString())
                } ?: run {
                    context.showTipsByDialog(context.getString(R.string.string_please_input_correct_number))
                    return@NewEditRegisterDialogBuilder
                }

                // The typed value must be an exact multiple of the offset. For example, 12.5
                // against 0.1 leaves 0 and passes, while 12.55 leaves 0.05 and shows the precision
                // tip with the offset.
                val remainder = BigDecimal(valueDouble.toString()).remainder(BigDecimal(offsetDouble.toString()))

                if (remainder.toDouble() != 0.0) {
                    context.showTipsByDialog(context.getString(R.string.input_data_with_a_precision_of_value_times, offsetDouble.toString()))
                    return@NewEditRegisterDialogBuilder
                }
                // Since the remainder is zero, the quotient is whole and toInt keeps it unchanged;
                // for example, 125 stays 125.
                val internalValue = externalValue.toInt()

                // one register (0x06) for a register of 2 bytes, as the list choice writes it
                val setRegisterStringData = ModbusProtocol.getSetRegister(
                    registerBean.startAddr,
                    internalValue,
                    registerBean.size / 2 == 1
                )
                // With an offset, the displayed text uses the number of decimals that
                // getPrecisionByOtherNumber derives from it. Only without an offset does it stay
                // as an integer format.
                var myFormat = "%d"
                registerBean.offset?.let {
                    val precision = getPrecisionByOtherNumber(it.toDouble())
                    myFormat = "%.${precision}f"
                }

                val valueText = String.format(myFormat, valueDouble)
                // The bean's displayed value is updated right away, before any reply confirms the
                // write.
                registerBean.value = valueText
                showWaitInfo(true)
                sendCmd(LinkitCommand(setRegisterStringData))
            } else {
                // In the enum branch the entered text is used as the raw number to write, and
                // non-numeric text is ignored. The displayed name is the enum entry whose value
                // string equals the input, or empty when none matches.
                val indexOfValue = valueString.toIntOrNull() ?: return@NewEditRegisterDialogBuilder
                val setRegisterStringData = ModbusProtocol.getSetRegister(
                    registerBean.startAddr,
                    indexOfValue,
                    registerBean.size / 2 == 1
                )
                val nameOfValue = enumList.find { it?.value == valueString }
                registerBean.valueOfEnumIndex = indexOfValue.toString()
                registerBean.value = nameOfValue?.name ?: ""
                sendCmd(LinkitCommand(setRegisterStringData))
            }

        })
    }
    /**
     * writeValues take precedence over enumValues. A single entry gets a confirm dialog that
     * writes that entry, and several entries get a single-choice list. If both lists are empty,
     * nothing is shown.
     */
    private fun showListChooseDialog(context: Context, registerBean: RegisterBean) {
        if (!registerBean.writeValues.isNullOrEmpty()) {

            if (1 == registerBean.writeValues?.size) {
                //send command default value user define
                LinkitDialog(context).apply {
                    setTitle(registerBean.name)
                    setContent(context.getString(R.string.send_command))
                    setOnCancelListener()
                    setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
                        override fun onClick() {
                            // Integer division makes this true for sizes 2 and 3. For example, 2 /
                            // 2 == 1 selects the single-register form, while 4 / 2 == 2 does not.
                            val is2Bytes = registerBean.getSize() / 2 == 1

                            // A value that does not parse as an integer means the OK button sends
                            // nothing.
                            registerBean.writeValues?.get(0)?.value?.toIntOrNull()?.let {
                                val cmd = ModbusProtocol.getSetRegister(registerBean.startAddr, it, is2Bytes)
                                sendCmd(LinkitCommand(cmd))
                            }
                        }

                        override fun onCancel() {

                        }
                    })
                }.showMyDialog()
                return
            }
            ///show dialog
            val items = Array<CharSequence?>(registerBean.writeValues?.size ?: return) {
                registerBean.writeValues?.get(it)?.name
            }
            // The stored index preselects a row. -1, used when it is missing or not a number,
            // leaves no row checked, and OK then does nothing unless the user picks one.
            var currentChecked = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
            AlertDialog.Builder(context)
                .setTitle(registerBean.name ?: "")
                .setSingleChoiceItems(items, currentChecked) { dialog, which ->
                    currentChecked = which
                }
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_ok) { dialog, which ->
                    if (currentChecked in 0..registerBean.writeValues!!.size - 1) {
                        val getValue = registerBean.writeValues!!.get(currentChecked)
                        // The shown value and stored index are updated before the entry's value is
                        // parsed. A non-numeric value returns after that update without sending.
                        registerBean.value = getValue?.name ?: ""
                        registerBean.valueOfEnumIndex = currentChecked.toString()

                        val setRegisterStringData = ModbusProtocol.getSetRegister(
                            registerBean.startAddr,
                            getValue?.value?.toIntOrNull() ?: return@setPositiveButton,
                            registerBean.size / 2 == 1
                        )
                        sendCmd(LinkitCommand(setRegisterStringData))
                    }
                }.show()

        } else if (!registerBean.enumValues.isNullOrEmpty()) {
            if (1 == registerBean.enumValues?.size) {
                //condition enable set enable condition dialog
                if (registerBean.startAddr == 0x2703) {
                    val configGridStandardMap = ModbusAnalysis.getInstance().modbusOperatorInfoBean.getMaps()
                    val configStandardId = configGridStandardMap.get("GRID_STANDARD")
                        ?: ""
                    if (configStandardId.toIntOrNull() != 0x7) {
                        getContext()?.showTipsByDialog(context.getString(R.string.lcd_msg_only_cei021))
                        return
                    }
                }
                //send command default value user define
                LinkitDialog(context).apply {
                    setTitle(registerBean.name)
                    setContent(context.getString(R.string.send_command))
                    setOnCancelListener()
                    setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
                        override fun onClick() {
                            val size = registerBean.getSize()
                            val is2Bytes = size / 2 == 1
                            // Same confirm path as the writeValues case, but it writes the single
                            // enum entry's value.
                            registerBean.enumValues?.get(0)?.value?.toIntOrNull()?.let {
                                val cmd = ModbusProtocol.getSetRegister(registerBean.startAddr, it, is2Bytes)
                                sendCmd(LinkitCommand(cmd))
                            }
                        }

                        override fun onCancel() {

                        }
                    })
                }.showMyDialog()
                return
            }
            ///show dialog
            val items = Array<CharSequence?>(registerBean.enumValues?.size ?: return) {
                registerBean.enumValues?.get(it)?.name
            }
            // Same preselection rule as the writeValues list: a missing index means no row is
            // checked.
            var currentChecked = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
            AlertDialog.Builder(context)
                .setTitle(registerBean.name ?: "")
                .setSingleChoiceItems(items, currentChecked) { dialog, which ->
                    currentChecked = which
                }
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_ok) { dialog, which ->
                    if (currentChecked in 0..registerBean.enumValues!!.size - 1) {
                        val getValue = registerBean.enumValues!!.get(currentChecked)
                        // As in the writeValues list, name and index are stored before the value
                        // is parsed, so a non-numeric value updates the display without sending.
                        registerBean.value = getValue?.name ?: ""
                        registerBean.valueOfEnumIndex = currentChecked.toString()

                        val setRegisterStringData = ModbusProtocol.getSetRegister(
                            registerBean.startAddr,
                            getValue?.value?.toIntOrNull() ?: return@setPositiveButton,
                            registerBean.size / 2 == 1
                        )
                        sendCmd(LinkitCommand(setRegisterStringData))
                    }
                }.show()

        }
    }

    /**
     * Cancels any tip still showing, so it does not outlive the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        context?.cancelTips()
    }
}
