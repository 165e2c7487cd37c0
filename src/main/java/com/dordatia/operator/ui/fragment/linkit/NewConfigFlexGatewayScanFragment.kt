/*
 * Runs a step-by-step scan over the Modbus ids listed in the shared config table. For each id it
 * sends one read command through the hosting activity's connection and lists the answer.
 * Scan-button events from the bus start, pause or reset the scan, and the fragment posts the
 * matching button state back. Each query response or type-9 timeout adds a row through the
 * presenter and, while scanning is on, queues the next id 500 ms later on a handler, so only one
 * id is in flight at a time. The sender and the response parser share mCurrentId, so every answer
 * is booked against the id sent last.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.os.Handler
import android.text.TextUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.operator.Event.ClickScanResultEventBus
import com.dordatia.operator.Event.ClickScanResultIntentEventBus
import com.dordatia.operator.Event.CommandScanButtonEventBus
import com.dordatia.operator.Event.CommandScanButtonStateEventBus
import com.dordatia.operator.R
import com.dordatia.operator.adapter.NewConfigFlexGatewayIndexAdapter
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.ConfigTableBean.AFC
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean
import com.dordatia.operator.bean.ScanDaisyChainBean
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.presenter.NewConfigFlexGatewayScanPresenter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigFlexGatewayScanView
import com.hwangjr.rxbus.annotation.Subscribe
import de.greenrobot.event.EventBus
import java.util.Arrays

class NewConfigFlexGatewayScanFragment : BaseSupportFragment(), NewConfigFlexGatewayScanView,
    Tips by TipsDelegate() {

    var adapter: NewConfigFlexGatewayIndexAdapter? = null
    var presenter: NewConfigFlexGatewayScanPresenter? = null
    var list: ArrayList<NewConfigFlexGatewayIndexBean>? = null

    private var mIsScaning = false

    /**
     * Holds the last type received from a button event; the initial 4 matches none of the three
     * button constants.
     */
    var scanButtonState = 4

    val mAnalysis = Analysis.getInstance()

    private val mConfigTable = Analysis.getInstance().configTable

    /**
     * The id being scanned. It starts at -1 so the first advance in currentModbusId lands on 0.
     */
    private var mCurrentId = -1

    /**
     * Register definitions keyed by the config entry's pId, so each model is loaded once and
     * reused for every id that maps to the same pId.
     */
    private val mCacheRegisterMap: HashMap<Int, RegisterBean> = HashMap()

    private val SUCCESSKEY = "SUCCESS"

    private val ERRORKEY = "ERROR"

    val UNKNOW = "UNKNOW"

    val NULL = "null"

    /**
     * Carries the delayed next-scan posts; every stop path clears it with
     * removeCallbacksAndMessages(null) so no queued scan fires afterwards.
     */
    private val mHandler = Handler()

    val BUTTON_STATE_STOP = 1

    val BUTTON_STATE_START = 0

    val BUTTON_STATE_DONE = 2

    override fun myInitView() {
        list = ArrayList()
        presenter = NewConfigFlexGatewayScanPresenter(onContext())
        presenter!!.attachView(this)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(onContext())
        adapter = NewConfigFlexGatewayIndexAdapter()
        adapter!!.setList(list!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter!!.notifyDataSetChanged()
        // The scan is not started here; it starts when onContentList or onClearScanList runs,
        // because both end by calling onScan.
        presenter!!.onContentList(mAnalysis.infoList!!)
    }

    @Subscribe
    fun onEventMainThread(event: CommandScanButtonEventBus) {
        val type = event.type
        // Every type is stored, even one outside the three constants, but only START, STOP and
        // DONE trigger any action.
        scanButtonState = type
        if (type == BUTTON_STATE_START) {
            EventBus.getDefault().post(CommandScanButtonStateEventBus(BUTTON_STATE_STOP))
            onScan()
        } else if (type == BUTTON_STATE_STOP) {
            EventBus.getDefault().post(CommandScanButtonStateEventBus(BUTTON_STATE_START))
            pauseScan()
        } else if (type == BUTTON_STATE_DONE) {
            EventBus.getDefault().post(CommandScanButtonStateEventBus(BUTTON_STATE_STOP))
            // DONE hands a copy of the list to the presenter, so the presenter cannot change the
            // list the adapter is showing.
            presenter!!.onClearScanList(ArrayList(list!!))
        }
    }

    @Subscribe
    fun onEventMainThread(event: ClickScanResultEventBus) {
        presenter!!.onCheckScanList(ArrayList(list!!))
    }

    override fun onAddScanData(bean: NewConfigFlexGatewayIndexBean) {
        list!!.add(bean)
        adapter!!.notifyDataSetChanged()
        if (view?.findViewById<RecyclerView>(R.id.recyclerView) != null) {
            // Scrolls toward the end by passing the new size, so the latest scan row stays in
            // view.
            view!!.findViewById<RecyclerView>(R.id.recyclerView)
                .smoothScrollToPosition(list!!.size)
        }
    }

    /**
     * Toggles the scan. When idle it posts STOP as the new button state and sends the first
     * command; when running it posts START and drops any queued next-scan post.
     */
    private fun onScan() {
        if (!mIsScaning) {
            EventBus.getDefault().post(CommandScanButtonStateEventBus(BUTTON_STATE_STOP))
            mIsScaning = true
            sendScanCommand()
        } else {
            EventBus.getDefault().post(CommandScanButtonStateEventBus(BUTTON_STATE_START))
            mIsScaning = false
            mHandler.removeCallbacksAndMessages(null)
        }
    }

    override fun onContentList(list: ArrayList<NewConfigFlexGatewayIndexBean>) {
        // Swaps in the presenter's list, so the list and the adapter share the same instance for
        // later onAddScanData appends.
        this.list = list
        adapter!!.setList(this.list!!)
        adapter!!.notifyDataSetChanged()
        onScan()
    }

    override fun onClearScanList(list: ArrayList<NewConfigFlexGatewayIndexBean>) {
        this.list = list
        adapter!!.setList(this.list!!)
        adapter!!.notifyDataSetChanged()
        onScan()
    }

    override fun onCheckScanList(list: ArrayList<ScanDaisyChainBean>) {
        EventBus.getDefault().post(ClickScanResultIntentEventBus(true, list))
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_new_config_flex_gateway_index
    }

    override fun onDestroy() {
        // Stop flag and pending posts are cleared first so a delayed sendScanCommand cannot run
        // against a detached presenter.
        mIsScaning = false
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
        presenter!!.cancleRequest()
        presenter!!.detachView()
        context?.let {
            it.cancelTips()
        }
    }

    private fun getConnecter(): Connecter? {
        val fragmentActivity = activity
        return if (fragmentActivity is Connecter) {
            fragmentActivity
        } else {
            null
        }
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // The receive listener is removed whenever the fragment is hidden, so responses arriving
        // then are not parsed and the scan chain stops until the next trigger.
        getConnecter()?.removeReceiveListener(mTcpReceive)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()

        getConnecter()?.addReceiveListener(mTcpReceive)
    }

    private fun sendTestMqttStatus() {
        // Does nothing while hidden, because the reply would reach no listener.
        if (!isSupportVisible) {
            return
        }

        val testMqttCmd = LinKitProtocol.getGetCommand(
            "mqtt0.reconnSta"
        )
        val testMqttCommand = LinkitCommand(testMqttCmd)
        testMqttCommand.retryTimes = 1

        getConnecter()?.sendCommand(testMqttCommand)
    }


    fun sendShowCommand() {
        val linkitCommand = LinkitCommand(
            LinKitProtocol.getShowCommand()
        )
        linkitCommand.retryTimes = 2
        linkitCommand.delayMillSeconds = 1000
        getConnecter()?.sendCommand(linkitCommand)
    }

    private fun sendGetAll() {
        // The pending command queue is emptied before mget-all is queued, so the reload goes ahead
        // of any older commands.
        getConnecter()?.clearCommndQueue()
        val getAllCmd = LinkitCommand()
        getAllCmd.retryTimes = 1
        getAllCmd.body = LinKitProtocol.getMgetAllCommand()
        getConnecter()?.sendCommand(getAllCmd)
        context?.let {
            it.showLoading()
        }
    }

    /**
     * Returns the first config entry with any idL range where s <= id <= e, both ends inclusive;
     * with ranges [1..3] and [10..12], id 11 returns the second entry and id 5 returns null.
     */
    private fun getConfigTableBeanbyId(id: Int): ConfigTableBean? {
        for (configTableBean in mConfigTable!!) {
            for (bean in configTableBean!!.idL) {
                val s = bean!!.s
                val e = bean.e
                if (s <= id && id <= e) {
                    return configTableBean
                }
            }
        }
        return null
    }

    @Synchronized
    private fun sendScanCommand() {
        // Reading this property moves mCurrentId forward, so each call consumes one id even when
        // the code returns early below.
        val id = currentModbusId
        if (-1 == id) {
            context?.let {
                it.showTipsByDialog(getString(R.string.no_inverter))
            }
            return
        }
        if (-2 == id) {
            presenter!!.onAddScanData(null, context!!.getString(R.string.scan_modbus_id_done))
            EventBus.getDefault().post(CommandScanButtonStateEventBus(BUTTON_STATE_DONE))
            mIsScaning = false
            return
        }
        if (!mIsScaning) {
            return
        }
        val configTableBean = getConfigTableBeanbyId(id)
        // The !! relies on currentModbusId returning only ids that some range covers, so the
        // lookup finds an entry.
        val pId = configTableBean!!.pId
        var bean = mCacheRegisterMap[pId]
        if (null == bean) {
            bean = CommonUtil.getModelRegisterBean(
                activity,
                configTableBean.pId
            )
            mCacheRegisterMap[pId] = bean
        }
        var startAddr = 0
        var singleQuantity = 0
        var count = 0
        // A loaded register definition takes priority. For example, a size of 4 gives count 2, so
        // the multiple-read quantity is used; a size of 2 gives count 1 and the single-read
        // quantity.
        if (null != bean && !TextUtils.isEmpty(bean.id)) {
            startAddr = bean.startAddr!!
            val length = bean.size!!
            count = length / 2
            singleQuantity =
                if (count == 1) bean.readOne.toInt() else bean.readMultiple.toInt()
        } else {
            // Without a register definition, the address, count and quantity come from the first
            // AFC entry of info, or else of biz; if both are empty, all three stay 0.
            if (null != configTableBean.info && configTableBean.info.size != 0) {
                startAddr = (configTableBean.info[0] as AFC).a
                count = (configTableBean.info[0] as AFC).c
                singleQuantity = (configTableBean.info[0] as AFC).f
            } else if (null != configTableBean.biz && configTableBean.biz.size != 0) {
                startAddr = (configTableBean.biz[0] as AFC).a
                count = (configTableBean.biz[0] as AFC).c
                singleQuantity = (configTableBean.biz[0] as AFC).f
            }
        }
        val command = LinKitProtocol.getModiModel(
            id, startAddr,
            count, singleQuantity
        )
        val linkitCommand = LinkitCommand(
            command
        )
        // A 5 s timeout; when it expires, commandTimeOut logs UNKNOW for this id and keeps the
        // scan going.
        linkitCommand.timeOut = 5000
        getConnecter()?.sendCommand(linkitCommand)
    }

    // Advances to the next Modbus id covered by the config table: -1 without a table, -2 once past the last id.
    private val currentModbusId: Int
        get() {
            // An empty table yields -1, which sendScanCommand reports as the no-inverter tip.
            if (mConfigTable!!.size == 0) {
                mCurrentId = -1
                return mCurrentId
            }
            var min = 0
            var max = 0
            for (configTableBean in mConfigTable) {
                for (bean in configTableBean!!.idL) {
                    val s = bean!!.s
                    val e = bean.e
                    // Zero serves as the "unset" marker for min and max, so a range starting or
                    // ending at 0 is overwritten by later ranges.
                    if (0 == min || min > s) {
                        min = s
                    }
                    if (0 == max || max < e) {
                        max = e
                    }
                }
            }
            // Past the highest end the scan is finished: -2 is returned and scanning stops. A
            // later call turns -2 into -1 and walks up again from there.
            if (max < ++mCurrentId) {
                mCurrentId = -2
                mIsScaning = false
                return mCurrentId
            }
            for (configTableBean in mConfigTable) {
                for (bean in configTableBean!!.idL) {
                    val s = bean!!.s
                    val e = bean.e
                    if (s <= mCurrentId && mCurrentId <= e) {
                        return mCurrentId
                    }
                }
            }
            // An id outside every range is skipped by calling the getter again, which increments
            // once more. With ranges [1..3] and [10..12], after 3 the ids 4 to 9 are passed over
            // one call each and 10 is returned.
            return currentModbusId
        }

    private fun pauseScan() {
        // Only the flag and the queued posts are cleared; mCurrentId stays where it is, so the
        // next start goes on from the following id.
        mIsScaning = false
        mHandler.removeCallbacksAndMessages(null)
    }

    private val mTcpReceive: TcpReceiveInterface = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            val lastCommandType = LinKitProtocol.getAgentCommandType(lastSendCommand)
            // A restart-in-progress reply shows loading; a started reply reloads everything with
            // mget-all and then sends show.
            if (LinKitProtocol.isStartRestart(retData)) {
                context?.let {
                    it.showLoading()
                }
            } else if (LinKitProtocol.isStarted(retData)) {
                context?.let {
                    it.showTipsByDialog("Device reboot success...", null)
                }
                sendGetAll()
                sendShowCommand()
            }

            if (LinKitProtocol.isQueryInverter(retData)) {
                val content = LinKitProtocol.getDataContent(retData)
                try {
                    synchronized(this) {
                        // The reply is booked to mCurrentId, the id of the last scan command sent;
                        // the cached bean is missing only if sendScanCommand's lookup returned
                        // null.
                        val pId = getConfigTableBeanbyId(mCurrentId)!!.pId
                        var bean = mCacheRegisterMap[pId]
                        if (null == bean) {
                            presenter!!.onAddScanData(mCurrentId, "Null")
                        } else {
                            val protocol = AppUtils.onChangeString(content)
                            val responseArray =
                                protocol.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            // The value is the fifth space-separated token, cut at the first CRLF;
                            // a shorter reply throws and is logged as UNKNOW in the catch below.
                            val result = responseArray[4].split("\r\n".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()
                            val data = result[0]
                            var isShowEnumName = false
                            // Type "5" maps the hex value to an enum name. For example, data
                            // "000A" parses to "10", and each enum whose value is "10" adds a row
                            // with its name; if none matches, the raw hex is shown.
                            if (bean.getType() == "5") {
                                val dataStr =
                                    "" + java.lang.Integer.parseInt(data, 16)
                                for (enumValue in bean.getEnumValues()) {
                                    if (enumValue.value == dataStr) {
                                        isShowEnumName = true
                                        presenter!!.onAddScanData(
                                            mCurrentId,
                                            enumValue.name
                                        )
                                    }
                                }
                                if (!isShowEnumName) {
                                    presenter!!.onAddScanData(mCurrentId, data)
                                }
                            } else {
                                // Other types turn the hex text into bytes and show them as a
                                // string.
                                val hexSum = AppUtils.onChangeString(
                                    CommApi.hexStrToByteArray1(data)
                                )
                                presenter!!.onAddScanData(mCurrentId, hexSum)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any parse or lookup failure still adds one row, so the scan does not stall
                    // on a bad reply.
                    presenter!!.onAddScanData(mCurrentId, UNKNOW)
                }
                if (mIsScaning) {
                    // The next id is queued 500 ms after each handled query reply, which keeps a
                    // single command in flight at a time.
                    mHandler.postDelayed({ sendScanCommand() }, 500)
                }
            } else if (Arrays.equals(
                    lastSendCommand,
                    LinKitProtocol.getSaveCommand()
                )
            ) {
            }
            if (LinKitProtocol.isOkResponse(retData)) {
                // After an OK reply to a command of agent type 16, the MQTT reconnect status is
                // queried.
                if (16 == lastCommandType) {
                    sendTestMqttStatus()
                }
            }
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {}
        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            val type = LinKitProtocol.getAgentCommandType(lastSendCommand)
            // Only timeouts of agent type 9 are handled; the stuck command is popped from the
            // queue so later commands can be sent.
            if (9 == type) {
                val connecter = getConnecter()
                if (connecter != null) {
                    connecter.popCommand()
                }

                // While visible, the timed-out id is logged as UNKNOW and the scan continues the
                // same way it does after a reply.
                if (isSupportVisible()) {
                    presenter!!.onAddScanData(mCurrentId, UNKNOW)

                    if (mIsScaning) {
                        mHandler.postDelayed({ sendScanCommand() }, 500)
                    }
                }
            }

        }
    }

}
