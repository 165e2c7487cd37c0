/*
 * Runs the main screen for a storage bank reached over a device connection: it observes
 * BankViewModel LiveData to fill header text views, hosts three ViewPager2 pagers of register
 * tables, and puts a password in front of the settings and power-switch actions. Commands go out
 * through the hosting activity when it implements Connecter. onSupportVisible registers the
 * receive listener, clears the queue and asks the view model for register values, and
 * onSupportInvisible removes the listener again. Modbus replies reach the view model through
 * tcpReceiveInterface, and its LiveData then updates views or, on a timeout, pops the failed
 * command and sends the next one. Loading and error tips go through a TipsDelegate.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.linkit.bank.BankAcFragment
import com.dordatia.operator.mvp.linkit.bank.BankBk1Fragment
import com.dordatia.operator.mvp.linkit.bank.BankBk2Fragment
import com.dordatia.operator.mvp.linkit.bank.BankBkFragment
import com.dordatia.operator.mvp.linkit.bank.BankDcFragment
import com.dordatia.operator.mvp.linkit.bank.BankOtherFragment
import com.dordatia.operator.mvp.linkit.bank.BankVerFragment
import com.dordatia.operator.mvp.linkit.bank.BankViewModel
import com.dordatia.operator.mvp.linkit.bank.BlankHeadOneFragment
import com.dordatia.operator.mvp.linkit.bank.BlankHeadTwoFragment
import com.dordatia.operator.mvp.linkit.bank.alert.BankAlertFragment
import com.dordatia.operator.mvp.linkit.bank.chart.BankChartFragment
import com.dordatia.operator.mvp.linkit.bank.history.BankHistoryFragment
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.ui.widget.PasswordDialog
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import com.dordatia.operator.util.view.VerticalTextView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class NewBankMainFragment : BaseSupportFragment(), View.OnClickListener, Tips {

    /**
     *@Description 设置开关机所需的密码标签
     **/
    private var mIsHassetPasswd = false

    /**
     * Created in onViewCreated and scoped to this fragment; every observer, the receive listener
     * and the visibility hooks reach it with safe calls, so before that point they do nothing.
     */
    private var bankViewModel: BankViewModel? = null

    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    override fun setLayoutId(): Int {
        return R.layout.fragment_new_bank_main
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bankViewModel = ViewModelProviders.of(this).get(BankViewModel::class.java)
        // Each emitted list is sent command by command through the connecter; null entries are
        // skipped, and with no Connecter host the whole list is dropped.
        bankViewModel?.registerListLiveData?.observe(viewLifecycleOwner){
            val nowConnect = getConnecter()
            if (nowConnect != null) {
                it?.forEach { linkitCommand ->
                    if (linkitCommand != null)
                        nowConnect.sendCommand(linkitCommand)
                }
            }
        }
        bankViewModel?.snLiveData?.observe(viewLifecycleOwner) {
            // Shows the serial label and value joined by a colon, with "--" in place of the value
            // when the item or its value is null.
            requireView().findViewById<TextView>(R.id.snTV).text = "${getString(R.string.lcd_sn)}:${it?.value ?: "--"}"
        }
        bankViewModel?.statusLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.titleTV).text = it?.value ?: "--"
        }
        bankViewModel?.ratedChargeLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.ratedChargeTV).text = it?.value ?: "--"
        }
        bankViewModel?.ratedDischargeLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.ratedDischargeTV).text = it?.value ?: "--"
        }
        bankViewModel?.modeLiveData?.observe(viewLifecycleOwner) {
            // Renders name:value, falling back to "PCS mode" for the name and "--" for the value,
            // so a null item reads "PCS mode:--".
            requireView().findViewById<TextView>(R.id.modeTV).text = String.format("%s:%s",
                it?.name ?: "PCS mode",
                it?.value ?: "--")
        }
        bankViewModel?.runningLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.runStatusTV).text = it?.value ?: "--"
        }
        bankViewModel?.deviceStateLiveData?.observe(viewLifecycleOwner) {
            // The state arrives as a string of '0' and '1' characters and is read at indices 0 to
            // 6, so it needs at least seven characters.
            requireView().findViewById<TextView>(R.id.statusTV).text = if (it != null) {
                val sb = StringBuffer()
                // Indices 4 down to 0 are checked in that order and each match clears the buffer
                // first, so only the last match survives and a lower index wins: for "0110..."
                // standby is written at index 2, then replaced by check at index 1.
                if (it[4] == '1') {
                    sb.delete(0, sb.length)
                    sb.append(context?.getString(R.string.hotBakUp) ?: "")
                }
                if (it[3] == '1') {
                    sb.delete(0, sb.length)
                    sb.append(context?.getString(R.string.lcd_status_running) ?: "")
                }
                if (it[2] == '1') {
                    sb.delete(0, sb.length)
                    sb.append(context?.getString(R.string.lcd_status_standby) ?: "")
                }
                if (it[1] == '1') {
                    sb.delete(0, sb.length)
                    sb.append(context?.getString(R.string.lcd_status_check) ?: "")
                }
                if (it[0] == '1') {
                    sb.delete(0, sb.length)
                    sb.append(context?.getString(R.string.common_fault) ?: "")
                }
                // Two spaces separate the three parts; index 5 '0' means on grid and any other
                // character off net, index 6 '0' means charging and anything else discharge, so
                // "0001000" gives running, on grid, charging.
                sb.append("  ")
                if (it[5] == '0'){
                    sb.append(context?.getString(R.string.onGrid) ?: "")
                }else{
                    sb.append(context?.getString(R.string.offNet) ?: "")
                }
                sb.append("  ")
                if (it[6] == '0'){
                    sb.append(context?.getString(R.string.charging) ?: "")
                }else{
                    sb.append(context?.getString(R.string.discharge) ?: "")
                }
                sb.toString()
            } else {
                "--"
            }
        }
        // The SOC and SOH views follow the same pattern as the rating views: the item's value, or
        // "--" when it is null.
        bankViewModel?.socLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.socTV).text = it?.value ?: "--"
        }
        bankViewModel?.socMaxLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.socMaxTV).text = it?.value ?: "--"
        }
        bankViewModel?.socMinLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.socMinTV).text = it?.value ?: "--"
        }
        bankViewModel?.sohMaxLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.sohMaxTV).text = it?.value ?: "--"
        }
        bankViewModel?.sohMinLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.sohMinTV).text = it?.value ?: "--"
        }
        bankViewModel?.modelLiveData?.observe(viewLifecycleOwner) {

        }
        bankViewModel?.controlLiveData?.observe(viewLifecycleOwner) {
            // Builds the power-switch dialog but does not show it; sendGetSwitchStatus shows it
            // after the password check. Each emission with a non-empty enum list replaces the
            // dialog held in switchMachineDialog, and an empty or null list leaves the previous
            // one in place.
            if (it != null) {
                context?.let { con ->
                    var ignoreIndex = it.valueOfEnumIndex?.toIntOrNull() ?: -1
                    it.enumValues?.let { values ->
                        if (values.isNotEmpty()) {
                            // Inside this lambda it is the array index, not the control item, so
                            // the labels are the enum names in list order.
                            val items = Array(values.size) {
                                values[it].name
                            }
                            switchMachineDialog = AlertDialog.Builder(con)
                                    .setTitle(it.name)
                                    .setSingleChoiceItems(items, ignoreIndex) { _, which ->
                                        ignoreIndex = which
                                    }
                                    .setNegativeButton(R.string.common_cancel, null)
                                    .setPositiveButton(R.string.common_ok) { _, _ ->
                                        if (ignoreIndex !in 0..it.enumValues.size - 1)
                                            return@setPositiveButton
                                        context?.let { c -> c.showLoading() }
                                        val enumValue =
                                                it.enumValues[ignoreIndex].value.toIntOrNull()
                                                        ?: return@setPositiveButton
                                        // 设置开关机
                                        val body =
                                                ModbusProtocol.getSetRegister(12459, enumValue,
                                                        false)
                                        // The write targets register 12459 and carries the picked
                                        // enum value parsed as an int; a non-numeric value returns
                                        // before anything is sent.
                                        val registerCommand =
                                                LinkitCommand(body)
                                        val nowConnect = getConnecter()
                                        nowConnect?.sendCommand(registerCommand)

                                        // A read of the control item's own range follows the
                                        // write, and its reply reaches the view model through
                                        // receiveModbus: the start address is split into two
                                        // characters and the count is size / 2, so size 4 reads 2
                                        // registers; startAddr and size must be non-null here.
                                        val body2 =
                                                ModbusProtocol.getInputModbusCommand(
                                                        it.readMultiple,
                                                        InverterUpgrade.int2CharacterList(
                                                                it.startAddr!!, 2),
                                                        it.size!! / 2)
                                        val modbusCommand = LinkitCommand()
                                        modbusCommand.body = body2
                                        // Same timeout and single retry as the password request in
                                        // getPwd.
                                        modbusCommand.timeOut = 4000
                                        modbusCommand.retryTimes = 1
                                        val nowConnect2 = getConnecter()
                                        nowConnect2?.sendCommand(modbusCommand)
                                    }.create()
                        }
                    }
                }
            }
        }
        bankViewModel?.cloudLiveData?.observe(viewLifecycleOwner) {

        }
        bankViewModel?.commandTimeOutLiveData?.observe(viewLifecycleOwner) {
            // A timed-out command is dropped from the head of the queue so the rest can proceed;
            // once nothing is left the loading tip is cancelled, which pairs with the showLoading
            // calls made before requests go out.
            val nowConnect = getConnecter()
            nowConnect?.let {
                it.popCommand()
                if (!it.isCommandEmpty()) {
                    it.startSendCommand()
                } else {
                    context?.let { it1 -> it1.cancelTips() }
                }
            }
        }
        // When the view model reports a reply handled, the loading tip is cancelled only if the
        // connecter's queue is empty, so a batch keeps its spinner until its last reply.
        bankViewModel?.handleComplete()?.observe(viewLifecycleOwner) {
            val nowConnect = getConnecter()
            if (nowConnect?.isCommandEmpty() == true) {
                context?.let { it.cancelTips() }
            }
        }
        bankViewModel?.dcLiveData?.observe(viewLifecycleOwner) {
            // Reacts only to register 2597 and only once: the first such item creates the callback
            // that clears the command queue whenever the lower pager changes page, so requests
            // queued for the page left behind are dropped; onStart and onStop then keep it
            // registered only while the fragment is started.
            if (it.registerAddress == 2597) {
                if (pageChangeCallback == null) {
                    pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                        override fun onPageSelected(position: Int) {
                            getConnecter()?.clearCommndQueue()
                        }
                    }
                    pageChangeCallback?.let {
                        requireView().findViewById<ViewPager2>(R.id.viewPager)
                            .registerOnPageChangeCallback(it)
                    }
                }
            }
        }
    }

    override fun myInitView() {
        // Every clickable control routes to onClick, which switches on the view id.
        requireView().findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.warningIV).setOnClickListener(this)
        requireView().findViewById<VerticalTextView>(R.id.viewBankCheckOneTV).setOnClickListener(this)
        requireView().findViewById<VerticalTextView>(R.id.viewBankCheckTwoTV).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.chartRB).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.settingRB).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.historyRB).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.turnRB).setOnClickListener(this)
        requireView().findViewById<ViewPager2>(R.id.bankHeadViewPager).adapter =
                BankHeadAdapter(this)
        // Keeps the two indicator dots in step with the header pager: the selected page's dot
        // turns orange and the other gray.
        requireView().findViewById<ViewPager2>(R.id.bankHeadViewPager).registerOnPageChangeCallback(object:
                ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                when (position) {
                    0 -> {
                        requireView().findViewById<View>(R.id.dot1).setBackgroundResource(R.drawable.dot_orange)
                        requireView().findViewById<View>(R.id.dot2).setBackgroundResource(R.drawable.dot_gray)
                    }
                    1 -> {
                        requireView().findViewById<View>(R.id.dot1).setBackgroundResource(R.drawable.dot_gray)
                        requireView().findViewById<View>(R.id.dot2).setBackgroundResource(R.drawable.dot_orange)
                    }
                }
            }
        })

        // The tab titles must follow BankOneAdapter's page order: 0 DC, 1 AC, 2 others, 3 version.
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = BankOneAdapter(this)
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.tabLayout),
            requireView().findViewById<ViewPager2>(R.id.viewPager),
            { tab, position ->
                when (position) {
                    0 -> {
                        tab.text = getString(R.string.lcd_dc)
                    }
                    1 -> {
                        tab.text = getString(R.string.lcd_ac)
                    }
                    2 -> {
                        tab.text = getString(R.string.lcd_others)
                    }
                    3 -> {
                        tab.text = getString(R.string.common_version)
                    }
                }
            }).attach()

        // The bank view pairs BankTwoAdapter's three pages with bank, rack 1 and rack 2 tabs in
        // that order.
        requireView().findViewById<ViewPager2>(R.id.bankTwoViewPager).adapter = BankTwoAdapter(this)
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.bankTwoTabLayout),
            requireView().findViewById<ViewPager2>(R.id.bankTwoViewPager),
            { tab, position ->
                when (position) {
                    0 -> {
                        tab.text = getString(R.string.storage_bank)
                    }
                    1 -> {
                        tab.text = getString(R.string.storage_rack_1)
                    }
                    2 -> {
                        tab.text = getString(R.string.storage_rack_2)
                    }
                }
            }).attach()

        // Device type and password requests go out first, and loading stays up until the queue
        // empties or a command times out. They are sent once the page is visible: onSupportVisible
        // clears the queue.
        requireView().post {
            sendGetDeviceType()
            // 发送获取密码指令
            getPwd()
        }
        // Loading is shown now, before the posted requests run; the commandTimeOutLiveData or
        // handleComplete observer cancels it.
        context?.let { it.showLoading() }
    }

    override fun onBackPressedSupport(): Boolean {
        handleBack()
        // Returning true consumes the back press, so the screen is left only through the
        // confirmation in handleBack.
        return true
    }

    private fun handleBack(){
        val backDialog = LinkitDialog(_mActivity)
        backDialog.cancelAble = false
        backDialog.setContent(getString(R.string.connect_disconnect_wifidongle))
        backDialog.setTitleIcon(getString(R.string.fa_dislink))
        backDialog.setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
            override fun onClick() {
                // OK empties the command queue first, then sets disconnectByUser before
                // disconnect() is called, and finally closes the hosting activity.
                val nowConnect2 = getConnecter()
                nowConnect2?.clearCommndQueue()
                val connecter = getConnecter()
                connecter?.disconnectByUser = true
                connecter?.disconnect()
                activity?.finish()
            }

            override fun onCancel() {

            }

        })
        backDialog.setOnCancelListener()
        backDialog.showMyDialog()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backTV -> {
                handleBack()
            }
            R.id.warningIV -> {
                val alertFragment = BankAlertFragment.newInstance()
                start(alertFragment)
            }
            R.id.viewBankCheckOneTV -> {
                // The two vertical labels toggle between the main view (radio group, head group,
                // register pager and its tabs) and the bank view viewNewBankTwoView; each hides
                // one set and shows the other.
                requireView().findViewById<RadioGroup>(R.id.mainTabRadioGroup).visibility = View.GONE
                requireView().findViewById<Group>(R.id.headLL).visibility = View.GONE
                requireView().findViewById<ViewPager2>(R.id.viewPager).visibility = View.GONE
                requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.viewNewBankTwoView).visibility =
                        View.VISIBLE
            }
            R.id.viewBankCheckTwoTV -> {
                requireView().findViewById<RadioGroup>(R.id.mainTabRadioGroup).visibility = View.VISIBLE
                requireView().findViewById<Group>(R.id.headLL).visibility = View.VISIBLE
                requireView().findViewById<ViewPager2>(R.id.viewPager).visibility = View.VISIBLE
                requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.viewNewBankTwoView).visibility =
                        View.GONE
            }
            R.id.chartRB -> {
                val bankChartFragment = BankChartFragment.newInstance()
                start(bankChartFragment)
            }
            R.id.settingRB -> {
                // 设置参数
                showPasswordDialog(true)
            }
            R.id.historyRB -> {
                val historyFragment = BankHistoryFragment.newInstance()
                start(historyFragment)
            }
            R.id.turnRB -> {
                // 开关机
                showPasswordDialog(false)
            }
        }
    }

    private fun sendGetSwitchStatus() {
        // switchMachineDialog exists only after controlLiveData has delivered a non-empty enum
        // list; until then the user gets a failure tip.
        if (switchMachineDialog != null) {
            switchMachineDialog?.show()
        } else {
            context?.let { it.showTipsByDialog(getString(R.string.common_execut_fail)) }
        }
    }

    private fun showPasswordDialog(isSettingOnOff: Boolean){
        // mIsHassetPasswd becomes true once any accepted password is entered and is never reset in
        // this class, so later taps go straight to settings or the power-switch dialog.
        if (mIsHassetPasswd) {
            if (isSettingOnOff){
                bankViewModel?.dcLiveData
                start(LcdlessSettingsFragment.newInstance(true, javaClass.simpleName))
            }else{
                sendGetSwitchStatus()
            }
            return
        }
        val passwordDialog = PasswordDialog(context)
        passwordDialog.cancelByBack = true
        passwordDialog.title = getString(R.string.common_password)
        val passwordView = passwordDialog.passwordView
        // Runs when input is finished: the entry must match either the password read from the
        // device by getPwd and kept in the running config, or the super password; otherwise an
        // error tip appears and the field is cleared for another try.
        passwordView.onFinishInput = {
            val strPassword = passwordView.strPassword
            val modbus_PASSWORD =
                    ModbusAnalysis.getInstance().modbusRunningConfig.getMODBUS_PASSWORD()
            if (strPassword != modbus_PASSWORD &&
                strPassword != ModbusAnalysis.getInstance().superPasswd
            ) {
                context?.let { it1 ->
                    it1.showTipsByDialog(getString(R.string.error_user_password_error))
                }
                passwordDialog.clearPassword()
            } else {
                // passwordType records which one matched: false for the device password, true for
                // the super password; if both are equal, false wins because the device password is
                // checked first.
                if (strPassword == modbus_PASSWORD) {
                    ModbusAnalysis.getInstance().passwordType = false
                } else {
                    ModbusAnalysis.getInstance().passwordType = true
                }
                mIsHassetPasswd = true
                if (isSettingOnOff){
                    start(LcdlessSettingsFragment.newInstance(true, javaClass.simpleName))
                }else{
                    sendGetSwitchStatus()
                }
                passwordDialog.closeDialog()
            }
        }
        passwordDialog.showMyDialog()
    }


    // 开关机dialog
    private var switchMachineDialog: AlertDialog? = null

    // 获取设备类型
    private fun sendGetDeviceType(){
        // Reads one holding register at 10507, whose address is split into two characters by
        // int2CharacterList; no timeout or retry count is set on this command.
        val body = ModbusProtocol.getHoldingModbusCommand(
                InverterUpgrade.int2CharacterList(10507, 2), 1)
        val cmd = LinkitCommand(body)
        getConnecter()?.sendCommand(cmd)
    }

    private fun getPwd() {
        // The same getPassword bytes are what receiveModbus compares lastSendCommand against to
        // recognise the reply.
        val body = ModbusProtocol.getPassword()
        val cmd = LinkitCommand(body)
        cmd.retryTimes = 1
        cmd.timeOut = 4000
        getConnecter()?.sendCommand(cmd)
    }

    /**
     *@describe 获取与父页面连接的TCP
     **/
    fun getConnecter(): Connecter? {
        // The connection belongs to the hosting activity; when the activity is absent or does not
        // implement Connecter this returns null, and every send in the fragment is skipped through
        // safe calls.
        return if (activity is Connecter) activity as Connecter else null
    }

    /**
     *@describe 保持与主界面实时通信
     **/
    private var tcpReceiveInterface: TcpReceiveInterface? = object:TcpReceiveInterface{
        // The listener is added in onSupportVisible and removed in onSupportInvisible, so replies
        // are handled only while the page is visible.
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {
            // the password getPwd asked for: 4 characters after the reply's 7-character head, kept
            // as LcdLessMainFragment keeps it for the password dialog
            if (lastSendCommand.contentEquals(ModbusProtocol.getPassword()))
                bankViewModel?.getStrDataContent(retData)?.takeIf { it.length >= 11 }?.let {
                    ModbusAnalysis.getInstance().modbusRunningConfig.setMODBUS_PASSWORD(it.substring(7, 11))
                }
            // Every reply, the password reply included, is still passed to the view model, which
            // turns it into LiveData updates.
            bankViewModel?.receiveModbus(lastSendCommand, retData)
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            // Timeouts are handed to the view model; the commandTimeOutLiveData observer in
            // onViewCreated pops and advances the queue when the view model emits on it.
            bankViewModel?.commandTimeOut(lastSendCommand, errStr)
        }

    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Reply handling stops before the view model is told the page is hidden.
        getConnecter()?.removeReceiveListener(tcpReceiveInterface)
        bankViewModel?.onSupportInvisible()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // The listener is added before the queue is cleared and register values are requested, so
        // replies to the new requests are not missed; clearing also drops anything queued while
        // another page was in front.
        getConnecter()?.addReceiveListener(tcpReceiveInterface)
        getConnecter()?.clearCommndQueue()
        bankViewModel?.getRegisterValue()
    }

    override fun onStart() {
        super.onStart()
        pageChangeCallback?.let {
            // Restores the tab-switch callback removed in onStop.
            requireView().findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(it)
        }
    }

    override fun onStop() {
        // Unregistered here so a stopped fragment does not clear the queue on page changes;
        // onStart puts the same callback back.
        pageChangeCallback?.let {
            requireView().findViewById<ViewPager2>(R.id.viewPager).unregisterOnPageChangeCallback(it)
        }
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any loading tip still showing, for example when the fragment ends while requests
        // are pending.
        context?.let { it.cancelTips() }
    }

    /**
     * getItemCount bounds the positions ViewPager2 asks for, so the else branch is not reached
     * while the count and the branches agree; the tabs attached in myInitView rely on the same
     * four positions.
     */
    class BankOneAdapter(fa: Fragment) : FragmentStateAdapter(fa) {

        override fun getItemCount(): Int {
            return 4
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    BankDcFragment.newInstance()
                }
                1 -> {
                    BankAcFragment.newInstance()
                }
                2 -> {
                    BankOtherFragment.newInstance()
                }
                3 -> {
                    BankVerFragment.newInstance()
                }
                else -> {
                    throw IndexOutOfBoundsException("一共只有四个寄存器表格")
                }
            }
        }
    }

    /**
     * Two header pages, matching the two indicator dots handled in myInitView.
     */
    class BankHeadAdapter(fa: Fragment) : FragmentStateAdapter(fa) {

        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    BlankHeadOneFragment.newInstance()
                }
                1 -> {
                    BlankHeadTwoFragment.newInstance()
                }
                else -> {
                    throw IndexOutOfBoundsException("一共只有两个界面")
                }
            }
        }
    }

    /**
     * Three pages, matching the three tabs attached to bankTwoTabLayout.
     */
    class BankTwoAdapter(fa: Fragment) : FragmentStateAdapter(fa) {

        override fun getItemCount(): Int {
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    BankBkFragment.newInstance()
                }
                1 -> {
                    BankBk1Fragment.newInstance()
                }
                2 -> {
                    BankBk2Fragment.newInstance()
                }
                else -> {
                    throw IndexOutOfBoundsException("一共只有三个寄存器表格")
                }
            }
        }
    }

    /**
     * Each Tips member forwards to tipsDelegate with the same receiver Context, so the fragment
     * meets the Tips interface by delegation.
     */
    override fun Context.showLoading(msg: String) {
        with(tipsDelegate) { this@showLoading.showLoading(msg) }
    }

    override fun Context.cancelTips() {
        with(tipsDelegate) { this@cancelTips.cancelTips() }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        with(tipsDelegate) { this@showTipsByDialog.showTipsByDialog(msg, iconRes) }
    }

    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        with(tipsDelegate) { this@showTipsByToast.showTipsByToast(msg, duration, iconRes) }
    }

    override fun Context.showTipsWillUserClose(msg: String,
                                               closeButtonNameStrRes: Int,
                                               iconRes: Int?,
                                               cancelListener: ((CupertinoDialog) -> Unit)?,
    ) {
        with(tipsDelegate) {
            this@showTipsWillUserClose.showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener)
        }
    }

    /**
     * Initialised with the fragment, before any of the forwarding methods can be called on it.
     */
    private val tipsDelegate = TipsDelegate()
}
