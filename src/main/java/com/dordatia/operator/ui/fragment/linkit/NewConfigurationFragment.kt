/*
 * A configuration menu screen for a connected gateway. It sends commands through the host activity
 * when that activity implements Connecter. On view setup it builds the toolbar, presenter and list
 * adapter, asks the presenter for the rows, and sends a get-all request. Replies arrive in
 * mReceiveDataListener, which is registered only while the fragment is visible; it parses them
 * into the Analysis singleton and refreshes the rows. Row taps, chosen by position, open
 * sub-screens or presenter dialogs. The activity-result path, once the network is up, records a
 * factory-reset model, opens the reset dialog activity and disconnects.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.operator.Event.ConfigFlexSendCommandEventBus
import com.dordatia.operator.Event.EditInverterBaudRateEventBus
import com.dordatia.operator.Event.RebootLinkEventBus
import com.dordatia.operator.R
import com.dordatia.operator.adapter.NewConfigurationAdapter
import com.dordatia.operator.base.NewConfigurationMoreBean
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.dialog.MyHintHandleDialog
import com.dordatia.operator.model.ResetFactoryModel
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.linkit.gateway.modbus_id_range.ModbusRangeFragment
import com.dordatia.operator.mvp.linkit.upgrade.linkit.FgUpgradeFragment
import com.dordatia.operator.presenter.NewConfigurationPresenter
import com.dordatia.operator.ui.activity.ResetGatewayDialogActivity
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.NewConfigInternetSettingsFragment
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.MyUserLiteOrm
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.util.view.OnRecyclerListener
import com.dordatia.operator.view.NewConfigurationView
import de.greenrobot.event.EventBus

class NewConfigurationFragment : BaseSupportFragment(), NewConfigurationView,
    OnRecyclerListener, Tips by TipsDelegate() {
    var adapter: NewConfigurationAdapter? = null
    var presenter: NewConfigurationPresenter? = null
    /**
     * Backing rows shared with the adapter; onList replaces the instance, and onItemClickListener
     * and onShowRate index into it by position.
     */
    var list: ArrayList<NewConfigurationMoreBean>? = null
    val attrs = Analysis.getInstance().getPortShowAttrs("")


    override fun setLayoutId(): Int {
        return R.layout.fragment_new_configuration
    }

    /**
     * Order matters: the list exists before the adapter receives it, and the presenter is attached
     * before onList so its callback can reach this view. The get-all request is sent last.
     */
    override fun myInitView() {
        list = arrayListOf()

        requireView().findViewById<MyToolBar>(R.id.toolbar).setLeftText(onContext().getString(R.string.common_back))
        requireView().findViewById<MyToolBar>(R.id.toolbar).setCenterIcon(context!!.getString(R.string.common_config))
        requireView().findViewById<MyToolBar>(R.id.toolbar).tvLeftIcon.setOnClickListener {
            activity?.onBackPressed()
        }

        presenter = NewConfigurationPresenter(onContext())
        presenter?.attachView(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(onContext())
        adapter = NewConfigurationAdapter()
        adapter?.list = list
        adapter?.onRecyclerListener = this
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter?.notifyDataSetChanged()
        presenter?.onList()

        sendGetAll()
    }

    /**
     * Every send uses a safe call on this result, so when the host is not a Connecter, commands
     * are silently skipped.
     */
    private fun getConnecter(): Connecter? {

        val activity = activity

        if (activity is Connecter) {
            return activity
        }
        return null
    }

    /**
     * Positions are a fixed row-to-action mapping and must stay in step with the row order
     * delivered to onList. Rows 3 and 4 pass their own row name plus fixed channel and action
     * keys.
     */
    override fun onItemClickListener(position: Int) {
        when (position) {
            1 -> {
                start(ModbusRangeFragment.newInstance())
            }
            0 -> {
                presenter!!.onShowRate(
                    childFragmentManager,
                    "ser0",
                    "line",
                    presenter!!.onAttrValue()
                )
            }
            2 -> {
                start(NewConfigInternetSettingsFragment())
            }
            4 -> {
                start(
                    NewTreatyConfigFragment.newInstance(
                        list!![position].name,
                        "suns0",
                        "rp"
                    )
                )
            }
            3 -> {
                start(
                    SelectMQTTTypeFragment.newInstance(
                        list!![position].name,
                        "mqtt0", "rp"
                    )
                )
            }
            5 -> {
                start(FgUpgradeFragment.newInstance())
            }

            6 -> {
                presenter!!.showSendDialog(presenter!!.reboot)
            }
            7 -> {
                presenter!!.showSendDialog(presenter!!.reset)
            }
        }
    }

    /**
     * The old list is emptied before the reference is swapped, and the adapter gets the same new
     * instance so both keep sharing one list.
     */
    override fun onList(list: ArrayList<NewConfigurationMoreBean>) {
        this.list!!.clear()
        this.list = list
        adapter!!.list = list
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Handles a chosen rate by posting three events in this order, then writing the value into row
     * 0, the row whose tap opened the rate dialog.
     */
    override fun onShowRate(key: String, value: String) {
        EventBus.getDefault().post(EditInverterBaudRateEventBus(true, value))
        EventBus.getDefault().post(ConfigFlexSendCommandEventBus(key, value))
        EventBus.getDefault().post(RebootLinkEventBus(true))
        list!![0].value = value
        adapter!!.notifyDataSetChanged()
    }

    /**
     * gatewaySn and gatewayId are filled by saveResetFactoryModel; mCloneId is only read here, in
     * the clone-gateway match.
     */
    var gatewaySn: String? = null
    var gatewayId: String? = null
    var mCloneId: String? = null

    override fun sendResetCommand() {
        EventBus.getDefault().post(RebootLinkEventBus(true))
        activity?.onBackPressed()
    }

    /**
     * The wait info shown here is hidden in the receive listener once a reply reports started.
     */
    override fun sendFactoryCommand() {
        showWaitInfo(true)
        val factoryCommand = LinKitProtocol.getFactoryCommand()
        getConnecter()?.sendCommand(LinkitCommand(factoryCommand))
    }

    /**
     * The loading tip is cancelled when any agent reply arrives or the command times out.
     */
    private fun sendGetAll() {
        context?.showLoading()
        val getAllCommand = LinkitCommand()
        getAllCommand.retryTimes = 1
        getAllCommand.body = LinKitProtocol.getMgetAllCommand()
        getConnecter()?.sendCommand(getAllCommand)
    }

    /**
     * The queue is cleared first so that pending commands are not sent ahead of the config-table
     * request; the listener calls this after a type 4 reply reports started.
     */
    fun sendGetConfigTable() {
        getConnecter()?.clearCommndQueue()
        val configTableCommand = LinkitCommand()
        configTableCommand.retryTimes = 1
        configTableCommand.body = LinKitProtocol.getConfigTable()
        getConnecter()?.sendCommand(configTableCommand)
    }

    /**
     * Allows two retries, each with a 1000 ms delay.
     */
    fun sendShowCommand() {
        val showCommand = LinkitCommand(LinKitProtocol.getShowCommand())
        showCommand.retryTimes = 2
        showCommand.delayMillSeconds = 1000
        getConnecter()?.sendCommand(showCommand)
    }

    /**
     * Returns early if the SN or agent id is empty. The agent list is read before any deletion, so
     * the clone check below still sees the agent that is deleted afterwards.
     */
    private fun saveResetFactoryModel() {
        gatewaySn = Analysis.getInstance().infoList["SN"]
        gatewayId = Analysis.getInstance().agentId
        val agentModelList = MyUserLiteOrm.getInstance(context).agentModelList
        if (TextUtils.isEmpty(gatewaySn) || TextUtils.isEmpty(gatewayId)) {
            return
        }
        var isNeedClearCloneList = false
        val cgmList = MyUserLiteOrm.getInstance(context).cloneGatewayList
        // Only the first clone with installType 1 and a matching id is reset to 0. Example: a
        // clone matches and an agent with gatewayId exists, so the flag ends false and the reset
        // proceeds; a clone matches and no agent exists, so the flag stays true and the method
        // stops after the database updates.
        for (cgm in cgmList) {
            if (cgm.installType == 1 && cgm.gatewayId == mCloneId) {
                cgm.installType = 0
                MyUserLiteOrm.getInstance(context).liteOrm.update(cgm)
                // Set only when no stored agent matches this gateway
                isNeedClearCloneList = true
                run {
                    for (agentModel in agentModelList) {
                        if (agentModel.gatewayId == gatewayId) {
                            isNeedClearCloneList = false
                            break
                        }
                    }
                }
                break
            }
        }
        // Deletes at most one agent, the first one whose gatewayId matches.
        for (agentModel in agentModelList) {
            if (agentModel.gatewayId == gatewayId) {
                MyUserLiteOrm.getInstance(context).liteOrm.delete(agentModel)
                break
            }
        }
        // Reached when no clone matched or a matching agent existed; saves the reset record, opens
        // the dialog activity, then disconnects.
        if (!isNeedClearCloneList) {
            val activity = activity ?: return
            val resetFactoryModel = ResetFactoryModel(gatewaySn, gatewayId)
            MyUserLiteOrm.getInstance(activity).liteOrm
            MyUserLiteOrm.getInstance(activity).liteOrm.save(resetFactoryModel)
            activity.startActivity(Intent().apply {
                setClass(activity, ResetGatewayDialogActivity::class.java)
            })
            // The flag is set before disconnect is called.
            getConnecter()?.disconnectByUser = true
            getConnecter()?.disconnect()
        }
    }

    /**
     * Unregistering while hidden keeps replies from being handled by a screen that is not shown.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        getConnecter()?.removeReceiveListener(mReceiveDataListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        getConnecter()?.addReceiveListener(mReceiveDataListener)
    }

    /**
     * Acts on every result, whatever the request or result code. When offline, confirming opens
     * Wi-Fi settings with request 2001; its result returns here and repeats the network check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (CommonUtil.isNetworkConnected(onContext()))
            saveResetFactoryModel()
        else
            MyHintHandleDialog(MyHintHandleDialog.MyHintHandleDialogBuilder(
                onContext(),
                getString(R.string.reset_gateway_internet_hint),
                object : MyHintHandleDialog.OnClick {
                    override fun onSure() {
                        startActivityForResult(
                            Intent(Settings.ACTION_WIFI_SETTINGS),
                            2001
                        )
                    }

                    override fun onCancel() {
                    }
                }))

    }

    /**
     * Uses non-null assertions on the presenter, so it relies on myInitView having run.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter!!.cancleRequest()
        presenter!!.detachView()
        context?.cancelTips()
    }

    /**
     * Dispatches on the command type parsed from the last command sent, not from the reply.
     */
    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            when (val agentCommandType = LinKitProtocol.getAgentCommandType(lastSendCommand)) {
                // After parsing a config table, requests all values again to refresh the rows.
                23 -> {
                    Analysis.getInstance().analysisConfigTable(retData)
                    sendGetAll()
                    showToast(getString(R.string.common_execut_success))
                }
                // A blank data content leaves Analysis and the rows unchanged.
                0 -> {
                    if (LinKitProtocol.getDataContentString(retData).isNotBlank()) {
                        Analysis.getInstance().analysisAll(retData, true)
                        presenter!!.onList()
                    }
                    context?.cancelTips()
                }
                6 -> {
                    Analysis.getInstance().analysisServerInfo(retData)
                }
                else -> {
                    // For any other type, a reply that reports started clears the wait info, and
                    // type 4 additionally fetches the config table.
                    if (LinKitProtocol.isStarted(retData)) {
                        if (agentCommandType == 4) {
                            sendGetConfigTable()
                        }
                        showWaitInfo(false)
                    }
                }
            }
            // Runs after every agent reply, whichever branch was taken.
            context?.cancelTips()
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {
        }

        // A timeout only dismisses the loading tip; no resend is made here.
        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            context?.cancelTips()
        }
    }

}
