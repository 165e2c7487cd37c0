/*
 * Shows a device's readable registers as a list, reads each one from the device in turn over the
 * host activity's connection, and lets the user write new values. The register list from
 * newInstance is copied into list, and its readable entries are filtered into showList, which
 * backs the adapter. A load starts in onLoadRegister with one read. Each read reply reaching
 * receiveAgent is decoded in onNextLoadRegister, which then sends the next read, while error
 * replies and timeouts flag the row and continue; isLoading and loadIndex carry this state between
 * callbacks. Writes start from a row tap, are encoded in writeRegister and are confirmed by a
 * command-type-10 reply.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.dordatia.operator.R
import com.dordatia.operator.adapter.ScanDaisyChainListSettingListAdapter
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.WriteRegisterValueBean
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.dialog.LoadRegisterListDialog
import com.dordatia.operator.dialog.NewEditRegisterDialog
import com.dordatia.operator.dialog.NewMySiteInfoExpertSelectCommandDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.presenter.ScanDaisyChainLCDMenuPresenter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.ListChooseDialog
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.view.OnRecyclerListener
import com.dordatia.operator.view.ScanDaisyChainLCDMenuView
import java.math.BigDecimal
import java.text.SimpleDateFormat
import kotlin.text.Charsets

/**
 * Serves as the presenter's view, the adapter's row listener and the click listener for the header
 * views, with tip dialogs supplied by TipsDelegate.
 */
class ScanDaisyChainSettingLCDMenuFragment : BaseSupportFragment(), ScanDaisyChainLCDMenuView,
    OnRecyclerListener, View.OnClickListener, Tips by TipsDelegate() {

    companion object {
        /**
         * All state is set on fields here. myInitView dereferences oldList and mConfigTableBean
         * with !!, so a fragment built without this factory fails on init.
         */
        fun newInstance(
            title: String,
            type: Int,
            modbusId: Int,
            protocolBean: ConfigTableBean,
            groupId:String,
            list: List<RegisterBean>
        ): ScanDaisyChainSettingLCDMenuFragment {
            val fragment = ScanDaisyChainSettingLCDMenuFragment()
            fragment.mCurrentModbusId = modbusId
            fragment.mConfigTableBean = protocolBean
            fragment.oldList = list
            fragment.groupId = groupId
            fragment.title = title
            fragment.type = type
            return fragment
        }
    }

    /**
     * Passed as the first argument of every read and write command built in this fragment.
     */
    private var mCurrentModbusId: Int = 0
    private var mConfigTableBean: ConfigTableBean? = null
    var startAddress: Int = 0
    var count: Int = 0
    var type: Int = 0
    /**
     * Number of readable entries in the current load, used to size the progress dialog.
     */
    var loadCount: Int = 0
    /**
     * Index of the next entry to read. onSendCommand advances it after each send, so between a
     * send and its reply loadIndex - 1 is the entry in flight.
     */
    var loadIndex: Int = 0

    var oldList: List<RegisterBean>? = null
    /**
     * Working register list. It is rebuilt from oldList on init and replaced by a group's
     * templateList on selection, and onLoadRegister filters it into showList.
     */
    var list: ArrayList<RegisterBean>? = null
    /**
     * Rows shown by the adapter. It is only cleared and refilled in place, followed by
     * notifyDataSetChanged.
     */
    var showList: ArrayList<RegisterBean>? = null
    var adapter: ScanDaisyChainListSettingListAdapter? = null
    /**
     * Filled by onCheckTypeList; the index chosen in the group dialog is applied to this list.
     */
    var groupList: ArrayList<RegisterGroup>? = null

    var loadRegisterListDialog: LoadRegisterListDialog? = null
    var presenter: ScanDaisyChainLCDMenuPresenter? = null

    var title = ""
    var groupId = ""
    /**
     * Overwritten by each readable entry in turn, so after a scan it holds the last readable
     * entry's readOne.
     */
    var readOne: String = ""
    /**
     * True from the first load read until the last entry is handled or the progress dialog's
     * action runs. While true, every error reply and every timeout counts as a failed load read.
     */
    private var isLoading = false

    override fun myInitView() {
        list = ArrayList()
        showList = ArrayList()
        groupList = ArrayList()

        // A copy, so clearing list when a group is chosen leaves oldList unchanged.
        oldList!!.forEach { list!!.add(it) }

        view?.findViewById<ImageView>(R.id.backIV)!!.setOnClickListener(this)
        view?.findViewById<ImageView>(R.id.refreshIV)!!.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.selectSettingListTV)!!.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.titleTV)!!.text = title
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager =
            LinearLayoutManager(onContext())
        adapter = ScanDaisyChainListSettingListAdapter()
        adapter!!.setList(showList)
        adapter!!.setOnRecyclerListener(this)
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
        adapter!!.notifyDataSetChanged()
        presenter = ScanDaisyChainLCDMenuPresenter(onContext())
        presenter!!.attachView(this)
        // The groups for this title, type and the config table's pId are expected back in
        // onCheckTypeList; until then groupList is empty.
        presenter!!.onCheckTypeList(title,type,mConfigTableBean!!.getpId().toString())
        onLoadRegister()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.backIV -> pop()
            R.id.selectSettingListTV -> {
                // The presenter is given the groups; the choice comes back through
                // onSelectSettingModeList.
                presenter!!.onSelectSettingModeList(groupList!!)
            }
            R.id.refreshIV -> {
                // Refresh restarts the full sequential load from the first readable entry.
                onLoadRegister()
            }
        }
    }

    /**
     * Rebuilds showList from readable entries only, resets progress, and sends the first read.
     * Later reads are chained from the reply and timeout handlers, one at a time. With no readable
     * entry nothing is read.
     */
    private fun onLoadRegister(){
        loadCount = 0
        loadIndex = 0

        showList!!.clear()
        // An entry is readable when rw contains "r"; write-only entries are not shown at all.
        for (i in 0..(list!!.size - 1)) {
            val bean = list!![i]
            val rw = bean.rw
            if (rw.contains("r")) {
                showList!!.add(list!![i])
                loadCount++
                count += bean.size!!
                readOne = bean.readOne
            }
        }
        // The adapter is still notified so that an emptied list clears from the screen.
        if (showList!!.isEmpty()) {
            adapter!!.notifyDataSetChanged()
            return
        }
        isLoading = true

        // The lambda passed to the builder clears isLoading and pops the connection's pending
        // command; after it runs, error replies and timeouts are handled as single commands
        // instead of load reads.
        loadRegisterListDialog = LoadRegisterListDialog(
            LoadRegisterListDialog.LoadRegisterListDialogBuilder(
                context,
                loadCount
            ) {
                isLoading = false
                connecter?.popCommand()
            }
        )

        // Only the first read is sent here; sendNextLoadRead sends the rest after each reply or
        // failure.
        presenter!!.onSendCommand(
            connecter, showList!![loadIndex].readOne,
            mCurrentModbusId.toString(),
            showList!![loadIndex].startAddr.toString(),
            showList!![loadIndex].size
        )
    }

    /**
     * Reads the whole list as one block: it starts at the first entry's address, uses half the
     * summed sizes of readable entries as the quantity, and takes the function code from the last
     * readable entry ("3" gives getGetModh, anything else getGetModi). The command has 2 retries
     * and a 2 s timeout.
     */
    private fun getListData() {

        showWaitInfo(true)
        startAddress = list!![0].startAddr!!

        for (i in 0..(list!!.size - 1)) {
            val bean = list!![i]
            val rw = bean.rw
            if (rw.contains("r")) {
                count += bean.size!!
                readOne = bean.readOne
            }
        }
        val key = if (readOne == "3") {
            LinKitProtocol.getGetModh(
                mCurrentModbusId.toString(),
                startAddress.toString(),
                (count / 2).toString()
            )
        } else {
            LinKitProtocol.getGetModi(
                mCurrentModbusId.toString(),
                startAddress.toString(),
                (count / 2).toString()
            )
        }

        val command = LinkitCommand()
        command.body = key
        command.retryTimes = 2
        command.timeOut = 2000L
        connecter?.sendCommand(command)
    }

    /**
     * Chooses how a tapped row is edited. Entries with enum values get a choice list, date-time
     * types get a picker, others get a text dialog, and range-type entries with no value yet are
     * read first.
     */
    override fun onItemClickListener(position: Int) {
        val bean = showList!![position]
        val rw = bean.rw
        // Taps on entries whose rw lacks "w" are ignored.
        if (!rw.contains("w")) {
            return
        }

        if (bean.enumValues == null || bean.enumValues.size == 0) {
            val rangeType = bean.rangeType
            // For rangeType 1 an empty value means the register has not been read, so a read is
            // sent instead of opening an editor.
            if (rangeType != null && rangeType == 1) {
                val registerId = bean.registerId
                if (TextUtils.isEmpty(bean.value)) {
                    // Reads the shown entry whose id equals this bean's registerId; return stops
                    // after the first match. Example: size 2 gives 2 / 2 = 1 and uses readOne,
                    // while size 4 gives 2 and uses readMultiple.
                    showList!!.forEach { item ->
                        if (item.id == registerId) {

                            val startAddress = item.startAddr!!
                            val count = item.size!!
                            val size = count/2
                            val readOnce = if(size == 1) {
                                item.readOne
                            }else{
                                item.readMultiple
                            }
                            val readCode = Integer.valueOf(readOnce)
                            // Function code 3 selects getGetModh, and any other code selects
                            // getGetModi, with half of size as the quantity.
                            val key = if(readCode != null && readCode == 3)
                                LinKitProtocol.getGetModh(
                                    mCurrentModbusId.toString(),
                                    startAddress.toString(),
                                    (item.size!! / 2).toString()
                                )else
                                    LinKitProtocol.getGetModi(
                                        mCurrentModbusId.toString(),
                                        startAddress.toString(),
                                        (item.size!! / 2).toString()
                                    )
                            val command = LinkitCommand(key)
                            connecter?.sendCommand(command)
                            return
                        }
                    }
                } else {
                    showEditDialog(bean)
                }
            } else {
                // Types "9" and "4" hold date-times and use the picker; any other type uses the
                // text dialog.
                if (bean.type == "9" || bean.type == "4") {
                    showTimePickerView(bean)
                } else {
                    showEditDialog(bean)
                }
            }
        } else {

            //显示选择列表
            val enumValues = bean.enumValues
            val list = java.util.ArrayList<String>()
            val valueList = java.util.ArrayList<String>()
            var selectcode = -1
            // Names are displayed and values are written; both lists are filled in the same order,
            // so the picked index p selects the matching value.
            for (i in enumValues) {
                val value = i.value
                val name = i.name
                list.add(name)
                valueList.add(value)
            }
            val value = bean.value
            if (!TextUtils.isEmpty(value))
                // Preselects the index whose name equals the current value, because decoded type-5
                // values show the enum name; selectcode stays -1 when nothing matches.
                for (i in 0..(list.size - 1)) {
                    val value1 = list[i]
                    if (value == value1 || value == value1) {
                        selectcode = i
                    }
                }
            val dialog = ListChooseDialog(activity)
            dialog.setTitle(bean.name)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setItems(list, selectcode)
            dialog.setMyOnSelectedListener { p ->
                val listBean = WriteRegisterValueBean(list[p])
                val rw = bean.rw
                if (rw.contains("r"))
                    listBean.isNeedShowSettingValue = true
                listBean.setUnit(bean)
                val value = valueList[p]
                // Writes the enum's raw value at the picked index, not its displayed name.
                writeRegister(bean, value)
            }
            dialog.show()
        }
    }

    /**
     * Replaces the groups in place so that the list held by groupList stays the same object.
     */
    override fun onCheckTypeList(list: ArrayList<RegisterGroup>) {
        groupList!!.clear()
        groupList!!.addAll(list)
    }

    /**
     * Opens a picker with all six fields (year to second). On confirm, the date is written through
     * writeRegister.
     */
    private fun showTimePickerView(bean: RegisterBean) {
        activity?.let {

            val pvTime = TimePickerBuilder(
                it
            ) { date, _ ->
                val expFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
                // The picked date is written as "yyyy-MM-dd-HH-mm-ss" with a dash between every
                // field; writeRegister strips the dashes for type 4 and hands the string to
                // formatHexTimeNum for type 9.
                val convertFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                val value = expFormat.format(date)
                writeRegister(bean, value)
                val listBean = WriteRegisterValueBean(convertFormat.format(date))
                val rw = bean.rw
                if (rw.contains("r"))
                    listBean.isNeedShowSettingValue = true
            }.setType(booleanArrayOf(true, true, true, true, true, true)) //默认全部显示
                .setSubmitText(it.getString(R.string.common_ok)) //确定按钮文字
                .setCancelText(it.getString(R.string.common_cancel)) //取消按钮文字
                .setLabel(
                    it.getString(R.string.common_year),
                    it.getString(R.string.common_month),
                    it.getString(R.string.unit_day),
                    it.getString(R.string.unit_hour),
                    it.getString(R.string.unit_minute),
                    it.getString(R.string.unit_seconds)
                )
                .setTitleText(bean.name)
                .setOutSideCancelable(true)
                .build()
            pvTime.show()
        }
    }

    /**
     * Opens a text editor for one register and validates the typed number before handing the
     * original text to writeRegister.
     */
    private fun showEditDialog(bean: RegisterBean) {
        val listener = NewEditRegisterDialog.NewEditRegisterDialogBuilder(
            context,
            bean
        ) { value ->
            if (TextUtils.isEmpty(value)) {
                context?.let { showTipsByDialog(it, getString(R.string.empty_input_hint)) }
            } else {
                val type = Integer.valueOf(bean.type)
                // Only types "1" and "2" lead to a write from this dialog.
                if (bean.type == "1" || bean.type == "2") {
                    var parseBoolean = false
                    var d = 0.0
                    try {
                        d = value.toDouble()
                        val offset = bean.offset
                        // The input is divided by offset before the range check, so the ranges are
                        // compared in raw units. Example: "50" with offset 0.1 gives 500, which
                        // passes a range of 0 to 1000.
                        d =
                            d / offset!!
                    } catch (numberError: NumberFormatException) {
                        context?.let { showTipsByDialog(it, getString(R.string.error_input_hint)) }
                    }
                    // A null valueRange accepts any number; otherwise the value must fall inside
                    // at least one [min, max] pair, inclusive at both ends.
                    if (bean.valueRange == null) {
                        parseBoolean = true
                    } else
                        for (i in bean.valueRange) {
                            val min = i.minValue!!
                            val max = i.maxValue!!
                            if (d >= min && d <= max) {
                                parseBoolean = true
                            }
                        }
                    if (!parseBoolean) {
                        context?.let {
                            showTipsByDialog(
                                it,
                                getString(R.string.string_please_input_correct_number)
                            )
                        }
                    } else {
                        // The unscaled text is passed on, because writeRegister does its own
                        // scaling by offset.
                        writeRegister(bean, value)
                    }
                }
            }
        }
        NewEditRegisterDialog(listener)
    }

    /**
     * Encodes the value according to the register type, then sends one getSetModh command. The
     * reply is handled in receiveAgent as command type 10.
     */
    private fun writeRegister(registerBean: RegisterBean, initialValue: String) {
        var value = initialValue
        var key: ByteArray? = null
        val registerQuantity: String = if (registerBean.size!! / 2 == 1) {
            Integer.valueOf(registerBean.writeOne).toString()
        } else {
            Integer.valueOf(registerBean.writeMultiple).toString()
        }
        when (registerBean.type) {
            "1" -> {
                try {
                    value.toDouble()
                } catch (ex: NumberFormatException) {
                    context?.let { showTipsByDialog(it, getString(R.string.only_support_number)) }
                    return
                }
                // The quotient is truncated to an Int of raw units. Example: input "23.5" with
                // offset 0.1 gives 235, which is then written as hex over size / 2 registers.
                value = BigDecimal(value.toFloat()!!.toString())
                    .divide(BigDecimal(registerBean.offset!!.toString()), 0, java.math.RoundingMode.DOWN).toInt()
                    .toString()
                value = CommApi.getHexFromInt(Integer.valueOf(value), registerBean.size!! / 2)
            }
            "2" -> {
                try{
                    value.toDouble()
                }catch (ex: NumberFormatException){
                    context?.let { showTipsByDialog(it, getString(R.string.only_support_number)) }
                    return
                }
                // Type "2" uses the same offset scaling and hex encoding as type "1".
                value = BigDecimal(value.toFloat()!!.toString())
                    .divide(BigDecimal(registerBean.offset!!.toString()), 0, java.math.RoundingMode.DOWN).toInt()
                    .toString()

                value = CommApi.getHexFromInt(Integer.valueOf(value), registerBean.size!! / 2)
            }
            "3" -> {
            }
            "4" -> {
                val time: String = value
                // Example: the picker's 19-character "YYYY-MM-DD-hh-mm-ss" becomes 14 digits, and
                // the appended "00" brings it to 16 characters.
                value = time.replace("-".toRegex(), "")
                value += "00"
            }//解析出年月日时分秒
            "5" -> {
                // Type "5" takes a decimal integer and writes it as hex over half of size.
                value = CommApi.getHexFromInt(Integer.valueOf(value), registerBean.size!! / 2)
            }
            "6", "7" -> {
                // Types "6" and "7" produce an empty encoding, which the check below rejects.
                value = ""
            }
            "9" -> value = CommApi.formatHexTimeNum(value)
            else -> value = ""
        }
        // An empty encoding shows the failure tip, and no command is sent.
        if (TextUtils.isEmpty(value)) {
            context?.let { showTipsByDialog(it, getString(R.string.http_fail_text)) }
            return
        }
        // The wait indicator is hidden again by the type-10 OK reply or the type-10 timeout
        // branch.
        showWaitInfo(true)
        key = LinKitProtocol.getSetModh(
            mCurrentModbusId.toString(),
            registerBean.startAddr.toString(),
            (registerBean.size!! / 2).toString(),
            value
        )
        val command = LinkitCommand()
        command.body = key
        // Unlike getListData, this command sets no retryTimes; only the timeout is set.
        command.timeOut = 5000L
        connecter?.sendCommand(command)
    }

    /**
     * Registered with the connection only between onSupportVisible and onSupportInvisible, so
     * replies that arrive while the fragment is hidden are not handled here.
     */
    internal var receiveInterface: TcpReceiveInterface = object : TcpReceiveInterface {
        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {

        }

        // Sorts each agent reply into an OK reply, an error reply or a query reply. Any exception
        // raised while handling a reply is printed and dropped.
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {

            try {
                if (LinKitProtocol.isOkResponse(retData)) {
                    // Type 10 is a write acknowledgement; the new value is taken from the sent
                    // command, not from the reply.
                    val resultCode = LinKitProtocol.getAgentCommandType(lastSendCommand)
                    when (resultCode) {
                        10 -> {
                            showToast(getString(R.string.setmod_success))
                            val lastSendCommandStr =
                                AppUtils.onChangeString(lastSendCommand)
                            // The sent command's words give the start address at index 2 and the
                            // written hex value at index 4. Example: words 2 and 4 equal to 100
                            // and 00EB update the entry at address 100 to 23.5 when it is type "1"
                            // with offset 0.1.
                            val commandArray = lastSendCommandStr.split(" ".toRegex()).toTypedArray()

                            for (i in 0..(showList!!.size - 1)) {
                                if(TextUtils.isEmpty(commandArray[2])) continue
                                if (commandArray[2] == showList!![i].startAddr.toString()) {
                                    // The inner loop takes the words again from the frame's data
                                    // content and updates every shown entry at that address, so
                                    // entries that share an address are all updated.
                                    for (j in 0..(showList!!.size - 1)) {
                                        // the frame's text, without its line end
                                        val lastSendCommandStr =
                                            LinKitProtocol.getDataContentString(lastSendCommand).trim()
                                        val commandArray = lastSendCommandStr.split(" ".toRegex()).toTypedArray()
                                        if(TextUtils.isEmpty(commandArray[2])) continue
                                        if (commandArray[2] == showList!![j].startAddr.toString()) {
                                            val registerBean = showList!![j]

                                            val count = registerBean.size!!/2
                                            var showValue = commandArray[4]
                                            val type = registerBean.type
                                            showValue = when (type) {
                                                "1" -> {
                                                    val intValue = showValue.toInt(16)
                                                    val offset = registerBean.offset!!
                                                    val formatted = if (intValue != 0) {
                                                        val intData = BigDecimal(intValue.toFloat()!!.toString())
                                                        val floatData = BigDecimal(offset.toString())
                                                        intData.multiply(floatData).toFloat().toString()
                                                    } else {
                                                        intValue.toString()
                                                    }
                                                    registerBean.units
                                                    formatted
                                                }
                                                "2" -> {
                                                    // The integer comes from CommApi.getIntByHexstr and
                                                    // is then scaled by offset in the same way as type
                                                    // "1".
                                                    val value = CommApi.getIntByHexstr(showValue)
                                                    val offset = registerBean.offset!!
                                                    val formatted = if (value != 0) {
                                                        val intData = BigDecimal(value.toFloat()!!.toString())
                                                        val floatData = BigDecimal(offset.toString())
                                                        intData.multiply(floatData).toFloat().toString()
                                                    } else {
                                                        value.toString()
                                                    }
                                                    registerBean.units
                                                    formatted
                                                }
                                                "3" -> {
                                                    showValue
                                                }
                                                "4" -> {
                                                    val year = showValue.substring(0, 4)
                                                    val month = showValue.substring(4, 6)
                                                    val day = showValue.substring(6, 8)
                                                    val hour = showValue.substring(8, 10)
                                                    val minute = showValue.substring(10, 12)
                                                    val second = showValue.substring(12, 14)
                                                    year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second
                                                }
                                                "5" -> {
                                                    // The hex value is converted to a decimal string and
                                                    // replaced by the enum name whose value matches;
                                                    // with no match, the raw hex string is shown.
                                                    var sintValue = Integer.parseInt(showValue, 16).toString()
                                                    if (registerBean.enumValues != null && registerBean.enumValues.size != 0) {
                                                        var isEnumString = false
                                                        for (i in registerBean.enumValues) {
                                                            val value = i.value
                                                            val name = i.name
                                                            if (value != null) {
                                                                if (value == sintValue) {
                                                                    sintValue = name
                                                                    isEnumString = true
                                                                }
                                                            }
                                                        }

                                                        if (isEnumString) {
                                                            sintValue
                                                        } else {
                                                            showValue
                                                        }
                                                    } else {
                                                        showValue
                                                    }
                                                }
                                                "7" -> {
                                                    // Type "7" shows the hex bytes decoded as UTF-8
                                                    // text.
                                                    String(CommApi.hexStrtoBytes(showValue), Charsets.UTF_8)
                                                }
                                                "9" -> {
                                                    // In type "9" each field is hex, with four digits
                                                    // for the year and two for each other field. Fields
                                                    // print without zero padding: "0A" becomes 10 and
                                                    // "05" becomes 5.
                                                    val year = showValue.substring(0, 4)
                                                    val yer = Integer.valueOf(year, 16)
                                                    val mounth = showValue.substring(4, 6)
                                                    val month = Integer.valueOf(mounth, 16)
                                                    val day = showValue.substring(6, 8)
                                                    val dday = Integer.valueOf(day, 16)
                                                    val hour = showValue.substring(8, 10)
                                                    val hh = Integer.valueOf(hour, 16)
                                                    val minute = showValue.substring(10, 12)
                                                    val mi = Integer.valueOf(minute, 16)
                                                    val second = showValue.substring(12, 14)
                                                    val ss = Integer.valueOf(second, 16)
                                                    "$yer-$month-$dday $hh:$mi:$ss"
                                                }
                                                "6" -> {
                                                    ""
                                                }
                                                else -> {
                                                    ""
                                                }
                                            }
                                            // isChange marks rows updated by a write, while
                                            // isError is set by failed reads.
                                            showList!![j].value = showValue
                                            showList!![j].isChange = true
                                        }
                                    }
                                }
                            }

                            adapter!!.notifyDataSetChanged()
                            // Hides the wait indicator that writeRegister showed.
                            showWaitInfo(false)
                        }
                    }
                } else if (LinKitProtocol.isErrorResponse(retData)) {
                    val resultCode = LinKitProtocol.getAgentCommandType(lastSendCommand)
                    when {
                        // An error reply to a load read flags its row, and loading goes on.
                        isLoading -> onLoadReadFailed()
                        resultCode == 10 -> {
                            // The device's error text from the reply data is shown as a toast.
                            val errorString = LinKitProtocol.getDataContentString(retData)
                            showToast(errorString)
                        }
                        // An error reply to a single scan read flags the register it asked for.
                        resultCode == 29 -> {
                            flagSentRegister(lastSendCommand)
                            adapter!!.notifyDataSetChanged()
                        }
                    }
                } else if (LinKitProtocol.isQueryInverter(retData)) {

                    val str = LinKitProtocol.getDataContent(retData)
                    val retStr = AppUtils.onChangeString(str)
                    val modubType = retStr.trim { it <= ' ' }.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                    //modbus command
                    onNextLoadRegister(lastSendCommand, retData)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        // Pops the timed-out command first, then treats it as a failed write or a failed read
        // depending on its type and isLoading.
        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            connecter?.popCommand()
            val resultCode = LinKitProtocol.getAgentCommandType(lastSendCommand)
            when {
                // A write timeout outside a load shows "Command time out!" when errStr is empty,
                // otherwise the generic failure text, and then hides the wait indicator.
                resultCode == 10 && !isLoading -> {

                    when {
                        TextUtils.isEmpty(errStr) -> {
                            context?.let {
                                showTipsByDialog(
                                    it,
                                    "Command time out!"
                                )
                            }
                        }
                        else -> {
                            context?.let {
                                showTipsByDialog(
                                    it,
                                    getString(R.string.http_fail_text)
                                )
                            }
                        }
                    }
                    showWaitInfo(false)
                }
                else -> {
                    // Any other timeout is a failed register read. While loading, the entry just
                    // sent is flagged, and loading moves on to the next entry, so one silent
                    // register does not stop the rest of the list; a single read flags the
                    // register it asked for.
                    if (isLoading) onLoadReadFailed() else {
                        flagSentRegister(lastSendCommand)
                        adapter!!.notifyDataSetChanged()
                    }

                    when {
                        // In this branch a tip is shown only when errStr is empty; other timeout
                        // texts are not shown.
                        TextUtils.isEmpty(errStr) -> {
                            context?.let {
                                showTipsByDialog(
                                    it,
                                    "Command time out!"
                                )
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Matches the reply to shown entries by the address at word 2 of the sent command and takes
     * the value from word 4 of the first CRLF-separated line of the reply data. The value is
     * decoded with the same per-type rules as a write acknowledgement, stored on the row, and then
     * the next read is sent.
     */
    private fun onNextLoadRegister(lastSendCommand: ByteArray, retData: ByteArray){
        for (i in 0..(showList!!.size-1)) {

            val lastSendCommandStr = AppUtils.onChangeString(lastSendCommand)
            val commandArray = lastSendCommandStr.split(" ".toRegex()).toTypedArray()
            val str = LinKitProtocol.getDataContent(retData)
            val retStr = AppUtils.onChangeString(str)
            val list = retStr.split("\r\n".toRegex())
            val modeArray = list[0].split(" ".toRegex()).toTypedArray()

            if(TextUtils.isEmpty(commandArray[2])) continue
            if (commandArray[2] == showList!![i].startAddr.toString()) {

                val registerBean = showList!![i]
                val count = registerBean.size!!/2
                var value = modeArray[4]
                val type = registerBean.type
                value = when (type) {
                    "1" -> {
                        val intValue = value.toInt(16)
                        val offset = registerBean.offset!!
                        val formatted = if (intValue != 0) {
                            val intData = BigDecimal(intValue.toFloat()!!.toString())
                            val floatData = BigDecimal(offset.toString())
                            intData.multiply(floatData).toFloat().toString()
                        } else {
                            intValue.toString()
                        }
                        registerBean.units
                        formatted
                    }
                    "2" -> {
                        val intValue = CommApi.getIntByHexstr(value)
                        val offset = registerBean.offset!!
                        val formatted = if (intValue != 0) {
                            val intData = BigDecimal(intValue.toFloat()!!.toString())
                            val floatData = BigDecimal(offset.toString())
                            intData.multiply(floatData).toFloat().toString()
                        } else {
                            intValue.toString()
                        }
                        registerBean.units
                        formatted
                    }
                    "3" -> {
                        value
                    }
                    "4" -> {
                        val year = value.substring(0, 4)
                        val month = value.substring(4, 6)
                        val day = value.substring(6, 8)
                        val hour = value.substring(8, 10)
                        val minute = value.substring(10, 12)
                        val second = value.substring(12, 14)
                        year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second
                    }
                    "5" -> {
                        var sintValue = Integer.parseInt(value, 16).toString()
                        if (registerBean.enumValues != null && registerBean.enumValues.size != 0) {
                            var isEnumString = false
                            for (i in registerBean.enumValues) {
                                val value = i.value
                                val name = i.name
                                if (value != null) {
                                    if (value == sintValue) {
                                        sintValue = name
                                        isEnumString = true
                                    }
                                }
                            }
                            if (isEnumString) {
                                sintValue
                            } else {
                                value
                            }
                        } else {
                            value
                        }
                    }
                    "7" -> {
                        String(CommApi.hexStrtoBytes(value), Charsets.UTF_8)
                    }
                    "9" -> {
                        val year = value.substring(0, 4)
                        val yer = Integer.valueOf(year, 16)
                        val mounth = value.substring(4, 6)
                        val month = Integer.valueOf(mounth, 16)
                        val day = value.substring(6, 8)
                        val dday = Integer.valueOf(day, 16)
                        val hour = value.substring(8, 10)
                        val hh = Integer.valueOf(hour, 16)
                        val minute = value.substring(10, 12)
                        val mi = Integer.valueOf(minute, 16)
                        val second = value.substring(12, 14)
                        val ss = Integer.valueOf(second, 16)
                        "$yer-$month-$dday $hh:$mi:$ss"
                    }
                    "6" -> {
                        ""
                    }
                    else -> {
                        ""
                    }
                }
                showList!![i].value = value
                // A successful read clears any error flag left by an earlier failed load.
                showList!![i].isError = false
            }
        }
        adapter!!.notifyDataSetChanged()
        // Every handled read reply continues the load, even when no entry matched its address.
        sendNextLoadRead()
    }

    /** Flags the load read in flight as failed, then sends the next one or closes the progress. */
    private fun onLoadReadFailed() {
        // With loadIndex already advanced by onSendCommand, loadIndex - 1 is the entry whose read
        // just failed.
        showList!![loadIndex - 1].isError = true
        adapter!!.notifyDataSetChanged()
        sendNextLoadRead()
    }

    /** Sends the read of the entry at loadIndex, or closes the progress once the list is done. */
    private fun sendNextLoadRead() {
        // Once loadIndex passes the last shown entry, the load ends: isLoading is cleared and the
        // progress dialog is dismissed.
        if(loadIndex < showList!!.size) {

            presenter!!.onSendCommand(
                connecter, showList!![loadIndex].readOne,
                mCurrentModbusId.toString(),
                showList!![loadIndex].startAddr.toString(),
                showList!![loadIndex].size
            )
        }else{
            isLoading = false
            loadRegisterListDialog!!.onDismiss()
        }
    }

    /** Flags the entry whose start address is the third word of the sent command. */
    private fun flagSentRegister(lastSendCommand: ByteArray) {
        // getOrNull gives null when the command has fewer than three words, and then no entry
        // matches.
        val sentAddr = AppUtils.onChangeString(lastSendCommand).split(" ".toRegex()).getOrNull(2)
        showList!!.forEach { if (it.startAddr.toString() == sentAddr) it.isError = true }
    }

    /**
     * Shows the group names; the chosen index is applied to groupList, so the names must be in
     * groupList's order.
     */
    override fun onSelectSettingModeList(list: ArrayList<String>) {
        NewMySiteInfoExpertSelectCommandDialog(
            NewMySiteInfoExpertSelectCommandDialog.NewMySiteInfoExpertSelectCommandDialogBuilder(
                context,
                getString(R.string.new_my_site_info_expert_dialog_title),
                list
            ) { selectCode ->
                showList!!.clear()
                // The selected group's templateList becomes the list that onLoadRegister reads.
                showList!!.addAll(groupList!![selectCode].templateList.orEmpty())
                // onLoadRegister clears showList and rebuilds it from list with readable entries
                // only, so list must hold the group's registers before that call.
                this@ScanDaisyChainSettingLCDMenuFragment.list!!.clear()
                this@ScanDaisyChainSettingLCDMenuFragment.list!!.addAll(groupList!![selectCode].templateList.orEmpty())
                adapter!!.notifyDataSetChanged()
                onLoadRegister()
                val name = groupList!![selectCode].getName(context)
                // The selector's text changes to the chosen group's name.
                view?.findViewById<TextView>(R.id.selectSettingListTV)!!.text = name
            }
        )
    }

    /**
     * Runs once per sent load read. The arguments of that read were already taken from loadIndex,
     * so this shows the sent entry's index and name and then moves loadIndex on to the next entry.
     */
    override fun onSendCommand() {
        loadRegisterListDialog!!.setLoadIndex(loadIndex)
        loadRegisterListDialog!!.setLoadRegisterName(showList!![loadIndex].name)
        loadIndex++
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Removing the listener stops reply handling while the fragment is hidden; a load in
        // progress gets no further replies here until the fragment is visible again.
        connecter?.removeReceiveListener(receiveInterface)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        connecter?.addReceiveListener(receiveInterface)
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_scan_daisy_chain_setting_lcd_menu
    }

    /**
     * Null when there is no activity or when the activity does not implement Connecter; every use
     * goes through ?., so commands are then not sent.
     */
    private val connecter: Connecter?
        get() = if (activity is Connecter) {
            activity as Connecter?
        } else null

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the presenter's pending request and detaches this view before the fragment is
        // gone.
        presenter!!.cancleRequest()
        presenter!!.detachView()
        // Closes any tip dialog that is still open for this context.
        context?.let { cancelTips(it) }
    }
}
