/*
 * Shows a gateway configuration menu. Rows come from the presenter and are shown in a
 * RecyclerView, and taps open child screens, show the baud-rate picker, or start the presenter's
 * reboot and reset flows. Commands go out through the host activity when it implements Connecter.
 * Replies come back to mReceiveDataListener, which is registered only while the fragment is
 * visible. A full-info reply is parsed into the Analysis singleton and the list is rebuilt. A
 * started factory-reset reply leads, once the phone has network, to saveResetFactoryModel, which
 * edits the local database and disconnects.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import com.dordatia.operator.Event.ConfigFlexSendCommandEventBus
import com.dordatia.operator.Event.EditInverterBaudRateEventBus
import com.dordatia.operator.Event.RebootLinkEventBus
import com.dordatia.operator.R
import com.dordatia.operator.adapter.NewConfigurationAdapter
import com.dordatia.operator.base.NewConfigurationMoreBean
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.dialog.MyHintHandleDialog
import com.dordatia.operator.model.ResetFactoryModel
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.linkit.upgrade.linkit.FgUpgradeFragment
import com.dordatia.operator.presenter.GTwoNewConfigurationPresenter
import com.dordatia.operator.ui.activity.ResetGatewayDialogActivity
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.GTwoSelectMQTTTypeFragment
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.MyUserLiteOrm
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.util.view.OnRecyclerListener
import com.dordatia.operator.view.NewConfigurationView
import de.greenrobot.event.EventBus
import java.util.ArrayList
import kotlinx.android.synthetic.main.fragment_new_configuration.*

class GTwoNewConfigurationFragment : BaseSupportFragment(), NewConfigurationView, OnRecyclerListener
, Tips {
    // Assigned in myInitView and dereferenced with !! elsewhere, so any click, reply or onDestroy
    // before that point throws.
    var presenter: GTwoNewConfigurationPresenter? = null
    // Row positions here are the positions onItemClickListener switches on, and row 0 is the one
    // onShowRate rewrites.
    var list: ArrayList<NewConfigurationMoreBean>? = null
    val attrs = Analysis.getInstance().getPortShowAttrs("")
    var adapter: NewConfigurationAdapter? = null
    var gatewaySn: String? = null
    var gatewayId: String? = null
    // Set only by newInstance and matched against cloneGatewayList ids in saveResetFactoryModel; a
    // fragment built any other way keeps null here.
    var mCloneId:String? = null

    override fun setLayoutId(): Int {
        return R.layout.fragment_new_configuration
    }
    
    override fun myInitView() {
        // Starts empty so the adapter has something to bind before the presenter delivers rows
        // through onList.
        list = arrayListOf()
        toolbar.setLeftText(onContext().getString(R.string.common_back))
        toolbar.setCenterIcon(context!!.getString(R.string.common_config))
        toolbar.tvLeftIcon.setOnClickListener {
            activity?.onBackPressed()
        }
        presenter = GTwoNewConfigurationPresenter(onContext())
        presenter!!.attachView(this)
        recyclerView.layoutManager = LinearLayoutManager(onContext())
        adapter = NewConfigurationAdapter()
        adapter!!.list = list
        adapter!!.onRecyclerListener = this
        recyclerView.adapter = adapter
        adapter!!.notifyDataSetChanged()
        // Called after attachView so the presenter's result can reach this view's onList.
        presenter!!.onList()
    }

    private fun getMainActivity(): Connecter? {
        // Returns null when the host is not a Connecter, and every ?. call on it then silently
        // does nothing.
        return _mActivity as? Connecter
    }

    override fun onItemClickListener(position: Int) {
        // Cases follow row positions, so reordering the presenter's list changes which action each
        // row runs; positions 3 and 4 also pass that row's name on.
        when(position){
            0 -> {
                // 波特率
                getMainActivity()?.popCommand()
                presenter!!.onShowRate(
                    childFragmentManager, "ser0", "line",
                    presenter!!.onAttrValue())
            }

            //另外加的节点范围配置
            1->{
                start(GTwoModbusRangeFragment.newInstance())
            }
            2 -> {
                // 设置IP地址
                start(NewConfigFlexGatewaySettingAddressFragment())
            }
            3 -> {
                // MQTT
                start(GTwoSelectMQTTTypeFragment.newInstance(
                    list!![position].name, "mqtt0",
                    "rp"))
            }
            4 -> {
                // 协议配置
                start(NewTreatyConfigFragment.newInstance(
                    list!![position].name,
                    "suns0",
                    "rp"))
            }
            5 -> {
                start(FgUpgradeFragment.newInstance())
            }
            6 -> {
                // 重启
                presenter!!.showSendDialog(presenter!!.reboot)
            }
            7->{
                // 恢复出厂
                presenter!!.showSendDialog(presenter!!.reset)
            }
        }
    }


    override fun onList(list: ArrayList<NewConfigurationMoreBean>) {
        // Both references are replaced together so clicks index exactly the rows the adapter
        // draws.
        this.list = list
        adapter!!.list = list
        adapter!!.notifyDataSetChanged()
    }

    override fun onShowRate(key: String, value: String) {
        // Three events are posted in this order: baud-rate change, then the key/value send, then a
        // link reboot.
        EventBus.getDefault().post(EditInverterBaudRateEventBus(true, value))
        EventBus.getDefault().post(ConfigFlexSendCommandEventBus(key, value))
        EventBus.getDefault().post(RebootLinkEventBus(true))
        // Row 0 is updated locally, so the shown rate changes without waiting for a new list from
        // the gateway.
        list!![0].value = value
        adapter!!.notifyDataSetChanged()
    }
    
    override fun sendResetCommand() {
        // reboot
        EventBus.getDefault().post(RebootLinkEventBus(true))
        // Posts the reboot event first, then leaves this screen.
        activity?.onBackPressed()
    }
    
    override fun sendFactoryCommand() {
        // factory
        showWaitInfo(true)
        getMainActivity()?.sendCommand(LinkitCommand(LinKitProtocol.getFactoryCommand()))
    }
    
    private fun sendGetAll() {
        getMainActivity()?.clearCommndQueue()
        val command = LinkitCommand()
        command.retryTimes = 1
        command.body = LinKitProtocol.getMgetAllCommand()
        getMainActivity()?.sendCommand(command)
        context?.apply {
            showLoading()
        }
    }
    
    fun sendShowCommand() {
        // Queues the show command with retryTimes 2 and delayMillSeconds 1000; nothing is sent
        // when the host is not a Connecter.
        val command = LinkitCommand(LinKitProtocol.getShowCommand())
        command.retryTimes = 2
        command.delayMillSeconds = 1000
        getMainActivity()?.sendCommand(command)
    }
    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            // The reply is classified by the bytes of the last sent command, and the reply is only
            // parsed afterwards.
            val type = LinKitProtocol.getAgentCommandType(lastSendCommand)
            when (type) {
                0 ->{
                    // 网关全部信息
                    if (LinKitProtocol.getDataContentString(retData).isNotBlank()) {
                        Analysis.getInstance().analysisAll(retData, true)
                        presenter!!.onList()
                    }
                    context?.apply {
                        cancelTips()
                    }
                }
                6
                -> {
                    // 服务器信息
                    Analysis.getInstance().analysisServerInfo(retData)
                }
                else ->{
                    // Other command types act only when the reply reports started; type 4 runs the
                    // reset follow-up first, and then the wait state is cleared for every started
                    // type.
                    if (LinKitProtocol.isStarted(retData)) {
                        if (type == 4) {
                            // 恢复出厂
                            if (CommonUtil.isNetworkConnected(onContext())) {
                                saveResetFactoryModel()
                            } else {
                                // tips
                                MyHintHandleDialog(MyHintHandleDialog.MyHintHandleDialogBuilder(
                                    this@GTwoNewConfigurationFragment.onContext(),
                                    getString(R.string.reset_gateway_internet_hint),
                                    object : MyHintHandleDialog.OnClick {
                                        override fun onSure() {
                                            // Request code 2001 brings control back to
                                            // onActivityResult, which checks the network again.
                                            startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 2001)
                                        }
                                        
                                        override fun onCancel() {
                                        }
                                    }
                                ))
                            }
                        }
                        showWaitInfo(false)
                    }
                }
            }
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            // 发送超时，弹出命令
            getMainActivity()?.popCommand()
            showWaitInfo(false)
        }
    }

    private fun saveResetFactoryModel() {
        // Both ids come from data the Analysis singleton parsed earlier; if either is empty the
        // method returns before touching the database.
        gatewaySn = Analysis.getInstance().infoList["SN"]
        gatewayId = Analysis.getInstance().getAgentId()
        // Read once and reused for both the existence check and the delete below.
        val agentModelList = MyUserLiteOrm.getInstance(context).agentModelList
        if (TextUtils.isEmpty(gatewaySn) || TextUtils.isEmpty(gatewayId)) {
            return
        }
        var isNotExist = false
        val cloneGatewayModels = MyUserLiteOrm.getInstance(context).cloneGatewayList
        // Only the first clone entry with installType 1 and gatewayId equal to mCloneId is
        // changed: its installType becomes 0 and the row is updated.
        for (i in cloneGatewayModels.indices) {
            // 获取到克隆网关
            if (cloneGatewayModels[i].installType == 1
                    && cloneGatewayModels[i].gatewayId == mCloneId) {
                cloneGatewayModels[i].installType = 0
                MyUserLiteOrm.getInstance(context).liteOrm.update(cloneGatewayModels[i])
                
                // 判断该网关是否不在网关列表中
                isNotExist = true
                for (model in agentModelList) {
                    if (model.gatewayId == gatewayId) {
                        isNotExist = false
                        break
                    }
                }
                break
            }
        }
        // 找到该网关原本的数据库实体，从数据库删除
        agentModelList
                .firstOrNull { it.gatewayId == gatewayId }
                ?.let {
                    // Runs whether or not a clone entry matched, deleting at most one agent model,
                    // the first with this gatewayId.
                    MyUserLiteOrm.getInstance(context).liteOrm.delete(it) }
        // Example: no clone matched, so isNotExist stays false and the record is saved. If a clone
        // matched and gatewayId was missing from agentModelList, isNotExist is true and none of
        // these steps run.
        if (!isNotExist) {
            val context = context
            if (context != null) {
                MyUserLiteOrm.getInstance(context).liteOrm.save(ResetFactoryModel(gatewaySn, gatewayId))
                val intent = Intent()
                intent.setClass(context, ResetGatewayDialogActivity::class.java)
                context.startActivity(intent)
                // disconnectByUser is set before disconnect is called.
                getMainActivity()?.disconnectByUser = true
                getMainActivity()?.disconnect()
            }
        }
    }
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Paired with onSupportVisible so replies reach this fragment only while it is on screen.
        getMainActivity()?.removeReceiveListener(mReceiveDataListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        getMainActivity()?.addReceiveListener(mReceiveDataListener)
    }

    // Every request code and result code is handled the same way, so cancelling the Wi-Fi screen
    // without network shows the hint again.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (CommonUtil.isNetworkConnected(onContext())) {
            // network
            saveResetFactoryModel()
        } else {
            // tips
            MyHintHandleDialog(MyHintHandleDialog.MyHintHandleDialogBuilder(onContext(),
                    getString(R.string.reset_gateway_internet_hint),
                    object : MyHintHandleDialog.OnClick {
                        override fun onSure() {
                            startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 2001)
                        }
                        
                        override fun onCancel() {
                        }
                        
                    }
            ))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Relies on myInitView having set the presenter.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }

    companion object {
        /**
         * The id given here is the one saveResetFactoryModel matches to clear installType on the
         * clone record.
         */
        fun newInstance(cloneGatewayId:String): GTwoNewConfigurationFragment {
            val fragment = GTwoNewConfigurationFragment()
            fragment.mCloneId = cloneGatewayId
            return fragment
        }
    }
    // region tips delegate
    private val tipsDelegate = TipsDelegate()
    
    override fun Context.showLoading(msg: String) {
        with(tipsDelegate) { this@showLoading.showLoading(msg) }
    }
    
    override fun Context.cancelTips() {
        with(tipsDelegate) { this@cancelTips.cancelTips() }
    }
    
    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        with(tipsDelegate) { this@showTipsByDialog.showTipsByDialog(msg, iconRes) }
    }
    
    override fun Context.showTipsByToast(msg: String,
                                 duration: Int, iconRes: Int?) {
        with(tipsDelegate) { this@showTipsByToast.showTipsByToast(msg, duration, iconRes) }
    }
    
    override fun Context.showTipsWillUserClose(
            msg: String,
            @StringRes closeButtonNameStrRes: Int,
            iconRes: Int?,
            cancelListener: ((dialog: CupertinoDialog) -> Unit)?) {
        with(tipsDelegate) {
            this@showTipsWillUserClose.showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener)
        }
    }
    
    // endregion
}
