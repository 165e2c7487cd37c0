/*
 * Turns gateway configuration values read through Analysis into display rows, builds LinkitCommand
 * objects that go out through a Connecter, and hands every result to the attached
 * NewGTwoConfigFlexGatewayView. A Modbus ID scan starts in parseModmList, which fills mModbusRange
 * and resets mCurrentId. sendCommmand then takes the next ID from getCurrentModbusId() and passes
 * it to the view, and sendScanCommand builds the read request for an ID. oldServerInfoList is
 * filled by onTestConnection and later shown by doTestStatus. The log helpers turn the accumulated
 * rows into a SendHandleLogBean that is posted over HTTP or written to a text file.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import androidx.fragment.app.FragmentManager
import com.dordatia.MyApplication
import com.dordatia.operator.Event.ConfigFlexSendCommandEventBus
import com.dordatia.operator.Event.EditInverterBaudRateEventBus
import com.dordatia.operator.Event.RebootLinkEventBus
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.ConfigTableBean.IDL
import com.dordatia.operator.bean.EditDHCPBean
import com.dordatia.operator.bean.LinkStatusBean
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean
import com.dordatia.operator.bean.ScanDaisyChainBean
import com.dordatia.operator.bean.SendHandleLogBean
import com.dordatia.operator.bean.SendHandleLogValueBean
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.common.Constant
import com.dordatia.operator.common.SPUtils
import com.dordatia.operator.dialog.LinkitSettingDialog
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.httpservice.resultbean.ServerConfig
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.ui.activity.linkit.LinkitMainActivity
import com.dordatia.operator.ui.fragment.linkit.NewConfigFlexGatewayScanFragment
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewGTwoConfigFlexGatewayView
import com.google.gson.Gson
import com.kcode.bottomlib.BottomDialog
import de.greenrobot.event.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException

class NewGTwoConfigFlexGatewayPresenter(context: Context) : BasePresenter<NewGTwoConfigFlexGatewayView>(context) {
    /**
     * Last Modbus ID handed out by the no-argument getCurrentModbusId. It is set to 0 by
     * parseModmList and when the walk passes the highest range end, so the next ID returned is 1
     * or the start of a range.
     */
    private var mCurrentId = 0
    /**
     * Each entry is a "start end" string built by parseModmList; getCurrentModbusId reads only its
     * first two space-separated tokens.
     */
    private var mModbusRange = ArrayList<String>()
    /**
     * Replaced with a new list on every call of the two-argument getCurrentModbusId, so it only
     * holds the ranges from the latest call.
     */
    var idList = ArrayList<IDL>()

    /**
     * Snapshot of the mqtt0.server values taken by onTestConnection before it may set a new
     * server; doTestStatus shows this snapshot as the Server row.
     */
    var oldServerInfoList = ArrayList<String>()

    override fun attachView(mvpView: NewGTwoConfigFlexGatewayView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * 查询ser0.line属性
     */
    fun onAttrValue(): String {
        // The cast and the two index reads assume ser0.line yields at least two values; for values
        // ["a", "b"] the result is "a b".
        val list = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
        return String.format("%s %s", list[0], list[1])
    }

    /**
     * 编辑配置项
     */
    fun onShowRate(
        manager: FragmentManager,
        firstKey: String,
        secondKey: String,
        attrValue: String
    ) {
        // The first attribute name decides which value list the dialog shows when it opens.
        val listAttr = Analysis.getInstance().getAttrsNameForShow(firstKey, secondKey)
        val listOfItems = Analysis.getInstance().getAttrValues(firstKey, secondKey, listAttr[0])

        // The current value is split into parts so the dialog can preselect them; for uinterval
        // the whole value is kept as one element and the only tab is labelled "Upload Interval".
        var value = Analysis.getInstance().splitAttrValues("line", attrValue)
        val listAttrs = ArrayList<String>()
        if ("uinterval" == secondKey) {
            value = arrayOf(attrValue)
            listAttrs.add("Upload Interval")
        } else {
            listAttrs.addAll(listAttr)
        }
        val dialog = BottomDialog.newInstance("Edit", listOfItems, listAttrs)
        dialog.setFirstKey(firstKey)
        dialog.setSecondKey(secondKey)
        dialog.show(manager, value)
        // The callbacks read the keys back from the dialog instead of using the method parameters,
        // so they follow whatever keys the dialog holds when clicked.
        dialog.setListener(object : BottomDialog.OnClickListener {
            override fun tagClick(position: Int) {
                // Switching tabs reloads the choices for the attribute at that position and keeps
                // the tab index in the dialog.
                val changeTablist = listAttr[position]
                val firstKey = dialog.getFirstKey()
                val secondKey = dialog.getSecondKey()
                val list = Analysis.getInstance().getAttrValues(firstKey, secondKey, changeTablist)
                dialog.changeItems(list, position)
            }

            override fun okClick(selectedArray: Array<String>) {
                // An empty selection closes nothing and posts no events.
                if (selectedArray.isEmpty()) {
                    return
                }
                val firstKey = dialog.getFirstKey()
                val secondKey = dialog.getSecondKey()
                var packageStr = Analysis.getInstance().packageValues(secondKey, selectedArray)
                // Only the five listed labels are turned into seconds, e.g. "5 minutes" becomes
                // "300"; any other packed string is sent as it is.
                if ("uinterval" == secondKey && packageStr != null) {
                    when (packageStr) {
                        "1 minutes" -> packageStr = "60"
                        "2 minutes" -> packageStr = "120"
                        "5 minutes" -> packageStr = "300"
                        "10 minutes" -> packageStr = "600"
                        "30 minutes" -> packageStr = "1800"
                    }
                }
                // Three events are posted in this order: the edited value, the set command for the
                // "firstKey.secondKey" key with the same value, and a reboot request.
                EventBus.getDefault().post(EditInverterBaudRateEventBus(true, packageStr))
                EventBus.getDefault().post(ConfigFlexSendCommandEventBus("$firstKey.$secondKey", packageStr))
                EventBus.getDefault().post(RebootLinkEventBus(true))
            }

            override fun itemClick(position: Int) {
            }
        })
    }

    /**
     * 获取内容列表
     */
    fun onContentList(maps: Map<String, String>,status: String) {
        // Rows are added in a fixed order: a time-stamped header, model, SN, hardware, MAC,
        // firmware, status, time zone, server, IP address and baud rate, and the whole list is
        // then passed to the view.
        val list = ArrayList<NewConfigFlexGatewayIndexBean>()
        val bean = NewConfigFlexGatewayIndexBean()
        bean.setName("-- ${context.getString(R.string.fgmain_show_status)}")
        bean.setValue(CommApi.getCurrentTimeZoneTime() + " --")
        list.add(bean)

        val bean2 = NewConfigFlexGatewayIndexBean()
        bean2.setName(context.getString(R.string.common_model))
        bean2.setValue(maps["Model"])
        list.add(bean2)

        val bean3 = NewConfigFlexGatewayIndexBean()
        bean3.setName(context.getString(R.string.lcd_sn))
        bean3.setValue(maps["SN"])
        list.add(bean3)

        val bean4 = NewConfigFlexGatewayIndexBean()
        bean4.setName( context.getString(R.string.fgmain_hardware))
        bean4.setValue(maps["Hardware Ver"])
        list.add(bean4)

        // The MAC entry must be present in the map; the non-null assertion throws when it is
        // missing.
        val mac = maps["MAC"]!!
        val sb = StringBuffer()
        // A colon follows every odd index except the last character, so "A1B2C3" becomes
        // "A1:B2:C3" (colons after indices 1 and 3, none after 5).
        for (i in mac.indices) {
            sb.append(mac[i])
            if (i % 2 != 0 && i != mac.length-1) {
                sb.append(":")
            }
        }

        val bean5 = NewConfigFlexGatewayIndexBean()
        bean5.setName(context.getString(R.string.config_flex_gateway_mac))
        bean5.setValue(sb.toString())
        list.add(bean5)

        val sb_ = StringBuffer()

        val bean6 = NewConfigFlexGatewayIndexBean()
        bean6.setName(context.getString(R.string.common_firmware))
        bean6.setValue(maps["Firmware Ver"])
        list.add(bean6)

        val bean7 = NewConfigFlexGatewayIndexBean()
        bean7.setName(context.getString(R.string.fgmain_status))
        // Type 1 on the status row is a display marker read by the view.
        bean7.setType(1)
        bean7.setValue(status)
        list.add(bean7)

        val bean8 = NewConfigFlexGatewayIndexBean()
        bean8.setName(context.getString(R.string.sitedetail_timeZone))
        // The time zone must parse as an integer or parseInt throws; non-negative values get a
        // plus sign, so "8" shows "GMT +8" and "-5" shows "GMT -5".
        bean8.setValue("GMT " + if (Integer.parseInt(Analysis.getInstance().getTimeZone()) >= 0) "+" + Analysis.getInstance().getTimeZone() else Analysis.getInstance().getTimeZone())
        list.add(bean8)

        // Server values are joined with trailing spaces and then trimmed, so ["a", "b"] shows "a
        // b"; an empty list shows "- -".
        val list_server = Analysis.getInstance().getKeyValues("mqtt0", "server") as List<String>
        var tempStr = ""
        var displayServer = ""
        if (list_server.isNotEmpty()) {
            for (i in list_server) {
                tempStr += "$i "
            }
            displayServer = tempStr
        } else {
            displayServer = "- -"
        }
        val bean9 = NewConfigFlexGatewayIndexBean()
        bean9.setName(context.getString(R.string.fgmain_server))
        bean9.setValue(displayServer.trim { it <= ' ' })
        list.add(bean9)

        val ipAddressBean = NewConfigFlexGatewayIndexBean()
        ipAddressBean.setName(context.getString(R.string.common_eth_ipaddr))
        // This row always shows the fixed text "DHCP enabled", whatever the device reports.
        ipAddressBean.setValue("DHCP enabled")
        list.add(ipAddressBean)

        val listT = Analysis.getInstance().getKeyValues("ser0", "line")
        listT as ArrayList<String>

        // Same two-value format and the same at-least-two-values assumption as onAttrValue.
        val rate = String.format("%s %s", listT[0], listT[1])
        val baudRateBean = NewConfigFlexGatewayIndexBean()
        baudRateBean.setName(context.getString(R.string.fgmain_inv_baud_rate))
        baudRateBean.setValue(rate)
        list.add(baudRateBean)

        getMvpView().onContentList(list)
    }

    fun onScan(mIsScaning: Boolean, mCurrentId: Int) {
        // The flag is inverted: when no scan is running the view is told to start one, otherwise
        // to stop.
        if (!mIsScaning) {
            getMvpView().onScan(true)
        } else {
            //取消扫描
            getMvpView().onScan(false)
        }
    }

    /**
     * 扫描
     */
    @Synchronized fun sendScanCommand(connecter: Connecter, isScaning: Boolean, toSendId: Int, mCacheRegisterMap: HashMap<Int, RegisterBean> ) {
        // Local copy so the -2 branch can clear the flag before it is reported back to the view at
        // the end.
        var isScaning = isScaning
        // -1 means no ID ranges are configured and -2 means the walk passed the highest range end,
        // both as returned by getCurrentModbusId; any other value is a real ID, read only while
        // scanning.
        when (toSendId) {
            -1 -> {
                getMvpView().onNotModbusId()
            }
            -2 -> {
                getMvpView().onAddScanData(null, context.getString(R.string.scan_modbus_id_done))
                getMvpView().onScanDone()
                isScaning = false
            }
            else -> {
                if (isScaning) {
                    //查询
                    //执行扫描
                    val configTableBean = getConfigTableBeanbyId(toSendId)
                    // Register definitions are cached per protocol ID in the caller's map; the
                    // first lookup loads one through CommonUtil and stores it for later IDs of the
                    // same protocol.
                    var mRegisterBean = mCacheRegisterMap[configTableBean.getpId()]

                    if (mRegisterBean == null) {
                        mRegisterBean = CommonUtil.getModelRegisterBean(null, configTableBean.getpId())
                        mCacheRegisterMap[configTableBean.getpId()] = mRegisterBean
                    }

                    val startAddress: Int
                    val registersCount: Int
                    val functionRead: Int

                    // A register definition with a non-empty ID wins: its size is halved by
                    // integer division, so size 4 gives 2 registers and the read-multiple
                    // function, while size 2 or 3 gives 1 register and the read-one function.
                    if (mRegisterBean != null && !TextUtils.isEmpty(mRegisterBean.getId())) {
                        startAddress = mRegisterBean.getStartAddr()!!
                        val modeSize = mRegisterBean.getSize()!!
                        registersCount = modeSize / 2
                        functionRead = if (registersCount == 1) {
                            Integer.parseInt(mRegisterBean.getReadOne())
                        } else {
                            Integer.parseInt(mRegisterBean.getReadMultiple())
                        }
                    } else {
                        // Without a register definition the first info entry is used, then the
                        // first biz entry, and with neither the read is built with address, count
                        // and function all 0.
                        if (configTableBean.getInfo() != null && configTableBean.getInfo().size != 0) {
                            startAddress = configTableBean.getInfo()[0].a
                            registersCount = configTableBean.getInfo()[0].c
                            functionRead = configTableBean.getInfo()[0].f
                        } else if (configTableBean.getBiz() != null && configTableBean.getBiz().size != 0) {
                            startAddress = configTableBean.getBiz()[0].a
                            registersCount = configTableBean.getBiz()[0].c
                            functionRead = configTableBean.getBiz()[0].f
                        } else {
                            startAddress = 0
                            registersCount = 0
                            functionRead = 0
                        }
                    }
                    // The read request is sent with a 5000 ms timeout.
                    val order = LinKitProtocol.getModiModel(toSendId, startAddress, registersCount, functionRead)
                    val command = LinkitCommand()
                    command.body = order
                    command.setTimeOut(5000)
                    connecter.sendCommand(command)
                }
            }
        }
        // The view always receives the flag and the cache, also for -1 (flag unchanged) and -2
        // (flag false).
        getMvpView().sendScanCommand(isScaning, mCacheRegisterMap)
    }
    /**
     * 发送获取模式指令
     */
    fun sendGetModelCommand(connecter: Connecter,mModbusId : String){
        val zeronetLinkitCommand = LinkitCommand()
        // Sent with a single retry.
        zeronetLinkitCommand.retryTimes = 1
        zeronetLinkitCommand.body = LinKitProtocol.getInverterModelCommand(mModbusId)
        connecter.sendCommand(zeronetLinkitCommand)
    }

    //发送命令
    fun sendCommmand(mIsScaning : Boolean) {
        // Each call consumes one ID, because the no-argument getCurrentModbusId advances
        // mCurrentId.
        val currentModbusId = getCurrentModbusId()
        val mvpView = getMvpView()
        when (currentModbusId) {
            -1 -> {
                getMvpView().onNotModbusId()
            }
            -2 -> {
                getMvpView().onAddScanData(null, context.getString(R.string.scan_modbus_id_done))
                getMvpView().onScanDone()
            }
            else -> {
                getMvpView().onSendCommmand(mIsScaning,currentModbusId)
            }
        }
    }

    /**
     * 创建Id配置
     */
    fun onSendCommandId(connecter: Connecter, toSendId: Int) {
        // Sent with a 4000 ms timeout and the default retry count.
        val order = LinKitProtocol.getGetModi(toSendId)
        val command = LinkitCommand()
        command.body = order
        command.setTimeOut(4000)
        connecter.sendCommand(command)
    }


    /**
     *
     * 递归寻找可用的id
     */
    fun getCurrentModbusId(mIsScaning: Boolean, mCurrentId: Int) {
        // This overload does not touch the mCurrentId field: the parameter shadows it. Ranges are
        // rebuilt from scratch and the result goes to the view instead of being returned.
        var start = 0
        var end = 0
        idList = ArrayList()
        val list = Analysis.getInstance().getKeyValues("ser0", "dp") as List<String>
        // A first value of "none" means no ports, which leaves idList empty.
        if (list.isNotEmpty() && "none" != list[0]) {
            for (portId in list.indices) {
                val dpString = list[portId]
                if (Analysis.getInstance().supportListAttr(dpString)) {
                    val modelList = Analysis.getInstance().getKeyValues(dpString, "List")
                    Gson().toJson(modelList)
                    val list2 = modelList as List<String>
                    for (i in list2.indices) {
                        val modbus = list2[i]
                        val idl = IDL()
                        // The literal split on one space keeps empty tokens; every token used must
                        // parse as an integer or parseInt throws.
                        val modbusArray = modbus.split(" ").toTypedArray()
                        if (modbusArray.isNotEmpty()) {
                            // One token gives a single-ID range; with two or three tokens the
                            // first two are start and end.
                            if (1 == modbusArray.size) {
                                idl.setS(Integer.parseInt(modbusArray[0]))
                                idl.setE(Integer.parseInt(modbusArray[0]))
                            } else if (2 == modbusArray.size) {
                                idl.setS(Integer.parseInt(modbusArray[0]))
                                idl.setE(Integer.parseInt(modbusArray[1]))
                            } else if (3 == modbusArray.size) {
                                idl.setS(Integer.parseInt(modbusArray[0]))
                                idl.setE(Integer.parseInt(modbusArray[1]))
                            }
                            idList.add(idl)
                        }
                    }
                }
            }
        }

        // With no ranges the view gets -1 and scanning keeps its passed state.
        if (idList.size == 0) {
            getMvpView().getCurrentModbusId(mIsScaning, -1)
            return
        }

        // Finds the lowest start and highest end across all ranges, with 0 standing for not yet
        // set.
        for (idl in idList) {
            val tStart = idl.getS()
            val tEnd = idl.getE()

            if (start == 0) {
                start = tStart
            } else {
                if (start > tStart) start = tStart
            }
            if (end == 0) {
                end = tEnd
            } else {
                if (end < tEnd) end = tEnd
            }
        }

        // Past the highest end the view gets -2 and the scanning flag is forced to false.
        if (end < mCurrentId + 1) {
            getMvpView().getCurrentModbusId(false, -2)
            return
        }

        // The first range holding the next ID wins. With ranges 1–3 and 10–12 and current 3, ID 4
        // is in neither range, so the method recurses with 4, 5 and so on until it recurses with 9
        // and finds 10; every step rebuilds idList, and the recursion depth equals the length of
        // the gap.
        for (j in idList) {
            val jStart = j.getS()
            val jEnd = j.getE()
            if (jStart <= mCurrentId + 1 && mCurrentId + 1 <= jEnd) {
                getMvpView().getCurrentModbusId(mIsScaning, mCurrentId +1)
                return
            }
        }
        getCurrentModbusId(mIsScaning, mCurrentId +1)


    }

    /**
     * Uses the shared field state: it returns -1 when no ranges are parsed and -2 after passing
     * the highest end, with mCurrentId reset to 0. Otherwise it returns the next ID that lies in
     * some range.
     */
    fun getCurrentModbusId(): Int {
        if (mModbusRange.size == 0) {
            return -1
        }

        var start = 0
        var end = 0
        for (str in mModbusRange) {
            // Entries must have at least two tokens; parseModmList writes single IDs and
            // non-numeric second tokens as "x x" so that strArray[1] exists.
            val strArray = str.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val tStart = Integer.valueOf(strArray[0])
            val tEnd = Integer.valueOf(strArray[1])

            if (start == 0) {
                start = tStart
            } else {
                if (start > tStart) start = tStart
            }
            if (end == 0) {
                end = tEnd
            } else {
                if (end < tEnd) end = tEnd
            }
        }

        // The increment comes before the end check, so after a reset the first ID tried is 1, and
        // IDs are handed out in increasing order.
        mCurrentId++
        if (end < mCurrentId) {
            mCurrentId = 0
            return -2
        }

        for (str in mModbusRange) {
            val strArray = str.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val tStart = Integer.valueOf(strArray[0])
            val tEnd = Integer.valueOf(strArray[1])
            if (tStart <= mCurrentId && tEnd >= mCurrentId) {
                return mCurrentId
            }
        }
        // IDs in a gap between ranges are skipped by recursion, e.g. ranges "1 3" and "10 12":
        // after 3 the calls move through 4 to 9 and return 10.
        return getCurrentModbusId()
    }

    /**
     * 解析MODBUS ID 范围
     */
    fun parseModmList(mIsScaning: Boolean) {
        // Resets the walk and rebuilds all ranges, then hands out the first ID through
        // sendCommmand, so a new scan always starts from the lowest ID.
        mCurrentId = 0
        mModbusRange = ArrayList()
        //获取模式模块name
        val list = Analysis.getInstance().getKeyValues("ser0", "dp") as List<String>
        if (list.isNotEmpty() && "none" != list[0]) {
            for (portId in list.indices) {
                val dpString = list[portId]
                if (Analysis.getInstance().supportListAttr(dpString)) {
                    val list2 = Analysis.getInstance().getKeyValues(dpString, "List") as List<String>
                    for (i in list2.indices) {
                        val modbus = list2[i]
                        // The regex split drops trailing empty tokens, so a value with a trailing
                        // space still counts as one or two tokens.
                        val modbusArray = modbus.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        var finalModbus = ""
                        if (modbusArray.isNotEmpty()) {
                            if (1 == modbusArray.size) {
                                // A single ID becomes a range with equal ends, e.g. "7" becomes "7
                                // 7".
                                finalModbus = modbusArray[0] + " " + modbusArray[0]//只有1个,则结束Id等于开始id
                            } else if (2 == modbusArray.size) {
                                // The second token is kept only if it parses as an integer: "5 9"
                                // stays "5 9", while "5 abc" becomes "5 5".
                                finalModbus = modbusArray[0]
                                val t = modbusArray[1]
                                try {
                                    Integer.parseInt(t)
                                    finalModbus += " $t"
                                } catch (e: Exception) {
                                    finalModbus = modbusArray[0]
                                    finalModbus += " " + modbusArray[0]
                                }

                            } else if (3 == modbusArray.size) {
                                // With three tokens the third is ignored.
                                finalModbus = modbusArray[0] + " " + modbusArray[1]
                            }
                            mModbusRange.add(finalModbus)
                        }
                    }

                }
            }
        }
        sendCommmand(mIsScaning)
    }

    fun onAddScanBean(id: Int?, str: String) {
        val bean = NewConfigFlexGatewayIndexBean()
        // A null ID gives an empty name and an ID of 0 in the row.
        bean.setName(if (id == null) "" else "ID" + id )
        bean.setValue(str)
        bean.setScan(true)
        bean.setTitle(str)
        bean.setNameType(1)
        // The row gets type 1 only when the text equals the UNKNOW value, which is read from a
        // newly constructed scan fragment.
        bean.setType(if (str==NewConfigFlexGatewayScanFragment().UNKNOW) 1 else 0)
        bean.setId(id?:0)
        getMvpView().onAddScanBean(bean)
    }


    fun getConfigTableBeanbyId(id: Int): ConfigTableBean {
        // Returns the first table whose ID ranges include id at either end; a null range list
        // counts as empty.
        val list = Analysis.getInstance().getConfigTable()
        for (configTableBean in list) {
            for (idl in configTableBean.getIdL() ?: emptyList()) {
                val tStart = idl.getS()
                val tEnd = idl.getE()
                if (tStart <= id && id <= tEnd) {
                    return configTableBean
                }
            }
        }
        // No match yields a new, empty bean rather than null.
        return ConfigTableBean()
    }

    fun onStartTest(connecter: Connecter) {
        // Queries mqtt0.reconnSta with one retry; onCheckStatus calls this again when a reply is
        // too short.
        val zeronetLinkitCommand = LinkitCommand(LinKitProtocol.getGetCommand("mqtt0.reconnSta"))
        zeronetLinkitCommand.retryTimes = 1
        connecter.sendCommand(zeronetLinkitCommand)
    }

    /**
     * 处理状态结果
     */
    fun handleStatusResult(connecter: Connecter, retData: ByteArray, isStart: Boolean) {
        // The reply payload is extracted and converted to a string; an encoding failure is only
        // printed and no status is reported.
        val retContent = LinKitProtocol.getDataContent(retData)
        try {
            onCheckStatus(connecter, AppUtils.onChangeString(retContent), isStart)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    /**
     * 检测状态
     */
    fun onCheckStatus(connecter: Connecter, mqtt_status: String, isStart: Boolean) {
        // A missing or short reply (12 characters or fewer) triggers another status query instead of
        // parsing. The first 12 characters are always skipped.
        if (TextUtils.isEmpty(mqtt_status) || mqtt_status.length <= 12) {
            onStartTest(connecter)
            return
        }
        val statusMap = HashMap<String, String>()
        val linkStatusBean = LinkStatusBean()
        // The rest of the reply is split on spaces. If the first token starts with "Sta", the
        // second token is the status. Otherwise tokens are "key:value" pairs, and the first
        // token's part before the colon is the status: "up Type:x IP4:y" gives Sta "up", Type "x"
        // and IP4 "y".
        val hostPort = mqtt_status.substring(12, mqtt_status.length)
        val array = hostPort.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (array[0].startsWith("Sta")) {
            statusMap["Sta"] = array[1]
        } else {
            for (i in array.indices) {
                val str = array[i]
                // Empty tokens from repeated spaces are skipped.
                if (str.isEmpty()) continue
                val strArray = str.split(":".toRegex()).toTypedArray()
                if (i == 0) {
                    statusMap["Sta"] = strArray[0]
                } else {
                    statusMap[strArray[0]] = strArray[1]
                }
            }
        }

        linkStatusBean.setSta(statusMap["Sta"])
        linkStatusBean.setType(statusMap["Type"])
        linkStatusBean.setIP4(statusMap["IP4"])
        linkStatusBean.setMask(statusMap["Mask"])
        linkStatusBean.setGateway(statusMap["Gateway"])
        linkStatusBean.setDNS1(statusMap["DNS1"])
        linkStatusBean.setDNS2(statusMap["DNS2"])
        linkStatusBean.setMac(statusMap["Mac"])
        // The second argument tells the view whether the reply used the leading "Sta" form.
        getMvpView().onCheckStatus(linkStatusBean, array[0].startsWith("Sta"))
    }

    fun sendTestMqttStatus(connecter: Connecter) {
        val zeronetLinkitCommand = LinkitCommand(LinKitProtocol.getGetCommand("mqtt0.reconnSta"))
        zeronetLinkitCommand.retryTimes = 1
        connecter.sendCommand(zeronetLinkitCommand)
    }

    fun onCheckB4EActivate(connecter: Connecter) {
        // Sent with the default retry settings.
        val command = LinkitCommand(LinKitProtocol.getActivatedStatusCommand())
        connecter.sendCommand(command)
    }

    fun onTestConnection(connecter: Connecter, activity: LinkitMainActivity ) {
        // The snapshot is replaced only when values exist, so an empty read keeps the previous
        // snapshot for doTestStatus.
        val serverInfo = Analysis.getInstance().getKeyValues("mqtt0", "server")  as ArrayList<String>
        if (serverInfo.size > 0) {
            oldServerInfoList.clear()
            oldServerInfoList.addAll(serverInfo)
        }
        val tempServer: String
        // With no server or "none", the host from stored preferences is set on the device, saved
        // into Analysis and mqtt0 is read again before the reconnect.
        if (serverInfo.isEmpty() || "none" == serverInfo[0]) {
            val serverConfig = getServerConfig()
            tempServer = serverConfig.getHost()
            val zeronetLinkitCommand0 = LinkitCommand(LinKitProtocol.getSetCommand("mqtt0.server $tempServer"))
            zeronetLinkitCommand0.retryTimes = 1
            connecter.sendCommand(zeronetLinkitCommand0)
            Analysis.getInstance().saveKeyInfos("mqtt0", "server", tempServer)
            connecter.sendCommand(LinkitCommand(LinKitProtocol.getGetCommand("mqtt0")))
        } else {
            // Otherwise the first two values are joined, so ["a", "b", "c"] gives "a b".
            tempServer = serverInfo.take(2).joinToString(" ")
        }
        // The reconnect is sent in both cases, with one retry, and a loading state is shown until
        // the view hears back.
        val zeronetLinkitCommand = LinkitCommand(LinKitProtocol.getSetCommand("mqtt0.reconnect $tempServer"))
        zeronetLinkitCommand.retryTimes = 1
        connecter.sendCommand(zeronetLinkitCommand)
        getMvpView().showLoading()
    }

    fun getServerConfig(): ServerConfig {
        val serverConfig = ServerConfig()
        // Each preference is read with a default of the expected type; the casts assume any stored
        // value has that type.
        var tempData = SPUtils.get(MyApplication.getInstance(), Constant.MQTT_SERVER, "")
        serverConfig.setHost(tempData as String)
        tempData = SPUtils.get(MyApplication.getInstance(), Constant.SUNS_ENA, false)
        serverConfig.setSunsEn(tempData as Boolean)
        tempData = SPUtils.get(MyApplication.getInstance(), Constant.SUNS_INTV, 0)
        serverConfig.setSunsIntv(tempData as Int)
        tempData = SPUtils.get(MyApplication.getInstance(), Constant.SUNS_PSD, "")
        serverConfig.setSunsPwd(tempData as String)
        tempData = SPUtils.get(MyApplication.getInstance(), Constant.SUNS_USER, "")
        serverConfig.setSunsUser(tempData as String)
        tempData = SPUtils.get(MyApplication.getInstance(), Constant.SUNS_URL, "")
        serverConfig.setSunsURL(tempData as String)
        return serverConfig
    }

    /**
     * Distinct values are collected in first-seen order, then the beans for each value are grouped
     * under a title of that value; the last value, the closing row of a finished scan, is left out.
     */
    fun onCheckScanList(list: ArrayList<NewConfigFlexGatewayIndexBean>) {
        // Values ["A", "A", "B", "done"] give distinct values ["A", "B", "done"] and groups A with
        // two rows and B with one.
        val tempList = ArrayList<String>()
        for (i in 0 until list.size) {
            var count = 0
            for (j in 0 until tempList.size) {
                if (list[i].getValue() == tempList[j]) {
                    count++
                }
            }
            if (count == 0) {
                tempList.add(list[i].getValue())
            }
        }

        val daisyChainBeanList = ArrayList<ScanDaisyChainBean>()

        // At least two distinct values are needed for any group; with one the view gets an empty
        // list.
        val last = tempList.size - 1
        if (last > 0) {
            for (i in 0 until last) {
                val daisyChainBean = ScanDaisyChainBean()
                daisyChainBean.setTitle(tempList[i])
                val tempTList = ArrayList<NewConfigFlexGatewayIndexBean>()
                for (newIndex in list.indices) {
                    if (tempList[i] == list[newIndex].getValue()) {
                        tempTList.add(list[newIndex])
                    }
                }
                daisyChainBean.setList(tempTList)
                daisyChainBeanList.add(daisyChainBean)
            }
        }

        getMvpView().onCheckScanList(daisyChainBeanList)
    }

    fun sendGetAll(connecter: Connecter) {
        // Pending commands are dropped first, so the full read goes out without waiting behind
        // them; it uses one retry.
        connecter.clearCommndQueue()
        val allCmd = LinkitCommand()
        allCmd.retryTimes = 1
        allCmd.body = LinKitProtocol.getMgetAllCommand()
        connecter.sendCommand(allCmd)
        getMvpView().showLoading()
    }

    fun sendShowCommand(connecter: Connecter) {
        val cmd0 = LinkitCommand(LinKitProtocol.getShowCommand())
        // Retried up to twice with a 1000 ms delay.
        cmd0.retryTimes = 2
        cmd0.delayMillSeconds = 1000
        connecter.sendCommand(cmd0)
    }

    fun onAddScanData(id: Int?, str: String) {
        val bean = NewConfigFlexGatewayIndexBean()
        bean.setName(if (id == null) "" else "ID$id")
        bean.setValue(str)
        bean.setScan(true)
        bean.setTitle(str)
        bean.setNameType(1)
        // Same as onAddScanBean, except that type 1 also marks the NULL value from the scan
        // fragment.
        bean.setType(if (str==NewConfigFlexGatewayScanFragment().UNKNOW||str==NewConfigFlexGatewayScanFragment().NULL) 1 else 0)
        bean.setId(id?:0)
        getMvpView().onAddScanBean(bean)
    }

    fun doTestStatus(firstList: ArrayList<NewConfigFlexGatewayIndexBean>, linkStatusBean: LinkStatusBean, status: String) {
        // Rows are appended to the caller's list, and IP, mask, gateway and DNS come from the
        // server info map in Analysis.
        val statusMap = Analysis.getInstance().getServerInfoList()

        val bean6 = NewConfigFlexGatewayIndexBean()
        bean6.setName("-- Test")
        bean6.setType(1)
        bean6.setValue(CommApi.getCurrentTimeZoneTime() + " --")
        bean6.setType(0)
        firstList.add(bean6)

        val statusBean = NewConfigFlexGatewayIndexBean()
        statusBean.setName("Status")

        // Type 2 marks a status equal to the localized connected text; any other status gets type
        // 1.
        statusBean.setType(if(status==context.getString(R.string.config_flex_connected)) 2 else 1)
        statusBean.setValue(status)
        firstList.add(statusBean)

        var tempServer = ""
        // The Server row shows the snapshot from onTestConnection, or "- -" when none was taken.
        if (oldServerInfoList.isNotEmpty()) {
            for (i in oldServerInfoList.indices) {
                tempServer += oldServerInfoList[i] + " "
            }
        } else {
            tempServer = "- -"
        }

        val bean0 = NewConfigFlexGatewayIndexBean()
        bean0.setName("Server")
        bean0.setValue(tempServer.trim { it <= ' ' })
        firstList.add(bean0)

        val bean = NewConfigFlexGatewayIndexBean()
        bean.setName("IP Address")
        bean.setValue(statusMap["Ip Address"])
        firstList.add(bean)

        val bean1 = NewConfigFlexGatewayIndexBean()
        bean1.setName("Mask")
        bean1.setValue(statusMap["Mask"])
        firstList.add(bean1)

        val bean2 = NewConfigFlexGatewayIndexBean()
        bean2.setName("Gateway")
        bean2.setValue(statusMap["Gateway"])
        firstList.add(bean2)

        val bean3 = NewConfigFlexGatewayIndexBean()
        bean3.setName("DNS")
        bean3.setValue(statusMap["DNS1"])
        firstList.add(bean3)

        // The view first gets the status text, then the full row list.
        getMvpView().onContentConnectStatus(status)
        getMvpView().onTestSuccess(firstList)
    }

    fun onAddScanTime(list: ArrayList<NewConfigFlexGatewayIndexBean>) {
        // Appends a time-stamped scan header and passes the same list to the view.
        val bean6 = NewConfigFlexGatewayIndexBean()
        bean6.setName("-- ${context.getString(R.string.fgmain_scan_id)}")
        bean6.setValue(CommApi.getCurrentTimeZoneTime() + " --")
        bean6.setType(0)
        list.add(bean6)
        getMvpView().onTestSuccess(list)
    }

    fun onAddRate(list: ArrayList<NewConfigFlexGatewayIndexBean>, rate: String) {
        // Appends a header and a "To" row with the new rate.
        val bean6 = NewConfigFlexGatewayIndexBean()
        bean6.setName("-- INV Baud Rate")
        bean6.setValue(CommApi.getCurrentTimeZoneTime() + " --")
        bean6.setType(0)
        list.add(bean6)
        val bean4 = NewConfigFlexGatewayIndexBean()
        bean4.setName("To")
        bean4.setValue(rate)
        list.add(bean4)
        getMvpView().onTestSuccess(list)
    }

    fun onAddDHCP(list: ArrayList<NewConfigFlexGatewayIndexBean>, dhcp: EditDHCPBean) {
        // Appends a header followed by the five static address rows from the bean.
        val bean6 = NewConfigFlexGatewayIndexBean()
        bean6.setName("-- DHCP disable")
        bean6.setValue(CommApi.getCurrentTimeZoneTime() + " --")
        bean6.setType(0)
        list.add(bean6)

        val bean = NewConfigFlexGatewayIndexBean()
        bean.setName("IP Address")
        bean.setValue(dhcp.getAddress())
        list.add(bean)

        val bean1 = NewConfigFlexGatewayIndexBean()
        bean1.setName("Mask")
        bean1.setValue(dhcp.getMask())
        list.add(bean1)

        val bean2 = NewConfigFlexGatewayIndexBean()
        bean2.setName("Gateway IP")
        bean2.setValue(dhcp.getGateway())
        list.add(bean2)

        val bean3 = NewConfigFlexGatewayIndexBean()
        bean3.setName("DNS 1")
        bean3.setValue(dhcp.getDns1())
        list.add(bean3)

        val bean4 = NewConfigFlexGatewayIndexBean()
        bean4.setName("DNS 2")
        bean4.setValue(dhcp.getDns2())
        list.add(bean4)
        getMvpView().onTestSuccess(list)
    }

    fun onAddRegister(list: ArrayList<NewConfigFlexGatewayIndexBean>) {
        // This header uses getCurrentTime2 with no trailing marker and leaves the type unset.
        val bean6 = NewConfigFlexGatewayIndexBean()
        bean6.setName("-- Write Register")
        bean6.setValue(CommApi.getCurrentTime2())
        list.add(bean6)

        getMvpView().onTestSuccess(list)
    }

    fun onAddMoudbus(list: ArrayList<NewConfigFlexGatewayIndexBean>, modbuslist: ArrayList<ConfigTableBean>) {
        val bean6 = NewConfigFlexGatewayIndexBean()
        bean6.setName("-- ID Range")
        bean6.setValue(CommApi.getCurrentTimeZoneTime() + " --")
        bean6.setType(0)
        list.add(bean6)
        // Each table becomes one row: its ID ranges formatted as "s" or "s~e" and joined with
        // commas, e.g. (1,1) and (3,5) give "1,3~5", with the device type for its protocol ID as
        // the value.
        for (i in modbuslist.indices) {
            var tempString = ""
            for (j in modbuslist[i].getIdL().indices) {
                val idl = modbuslist[i].getIdL()[j]
                if (idl.getS() == idl.getE()) {
                    tempString += idl.getS()
                } else {
                    tempString += idl.getS().toString() + "~" + idl.getE()
                }
                // A comma goes between entries but not after the last.
                if (modbuslist[i].getIdL().size != j + 1) {
                    tempString += ","
                }

            }
            val bean = NewConfigFlexGatewayIndexBean()
            bean.setName(tempString)
            bean.setValue(getDeviceTypeByProtocol(modbuslist[i].getpId().toString()))
            list.add(bean)
        }
        getMvpView().onTestSuccess(list)

    }


    /**
     * 根據協議獲取產品類型
     */
    private fun getDeviceTypeByProtocol(protocolNum: String): String {
        // An unknown protocol number gives "UnKnow".
        return ProtocolRepository.getDeviceTypeByProtocolNumber(protocolNum) ?: "UnKnow"

    }

    /**
     * 編輯logs
     */
    fun onEditHandleLog(mac: String, model: String, status: String, sn: String, list: ArrayList<NewConfigFlexGatewayIndexBean>) {
        val editBean = SendHandleLogBean()
        // Both the hardware and the app version fields get the app version name.
        editBean.setHardware(CommApi.getAppVersionName(context))
        editBean.setMac(mac)
        // The user name is read from a different SPUtils class than the one used by
        // getServerConfig.
        editBean.setUserName(com.dordatia.g3.common.SPUtils.get(context, Constant.USER_NAME, "") as String)
        editBean.setTimezone(Analysis.getInstance().getTimeZone())
        editBean.setModel(model)
        editBean.setStatus(status)
        editBean.setSn(sn)
        editBean.setAppType("Android")
        editBean.setAppVersion(CommApi.getAppVersionName(context))
        editBean.setOsVersion(Build.VERSION.RELEASE)

        val valueList = ArrayList<SendHandleLogValueBean>()
        // Every row becomes one log value: its name as title and " : " followed by its value as
        // detail.
        for (newBean in list) {
            val bean = SendHandleLogValueBean()
            bean.setTitleString(newBean.getName())
            bean.setDetailString(" : " + newBean.getValue())
            valueList.add(bean)
        }
        editBean.setTestInfoArray(valueList)
        getMvpView().onEditHandleLog(editBean)
    }

    /**
     * 發送logs
     */
    fun onPostEditLog(bean: SendHandleLogBean) {
        getMvpView().showLoading()
        // The request runs on the IO scheduler and its results arrive on the main thread. Both
        // outcomes hide the loading state, a failure shows its message as a toast, and a
        // successful response is otherwise ignored.
        val token = com.dordatia.g3.common.SPUtils.get(context, com.dordatia.g3.common.Constant.USER_TOKEN, "") as String
        MyHttpClient.getInstance(context).onPostEditLog(bean, token).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                getMvpView().hideLoading()
            }, { throwable ->
                getMvpView().hideLoading()
                getMvpView().showToast(throwable.message)
            })
    }

    /**
     * 保存logs到文件
     */
    fun onSaveEditLog(context: String) {
        // The parameter named context holds the text to save and shadows the presenter's context.
        // Files go into a "log" folder under external storage plus APP_PIC_PATH.
        var path = Environment.getExternalStorageDirectory().toString() + File.separator+ Constants.APP_PIC_PATH
        var file = File(path, "log")
        if (!file.exists()) {
            if (!file.mkdirs()) {
                try {
                    file.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        try {
            // Each save uses the current time in milliseconds as its file name, so saves made at
            // different milliseconds produce separate files.
            val f = File(file, "${System.currentTimeMillis()}.txt")
            if (!f.exists()) {
                f.createNewFile()
            }
            val output = FileOutputStream(f)
            try {
                // Kotlin's toByteArray uses UTF-8; write errors are only printed, and the stream
                // is closed in the finally block.
                output.write(context.toByteArray())
            } catch (ex: IOException) {
                ex.printStackTrace()
            } finally {
                output.close()
            }
        } catch (e: Exception) {
            // Any failure creating or opening the file is only printed, so the caller gets no sign
            // that the save failed.
            e.printStackTrace()
        }
    }

    /**
     * 退出linkit
     */
    fun onLinkitQuit(){
        // The dialog cannot be dismissed by cancel gestures; only OK reaches the view's quit
        // handler, and cancel does nothing.
        val dialog = LinkitSettingDialog(context)
        dialog.setCancelAble(false)
        dialog.setContent(context.getString(R.string.linkit_will_disconnect_1))
        dialog.setTitleIcon(R.drawable.ic_link_setting_quit)
        dialog.setOnOkClickListener(object : LinkitSettingDialog.OkOnClickListener {
            override fun onClick() {
                getMvpView().onLinkitQuit()
            }
            override fun onCancel() {

            }
        })
        dialog.setOnCancelListener()
        dialog.showMyDialog()
    }

}
