/*
 * Drives the gateway configuration screens. It turns device data, read from the Analysis singleton
 * and from key/value maps, into rows of NewConfigFlexGatewayIndexBean, builds LinkitCommand
 * objects, queues them on a Connecter and parses the byte replies that callers pass back in.
 * Replies lead to follow-up requests: a status test runs onStartTest, then handleStatusResult,
 * then onCheckStatus, and an MQTT check loops through sendTestMqttStatus and
 * handleMqttStatusResult until the reply is classified as final. Modbus ID scans step through the
 * configured ID ranges with getCurrentModbusId and sendScanCommand, and onCheckScanList groups the
 * results. Results reach the screen through view callbacks, and the only state kept across calls
 * is the cached server list.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.ConfigTableBean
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
import com.dordatia.operator.dialog.LinkitSettingDialog
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.ui.fragment.linkit.NewConfigFlexGatewayScanFragment
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigFlexGatewayView
import com.google.gson.Gson
import com.kcode.bottomlib.BottomDialog

import com.dordatia.operator.Event.ConfigFlexSendCommandEventBus
import com.dordatia.operator.Event.EditInverterBaudRateEventBus
import com.dordatia.operator.Event.RebootLinkEventBus

import de.greenrobot.event.EventBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException

import kotlin.comparisons.compareValues

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Key that tags the status row built in onContentList, so that onNewShowStatus can later find that
 * same row in the list and update it in place.
 */
private const val STATUS = "STATUS"

/**
 * Besides being a presenter, the class is a CoroutineScope backed by a SupervisorJob, under which
 * a failing child job does not cancel its siblings.
 */
class NewConfigFlexGatewayPresenter(context: Context) :
    BasePresenter<NewConfigFlexGatewayView>(context), CoroutineScope by CoroutineScope(SupervisorJob()) {
    /**
     * Last non-empty mqtt0 subserver list seen by onTestConnection. It is kept between calls, so
     * an empty read reuses the earlier entries.
     */
    var oldServerInfoList = arrayListOf<String>()
    override fun attachView(mvpView: NewConfigFlexGatewayView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * Requires the ser0 line list to hold at least two entries; returns the first two joined by a
     * space, e.g. ["a", "b"] gives "a b".
     */
    fun onAttrValue():String{
        val attValue = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
        return String.format("%s %s", attValue[0], attValue[1])
    }

    /**
     * Opens a bottom picker for one attribute of key.secondKey, with one column per attribute name
     * and the current values split from attrValue as the starting selection. It returns without
     * showing anything when the attribute names, the first name or that name's value list is
     * missing.
     */
    fun onShowRate(
        manager: FragmentManager,
        key: String,
        secondKey: String,
        attrValue: String
    ) {
        val attrsNameForShow = Analysis.getInstance().getAttrsNameForShow(key, secondKey) ?: return

        val firstDataList = Analysis.getInstance().getAttrValues(
            key,
            secondKey,
            attrsNameForShow.getOrNull(0) ?: return
        ) ?: return
        // The current value is split as a line attribute whatever secondKey is; the
        // upload-interval case below replaces that split.
        var secondDataList = Analysis.getInstance().splitAttrValues("line", attrValue)
        val titleList = arrayListOf<String>()
        // The upload interval is edited as a single column: the whole current value becomes the
        // selection, and the column title is fixed instead of coming from the attribute names.
        if (secondKey == "uinterval") {
            secondDataList = arrayOf(attrValue)
            titleList.add("Upload Interval")
        } else {
            titleList.addAll(attrsNameForShow.filterNotNull())
        }
        val mBottomDialog = BottomDialog.newInstance("Edit", firstDataList, titleList)
        mBottomDialog.setFirstKey(key)
        mBottomDialog.setSecondKey(secondKey)
        mBottomDialog.show(manager, secondDataList)

        mBottomDialog.setListener(object : BottomDialog.OnClickListener {
            override fun tagClick(position: Int) {
                // Tapping a column header swaps the option list for the values allowed for the
                // attribute at that position. A position past the end of the name list gives a
                // null name.
                val attrName = attrsNameForShow.getOrNull(position)
                val firstKey = mBottomDialog.firstKey
                val secondKey = mBottomDialog.secondKey

                val attrsValues =
                    Analysis.getInstance().getAttrValues(firstKey, secondKey, attrName)
                mBottomDialog.changeItems(attrsValues, position)
            }

            // On confirm, the selections are packed into one value string, and three events are
            // posted in this order: the edited value, the set command keyed as
            // "firstKey.secondKey", then the reboot request.
            override fun okClick(selectArray: Array<String>) {

                if (selectArray.isEmpty()) {
                    return
                }
                val firstKey = mBottomDialog.firstKey
                val secondKey = mBottomDialog.secondKey
                var selectText =
                    Analysis.getInstance().packageValues(secondKey, selectArray)
                // upload interval is sent to the device in seconds
                if (secondKey == "uinterval" && selectText != null) {
                    // For example, picking "5 minutes" sends "300"; any label not listed here is
                    // passed on unchanged.
                    selectText = when (selectText) {
                        "1 minutes" -> "60"
                        "2 minutes" -> "120"
                        "5 minutes" -> "300"
                        "10 minutes" -> "600"
                        "30 minutes" -> "1800"
                        else -> {
                            selectText
                        }
                    }
                }
                EventBus.getDefault().post(EditInverterBaudRateEventBus(true, selectText))
                EventBus.getDefault()
                    .post(ConfigFlexSendCommandEventBus(firstKey + "." + secondKey, selectText))
                //重启设备
                EventBus.getDefault().post(RebootLinkEventBus(true))
            }

            override fun itemClick(position: Int) {
            }
        })
    }
    /**
     * Builds the first summary list: a timestamped header, identity rows from maps, a status row
     * tagged with STATUS, the time zone, the subscribed servers, a fixed DHCP row and, when
     * present, the serial line values. The status row gets type 2 only when status is exactly
     * "Online", and type 1 otherwise.
     */
    fun onContentList(maps: Map<String, String>, status: String){
        val list = arrayListOf<NewConfigFlexGatewayIndexBean>()
        var bean =  NewConfigFlexGatewayIndexBean()
        bean.setName("-- ${context.getString(R.string.fgmain_show_status)}")
        bean.setValue("${CommApi.getCurrentTimeZoneTime()} --")
        list.add(bean)

        bean =  NewConfigFlexGatewayIndexBean()
        bean.setName(context.getString(R.string.common_model))
        bean.setValue(maps["Model"])
        list.add(bean)

        bean =  NewConfigFlexGatewayIndexBean()
        bean.setName(context.getString(R.string.lcd_sn))
        bean.setValue(maps["SN"])
        list.add(bean)

        bean =  NewConfigFlexGatewayIndexBean()
        bean.setName(context.getString(R.string.fgmain_hardware))
        bean.setValue(maps["Hardware Ver"])
        list.add(bean)

        // The MAC key must be present in maps. A colon goes after every second character except
        // the last, so "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF" and an odd length such as "ABC"
        // gives "AB:C"; an empty MAC gives an empty value.
        val mac = maps["MAC"]!!
        val macBuffer = StringBuffer()
        if (mac.isNotEmpty()) {
            var i = 0
            val length = mac.length
            do {
                macBuffer.append(mac[i])
                if (i % 2 != 0 && i != mac.length - 1) {
                    macBuffer.append(":")
                }
                i++
            } while (i < length)
        }
        bean = NewConfigFlexGatewayIndexBean()
        bean.setName(context.getString(R.string.config_flex_gateway_mac))
        bean.setValue(macBuffer.toString())
        list.add(bean)

        val wifiMac = StringBuffer()
        bean = NewConfigFlexGatewayIndexBean()
        bean.setName(context.getString(R.string.common_firmware_version))
        bean.setValue(maps["Firmware Ver"])
        list.add(bean)

        bean = NewConfigFlexGatewayIndexBean()
        bean.setKey(STATUS)
        bean.setName(context.getString(R.string.fgmain_status))
        bean.setType(if (status == "Online") 2 else 1)
        bean.setValue(status)
        list.add(bean)

        bean = NewConfigFlexGatewayIndexBean()
        bean.setName(context.getString(R.string.sitedetail_timeZone))
        // The time zone string must parse as an integer. Values of zero or more get an explicit
        // plus, so "8" shows "GMT +8", "0" shows "GMT +0" and "-5" shows "GMT -5".
        val timeZone = Analysis.getInstance().getTimeZone()
        bean.setValue("GMT " + if (timeZone.toInt() >= 0) "+$timeZone" else timeZone)
        list.add(bean)


        // This reads the subserver attribute. A result that is not a list, or is empty, shows "-
        // -"; otherwise the entries are joined with spaces and trimmed.
        val serverInfoList = Analysis.getInstance().getKeyValues("mqtt0", "subserver")

        var serverInfo = ""
        if(serverInfoList is List<*> && serverInfoList.isNotEmpty()) {
            serverInfoList.forEach {
                serverInfo += "$it "
            }
        }else{
            serverInfo="- -"
        }
        bean = NewConfigFlexGatewayIndexBean()
        bean.setName(context.getString(R.string.fgmain_server))
        bean.setValue(serverInfo.trim { it <= ' ' })
        list.add(bean)

        //DHCP
        bean = NewConfigFlexGatewayIndexBean()
        bean.setName(context.getString(R.string.common_eth_ipaddr))
        bean.setValue("DHCP enabled")
        list.add(bean)


        //inv baud  rate
        val attValue = Analysis.getInstance().getKeyValues("ser0", "line")
        // The row is left out entirely unless the value is an ArrayList. A missing first entry
        // prints as an empty string and a missing second entry prints as 0.
        if(attValue is ArrayList<*>){
            val rateString = String.format("%s %s", attValue.getOrNull(0) ?: "", attValue.getOrNull(1) ?: 0)
            bean = NewConfigFlexGatewayIndexBean()
            bean.setName(context.getString(R.string.fgmain_inv_baud_rate))
            bean.setValue(rateString)
            bean.setNameType(1)
            list.add(bean)
        }
        getMvpView().onContentList(list)
    }
    /**
     * Only tells the view to start scanning with onScan(true); mCurrentId does not change the
     * result.
     */
    fun onScan(mCurrentId: Int){
        getMvpView().onScan(true)
    }

    /**
     * Sends one Modbus read for toSendId. The sentinel ids -1 and -2 that getCurrentModbusId
     * reports stop here: -1 tells the view there is no Modbus id, and -2 adds the scan-done
     * message and ends the scan. In scan-model mode the address and function code come from the
     * config table's first entry; otherwise they come from the cached register layout for the
     * table's protocol.
     */
    fun sendScanCommand(
        connecter: Connecter,
        toSendId: Int,
        mCacheRegisterMap: HashMap<Int, RegisterBean>,
        isScanModel: Boolean
    ) {
        if (-1 == toSendId) {
            getMvpView().onNotModbusId()
            return
        }
        if (-2 == toSendId) {
            val errorMsg = context.getString(R.string.scan_modbus_id_done)
            getMvpView().onAddScanData(null, errorMsg)
            getMvpView().onScanDone()
            return
        }
        val bean = getConfigTableBeanbyId(toSendId)
        // Defaults are one register at address 0 with function code 0. regNum drops to 0 when no
        // address source is found, and the command is still sent.
        var regNum = 1
        var regAddr = 0
        var funCode = 0
        val pId = bean.getpId()
        // Register layouts are cached per protocol id in the caller's map, so each pId is looked
        // up only once during a scan that reuses the map.
        var registersBean = mCacheRegisterMap[pId]
        if (registersBean == null) {
            registersBean = CommonUtil.getNewModelRegisterBean(null, bean.getpId())
            mCacheRegisterMap[pId] = registersBean
        }
        // In scan-model mode the first biz entry wins over the first info entry when both exist,
        // and one register is read.
        if (isScanModel) {
            if (bean.getBiz() != null && bean.getBiz().size != 0) {
                regAddr = (bean.getBiz()[0] as ConfigTableBean.AFC).a
                funCode = (bean.getBiz()[0] as ConfigTableBean.AFC).f
            } else if (bean.getInfo() != null && bean.getInfo().size != 0) {
                regAddr = (bean.getInfo()[0] as ConfigTableBean.AFC).a
                funCode = (bean.getInfo()[0] as ConfigTableBean.AFC).f
            } else {
                regNum = 0
            }
        } else {
            if (registersBean != null && !TextUtils.isEmpty(registersBean.getId())) {
                regAddr = registersBean.getStartAddr()!!
                // getSize is halved to give the register count. A size of 4 gives 2 registers and
                // selects the read-multiple function code; a size of 2 gives 1 register and the
                // read-one code.
                val mRegNum = registersBean.getSize()!!
                regNum = mRegNum / 2
                funCode = if (regNum == 1) {
                    registersBean.getReadOne().toInt()
                } else {
                    registersBean.getReadMultiple().toInt()
                }
            } else {
                regNum = 0
            }
            // Only the non-scan-model path hands the updated cache back to the view, and it does
            // so before the command is queued.
            getMvpView().sendScanCommand(mCacheRegisterMap)
        }

        // The Modbus frame is built from the id, start address, register count and function code
        // chosen above.
        val data = LinKitProtocol.getModiModel(toSendId, regAddr, regNum, funCode)
        val command = LinkitCommand()
        command.setBody(data)
        // Scan reads carry a 2000L timeout, where the other commands in this class set a retry
        // count instead.
        command.setTimeOut(2000L)
        connecter.sendCommand(command)
    }

    /**
     * Finds the next Modbus id to scan after mCurrentId. Without a config table it reports (false,
     * -1). When mCurrentId + 1 is past the largest range end it reports (true, -2). Otherwise it
     * reports the first id above mCurrentId that lies inside a range. For example, with ranges 1~3
     * and 5~6 and mCurrentId 3, id 4 is in no range, so the method calls itself with 4 and reports
     * 5.
     */
    fun getCurrentModbusId(mCurrentId: Int) {
        val configTableList = Analysis.getInstance().getConfigTable()
        if (configTableList.isNullOrEmpty()) {
            getMvpView().getCurrentModbusId(false, -1)
            return
        }
        var maxId = 0
        var minId = 0
        configTableList.forEach {
            it.getIdL().forEach { id ->
                val start = id.getS()
                val end = id.getE()
                if (minId == 0 || minId > start) {
                    minId = start
                }
                if (maxId == 0 || maxId < end) {
                    maxId = end
                }
            }
        }
        // With a largest end of 6, mCurrentId 6 reports -2, while mCurrentId 5 goes on to look for
        // 6.
        if(maxId<mCurrentId+1){
            getMvpView().getCurrentModbusId(true, -2)
        }else{
            // return@outer leaves only this run block, so a match skips the recursive call below.
            // Each id that falls in a gap between ranges adds one level of recursion.
            run outer@{
                configTableList.forEach {
                    it.getIdL().forEach { id ->
                        val start = id.getS()
                        val end = id.getE()
                        // Ranges include both ends, so 5~6 contains both 5 and 6.
                        if(start<=mCurrentId+1&&mCurrentId+1<=end){
                            getMvpView().getCurrentModbusId(true, mCurrentId + 1)
                            return@outer
                        }
                    }
                }
                getCurrentModbusId(mCurrentId + 1)
            }
        }
    }

    /**
     * Builds one scan result row. A null id gives an empty name and id 0. Type is 1 only when
     * value equals the scan fragment's UNKNOW constant, which is read from a newly created
     * fragment instance.
     */
    fun onAddScanBean(id: Int?, value: String) {
        val bean = NewConfigFlexGatewayIndexBean()
        bean.setName(if (id == null) "" else "ID$id")
        bean.setValue(value)
        bean.setScan(true)
        bean.setTitle(value)
        bean.setNameType(1)
        bean.setType(if (value == NewConfigFlexGatewayScanFragment().UNKNOW) 1 else 0)
        bean.setId(id ?: 0)
        getMvpView().onAddScanBean(bean)
    }

    /**
     * Returns the first config table, in list order, whose id ranges contain id. When none
     * matches, a new empty ConfigTableBean is returned instead of null. The return inside the
     * inline forEach leaves the whole method.
     */
    fun getConfigTableBeanbyId(id: Int): ConfigTableBean {
        val configTableList = Analysis.getInstance().getConfigTable()
        configTableList.forEach {
            it.getIdL().forEach { idl ->
                val start = idl.getS()
                val end = idl.getE()
                if (id in start..end) {
                    return it
                }
            }
        }
        return ConfigTableBean()
    }

    /**
     * Pops a command off the Connecter, then queues the link-status query with one retry, followed
     * by the show command with two retries and a 1000 delay.
     */
    fun onStartTest(connecter:Connecter){
        connecter.popCommand()
        val data = LinKitProtocol.onCheckLinkStatus()
        var command = LinkitCommand()
        command.setBody(data)
        command.setRetryTimes(1)
        connecter.sendCommand(command)
        command = LinkitCommand()
        command.setBody(LinKitProtocol.getShowCommand())
        command.setRetryTimes(2)
        command.setDelayMillSeconds(1000)
        connecter.sendCommand(command)
    }

    /**
     * Takes the payload out of the raw reply, decodes it to text and hands it to onCheckStatus. An
     * UnsupportedEncodingException is only printed, and no retry starts in that case.
     */
    fun handleStatusResult(connecter:Connecter,retData: ByteArray, isStart: Boolean) {
        val statusResult = LinKitProtocol.getDataContent(retData)
        try {
            val result = AppUtils.onChangeString(statusResult)
            onCheckStatus(connecter,result, isStart)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    fun onCheckStatus(connecter:Connecter,str: String, isStart: Boolean) {
        // A reply shorter than 12 characters, including an empty one, restarts the test through
        // onStartTest, so short replies keep the query loop going.
        if (str.isNotEmpty() && str.length >= 12) {
            val bean = LinkStatusBean()
            // The first 12 characters are dropped; the rest is split on spaces into Name:value
            // tokens like the sample below.
            var statuStr: String = str.substring(12, str.length)

            val statusArray = statuStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val map: MutableMap<String, String> = HashMap()
            //Sta:0 Type:Static IP4:192.168.3.206 Mask:255.255.255.0 Gateway:192.168.3.1 DNS1:0.0.0.0 DNS2:0.0.0.0 Mac:11:53:1e:70:1a:8f
            for (xBean in statusArray) {
                // Tokens without a colon are skipped, and a name that appears twice keeps its last
                // value.
                val array = xBean.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (array.size > 1) {
                    map[array[0]] = array[1]
                }
            }
            bean.setSta(map["Sta"])
            bean.setType(map["Type"])
            bean.setIP4(map["IP4"])
            bean.setMask(map["Mask"])
            bean.setGateway(map["Gateway"])
            bean.setDNS1(map["DNS1"])
            bean.setDNS2(map["DNS2"])
            bean.setMac(map["Mac"])
            getMvpView().onCheckStatus(bean)
        }else{
            onStartTest(connecter)
        }
    }

    /**
     * Queries mqtt0.reconnSta with one retry. handleMqttStatusResult calls this again while the
     * answer is not yet final.
     */
    fun sendTestMqttStatus(connecter: Connecter) {
        val data = LinKitProtocol.getGetCommand("mqtt0.reconnSta")
        val command = LinkitCommand(data)
        command.setRetryTimes(1)
        connecter.sendCommand(command)
    }
    /**
     * Sorts the decoded MQTT reply by case-sensitive substring. "reconnecting" polls again and
     * hides loading. "Disconnected" or "DISCONNECT" records Offline. "Connected" or "Connecting"
     * records Online and reports success. Any other text polls again and leaves the loading
     * indicator as it is. A null reply is ignored.
     */
    fun handleMqttStatusResult(connecter: Connecter,retData: ByteArray?,list:ArrayList<NewConfigFlexGatewayIndexBean>,bean: LinkStatusBean,isStart: Boolean = false) {
        if(retData==null) return
        val statusResult = LinKitProtocol.getDataContent(retData)
        try {
            val result = AppUtils.onChangeString(statusResult)
            if (result.contains("reconnecting")) {//重连中
                sendTestMqttStatus(connecter)
                getMvpView().hideLoading()
            } else if (result.contains("Disconnected") || result.contains("DISCONNECT")) {
                onNewShowStatus(list,bean,"Offline",isStart)
                getMvpView().hideLoading()
            } else if (result.contains("Connected") || result.contains("Connecting")) {
                onNewShowStatus(list,bean,"Online",isStart)
                getMvpView().onNextSuccess()
                getMvpView().hideLoading()
            }else{
                sendTestMqttStatus(connecter)
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    /**
     * Starts an MQTT reconnect test against the first two subserver entries, sent as one set
     * command "mqtt0.reconnect <first> <second>". With fewer than two entries, whether read now or
     * cached from an earlier call, it shows a toast and sends nothing.
     */
    fun onTestConnection(connecter: Connecter){
        //将subserver的列表读出来
        val attValue = Analysis.getInstance().getKeyValues("mqtt0", "subserver") as ArrayList<String>
        if (attValue.size > 0) {
            oldServerInfoList.clear()
            oldServerInfoList.addAll(attValue)
        }
        if (oldServerInfoList.size < 2) {
            getMvpView().showToast("Test server addr illegal")
            return
        }

        val data = LinKitProtocol.getSetCommand(
            "mqtt0.reconnect "
                    + oldServerInfoList[0]
                    + " " + oldServerInfoList[1]
        )
        val command = LinkitCommand(data)
        command.setRetryTimes(1)
        connecter.sendCommand(command)
        getMvpView().showLoading()

    }

    /**
     * Groups scan rows by value into ScanDaisyChainBean groups and sorts the groups by the id of
     * each group's first row. A trailing row with id 0, which is what onAddScanData makes for a
     * null id, is first removed from the caller's own list. For example, rows ID3 A, ID1 B and ID4
     * A give B [1] then A [3, 4]. A null or empty list reports nothing.
     */
    fun onCheckScanList(list:ArrayList<NewConfigFlexGatewayIndexBean>?){
        val map = hashMapOf<String,ScanDaisyChainBean>()
        if(list!=null&&list.isNotEmpty()){
            list?.last()?.apply {
                if(getId()==0){
                    list?.removeLastOrNull()
                }
            }
            list?.forEach {
                if(map.containsKey(it.getValue())){
                    val itBean = map[it.getValue()]?:return@forEach
                    itBean.getList()?.apply {
                        add(it)
                    }
                }else{
                    val itBean = ScanDaisyChainBean()
                    itBean.setTitle(it.getValue())
                    itBean.setList(ArrayList<NewConfigFlexGatewayIndexBean>())
                    itBean.getList().add(it)
                    map[it.getValue()] = itBean
                }
            }
            // This local list hides the parameter of the same name; it receives the sorted groups.
            var list = arrayListOf<ScanDaisyChainBean>()
            // Rows keep their input order inside a group, so the first row's id is the group's
            // lowest only when the input came in id order. A null list or a null id sorts last
            // through Int.MAX_VALUE.
            map.values.sortedWith(object:Comparator<ScanDaisyChainBean>{
                override fun compare(first: ScanDaisyChainBean, second: ScanDaisyChainBean): Int {
                    return compareValues(
                        first.getList()?.get(0)?.id ?: Int.MAX_VALUE,
                        second.getList()?.get(0)?.id ?: Int.MAX_VALUE
                    )
                }
            })?.toCollection(list)
            getMvpView().onCheckScanList(list)
        }

    }

    /**
     * Empties the Connecter's command queue before queuing the get-all command with one retry, and
     * shows loading until another call hides it.
     */
    fun sendGetAll(connecter: Connecter){
        connecter.clearCommndQueue()
        val command = LinkitCommand()
        command.setRetryTimes(1)
        command.setBody(LinKitProtocol.getMgetAllCommand())
        connecter.sendCommand(command)
        getMvpView().showLoading()
    }
    /**
     * The same show command as the second step of onStartTest (two retries and a 1000 delay), but
     * without popping or clearing the queue.
     */
    fun sendShowCommand(connecter: Connecter) {
        val command = LinkitCommand(LinKitProtocol.getShowCommand())
        command.setRetryTimes(2)
        command.setDelayMillSeconds(1000)
        connecter.sendCommand(command)
    }



    /**
     * Like onAddScanBean, except that type 1 covers both the fragment's UNKNOW and NULL constants;
     * any other value gets type 0.
     */
    fun onAddScanData(id: Int?, value: String) {
        val bean = NewConfigFlexGatewayIndexBean()
        bean.setName(if (id == null) "" else "ID$id")
        bean.setValue(value)
        bean.setScan(true)
        bean.setTitle(value)
        bean.setNameType(1)
        bean.setType(if (value != NewConfigFlexGatewayScanFragment().UNKNOW && value != NewConfigFlexGatewayScanFragment().NULL) 0 else 1)
        bean.setId(id ?: 0)
        getMvpView().onAddScanBean(bean)
    }

    /**
     * Reports connection status in one of two ways. With isStart it updates the STATUS row already
     * in list and returns; without it, it appends a timestamped block whose rows depend on the
     * channel. In both cases the outcome follows ichannel and state: "0" uses status; "1" with
     * state "2" needs cellular state "4" and MQTT Status "CONNECT"; "2" with state "3" needs WiFi
     * state "12" and "CONNECT"; anything else shows "Connecting to LAN". Type 2 with onNextSuccess
     * marks success, and type 1 with onNextFail marks failure.
     */
    fun onNewShowStatus(list:ArrayList<NewConfigFlexGatewayIndexBean>,bean: LinkStatusBean,status: String,isStart: Boolean = false){
        var set: NewConfigFlexGatewayIndexBean
        val gson = Gson()
        val json = gson.toJson(Analysis.getInstance())
        val submodule = Analysis.getInstance().getSubmoduleList()//联网方式相关
        val cellular = Analysis.getInstance().getCellularList()//4g相关信息
        val wifi = Analysis.getInstance().getWifiList()//wifi相关信息
        val mqtt = Analysis.getInstance().getMqtt0List()//4g 和wifi 连接之后相关信息
        if(isStart){
            // When no row carries the STATUS key, no row changes and neither onNextSuccess nor
            // onNextFail is called, but the two view updates below still run.
            var statusBean = list.firstOrNull {
                it.getKey()==STATUS
            }
            // The branch is chosen by ichannel first. A channel of "1" or "2" whose state does not
            // match falls through to the LAN text.
            if(submodule["ichannel"] == "0"){
                if(statusBean!=null){
                    statusBean.setType(if (status == "Online"){
                        getMvpView().onNextSuccess()
                        2
                    }else{
                        getMvpView().onNextFail()
                        1
                    })
                    statusBean.setValue(status)
                    statusBean.setNameType(1)
                }
            }else if(submodule["ichannel"] == "1" && submodule["state"] == "2"){
                if(statusBean!=null){
                    statusBean.setType(if (cellular["state"] == "4"&&mqtt["Status"]=="CONNECT"){
                        getMvpView().onNextSuccess()
                        2
                    }else{
                        getMvpView().onNextFail()
                        1
                    })
                    // The cellular state must be present here. Its text comes from
                    // get4GStatusText; for example, state "4" with MQTT connected gives the online
                    // string.
                    statusBean.setValue(get4GStatusText(cellular["state"]!!,mqtt["Status"] == "CONNECT"))
                    statusBean.setNameType(1)
                }
            }else if(submodule["ichannel"] == "2" && submodule["state"] == "3"){
                if(statusBean!=null){
                    statusBean.setType(if (wifi["state"] == "12"&&mqtt["Status"]=="CONNECT"){
                        getMvpView().onNextSuccess()
                        2
                    }else{
                        getMvpView().onNextFail()
                        1
                    })
                    statusBean.setValue(getWifiStatusText(wifi["state"]!!,mqtt["Status"] == "CONNECT"))
                    statusBean.setNameType(1)
                }
            }else{
                if(statusBean!=null){
                    statusBean.setType(1)
                    statusBean.setValue("Connecting to LAN")
                    statusBean.setNameType(1)
                }
            }
            // The connect status passed on is the status argument, not the text shown in the row.
            getMvpView().onContentConnectStatus(status)
            getMvpView().onTestSuccess(list)
            return
        }


        //连接时间
        set = NewConfigFlexGatewayIndexBean()
        // The header row ends with type 0, the last value set on it.
        set.setName("-- ${context.getString(R.string.fgmain_show_status)}")
        set.setType(1)
        set.setValue("${CommApi.getCurrentTimeZoneTime()} --")
        set.setType(0)
        list.add(set)
        // Only this Ethernet block lists the address, mask, gateway and first DNS taken from the
        // parsed link status bean.
        if(submodule["ichannel"] == "0"){
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.fgmain_status))
            val status2 = if(status=="Online"){
                getMvpView().onNextSuccess()
                2
            }else{
                getMvpView().onNextFail()
                1
            }
            set.setType(status2)
            set.setValue(status)
            set.setNameType(1)
            list.add(set)

            //上网方式
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.fgmain_internet))
            // getInternetChannel returns coloured spannable text rather than a String, so the
            // internet row is set through setValueTwo.
            set.setValueTwo(getInternetChannel())
            list.add(set)
            //通讯速率
            val attValue = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
            val rateString = String.format("%s %s", attValue[0], attValue[1])
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.fgmain_inv_baud_rate))
            set.setValue(rateString)
            list.add(set)
            //modbus id 范围
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.common_modbus_range))
            set.setNameType(1)
            set.setValue(getModbusRange())
            list.add(set)
            //DHCP
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.fgmain_ethernet))
            set.setValue(if (onCheckIPAddressState()) "Enabled" else "Disabled")
            list.add(set)
            //ip address
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.common_eth_ipaddr))
            set.setValue(bean.getIP4())
            list.add(set)
            //mask
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.fgmain_mask))
            set.setValue(bean.getMask())
            list.add(set)
            //Gateway IP
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.common_gateway))
            set.setValue(bean.getGateway())
            list.add(set)
            //DNS
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.show_status_dns))
            set.setValue(bean.getDNS1())
            list.add(set)
            //第二服务器
            set = NewConfigFlexGatewayIndexBean()
            set.setName(context.getString(R.string.fgmain_secondary_mqtt))
            // The secondary server row reads mqtt1 enabled, which must be a Boolean when present;
            // a missing value shows Disabled.
            set.setValue(if (Analysis.getInstance().getKeyValues("mqtt1", "enabled") != null) { if (Analysis.getInstance().getKeyValues("mqtt1", "enabled") as Boolean) "Enabled" else "Disabled" } else { "Disabled" })
            list.add(set)
        }else{
            if(submodule["ichannel"] == "1"&&submodule["state"] == "2"){
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_status))
                // This local status hides the parameter only inside the branch; the final
                // onContentConnectStatus still receives the argument.
                val status = if (cellular["state"] == "4"&&mqtt["Status"]=="CONNECT") {
                    getMvpView().onNextSuccess()
                    2
                } else {
                    getMvpView().onNextFail()
                    1
                }
                set.setType(status)
                set.setValue(get4GStatusText(cellular["state"]!!,mqtt["Status"] == "CONNECT"))
                set.setNameType(1)
                list.add(set)

                //上网方式
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_internet))
                set.setValueTwo(getInternetChannel())
                list.add(set)
                //通讯速率
                val attValue = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
                val rateString = String.format("%s %s", attValue[0], attValue[1])
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_inv_baud_rate))
                set.setValue(rateString)
                list.add(set)
                //modbus id 范围
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.common_modbus_range))
                set.setNameType(1)
                set.setValue(getModbusRange())
                list.add(set)

                // Within this branch state is "2", so the APN, IMEI and ICCID rows from the
                // cellular list are added each time.
                if(submodule["state"]!="1"){
                    //apn
                    set = NewConfigFlexGatewayIndexBean()
                    set.setName(context.getString(R.string.show_status_apn))
                    set.setValue(Analysis.getInstance().getCellularList()["apnname"])
                    list.add(set)
                    //imei
                    set = NewConfigFlexGatewayIndexBean()
                    set.setName(context.getString(R.string.show_status_imei))
                    set.setValue(Analysis.getInstance().getCellularList()["imei"])
                    list.add(set)
                    //iccid
                    set = NewConfigFlexGatewayIndexBean()
                    set.setName(context.getString(R.string.show_status_iccid))
                    set.setValue(Analysis.getInstance().getCellularList()["iccid"])
                    list.add(set)
                }

                //第二服务器
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_secondary_mqtt))
                set.setValue(if (Analysis.getInstance().getKeyValues("mqtt1", "enabled") != null) { if (Analysis.getInstance().getKeyValues("mqtt1", "enabled") as Boolean) "Enabled" else "Disabled" } else { "Disabled" })
                list.add(set)
            }else if(submodule["ichannel"] == "2"&&submodule["state"] == "3"){
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_status))
                val status = if (wifi["state"] == "12"&&mqtt["Status"]=="CONNECT") {
                    getMvpView().onNextSuccess()
                    2
                } else {
                    getMvpView().onNextFail()
                    1
                }
                set.setType(status)
                set.setValue(getWifiStatusText(wifi["state"]!!,mqtt["Status"] == "CONNECT"))
                set.setNameType(1)
                list.add(set)


                //上网方式
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_internet))
                set.setValueTwo(getInternetChannel())
                list.add(set)
                //通讯速率
                val attValue = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
                val rateString = String.format("%s %s", attValue[0], attValue[1])
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_inv_baud_rate))
                set.setValue(rateString)
                list.add(set)
                //modbus id 范围
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.common_modbus_range))
                set.setNameType(1)
                set.setValue(getModbusRange())
                list.add(set)

                if(submodule["state"]!="1") {
                    //ssid
                    set = NewConfigFlexGatewayIndexBean()
                    set.setName(context.getString(R.string.show_status_ssid))
                    val ssid = Analysis.getInstance().getWifiList()["ssid"]
                    // The SSID is converted with CommApi.hexToStr before display; an empty or
                    // missing SSID shows as an empty string.
                    set.setValue(if (TextUtils.isEmpty(ssid)) {
                        ""
                    } else {
                        CommApi.hexToStr(ssid)
                    })
                    list.add(set)
                    //ip
                    set = NewConfigFlexGatewayIndexBean()
                    set.setName(context.getString(R.string.common_eth_ipaddr))
                    set.setValue(Analysis.getInstance().getWifiList()["ip"])
                    list.add(set)
                }

                //第二服务器
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_secondary_mqtt))
                set.setValue(if (Analysis.getInstance().getKeyValues("mqtt1", "enabled") != null) { if (Analysis.getInstance().getKeyValues("mqtt1", "enabled") as Boolean) "Enabled" else "Disabled" } else { "Disabled" })
                list.add(set)
            }else{
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_status))
                set.setType(1)
                set.setValue("Connecting to LAN")
                set.setNameType(1)
                list.add(set)

                //上网方式
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_internet))
                // With no matching channel, the internet row is a plain "Unknown" with no colour,
                // rather than the result of getInternetChannel.
                set.setValueTwo(SpannableStringBuilder("Unknown"))
                list.add(set)
                //通讯速率
                val attValue = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
                val rateString = String.format("%s %s", attValue[0], attValue[1])
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_inv_baud_rate))
                set.setValue(rateString)
                list.add(set)
                //modbus id 范围
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.common_modbus_range))
                set.setNameType(1)
                set.setValue(getModbusRange())
                list.add(set)

                //第二服务器
                set = NewConfigFlexGatewayIndexBean()
                set.setName(context.getString(R.string.fgmain_secondary_mqtt))
                set.setValue(if (Analysis.getInstance().getKeyValues("mqtt1", "enabled") != null) {  if (Analysis.getInstance().getKeyValues("mqtt1", "enabled") as Boolean) "Enabled" else "Disabled" } else { "Disabled" })
                list.add(set)
            }
        }


        // Both modes end with the same two view calls, so each time the view receives the whole
        // list, earlier rows included.
        getMvpView().onContentConnectStatus(status)
        getMvpView().onTestSuccess(list)
    }

    /**
     * Maps a WiFi state code to display text. Only "12" depends on isOnline, and codes not listed
     * give an empty string.
     */
    fun getWifiStatusText(status:String,isOnline:Boolean):String{
        return when(status){
            "0"->context.getString(R.string.lcd_turn_on)
            "10"->context.getString(R.string.show_status_scanning)
            "11"->context.getString(R.string.show_status_connecting)
            "12"->if(isOnline) context.getString(R.string.common_online) else context.getString(R.string.show_status_connected)
            else -> ""
        }
    }

    /**
     * Maps a cellular state code to display text. Only "4" depends on isOnline, and codes not
     * listed give an empty string.
     */
    fun get4GStatusText(status:String,isOnline:Boolean):String{
        return when(status){
            "0"->context.getString(R.string.lcd_turn_on)
            "1"->context.getString(R.string.show_status_detecting)
            "2"->context.getString(R.string.show_status_registering)
            "3"->context.getString(R.string.show_status_opening)
            "4"->if(isOnline) context.getString(R.string.common_online) else context.getString(R.string.show_status_cellular)
            else -> ""
        }
    }

    /**
     * Describes the uplink as coloured text, from the submodule state and channel. State "0" gives
     * Ethernet and "1" gives Unknown, while "2" and "3" pair Ethernet with 4G or WiFi. The side
     * named by ichannel is coloured green: ichannel "0" colours the Ethernet side, and any other
     * value colours the 4G or WiFi side. "(Auto)" is added to the coloured side when Auto is "Y".
     * Any other or missing state falls back to plain "Ethernet".
     */
    fun getInternetChannel(): SpannableStringBuilder {
        val submoduleList = Analysis.getInstance().getSubmoduleList()
        when (submoduleList["state"]) {
            "0" -> return SpannableStringBuilder("Ethernet")
            "1" -> return SpannableStringBuilder("Unknown")
            "2" -> {//4G
                if (submoduleList["ichannel"] == "0") {//ethernet
                    if (submoduleList["Auto"] == "Y") {
                        val ssb =  SpannableStringBuilder("Ethernet(Auto) + 4G")
                        // The span covers characters 0 to 13, the length of "Ethernet(Auto)". It
                        // is inclusive-exclusive, so text inserted at its start takes the colour
                        // and text inserted at its end does not.
                        ssb.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.green
                                )
                            ),
                            0,
                            "Ethernet(Auto)".length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        return ssb
                    }
                    val ssb =  SpannableStringBuilder("Ethernet + 4G")
                    ssb.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)),
                        0, "Ethernet".length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    return ssb
                }
                if (submoduleList["Auto"] == "Y") {
                    val ssb = SpannableStringBuilder("Ethernet + 4G(Auto)")
                    // The span starts after "Ethernet + ", which is 11 characters, and runs to the
                    // end, so only "4G(Auto)" is green.
                    ssb.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)),
                        "Ethernet + ".length,
                        "Ethernet + 4G(Auto)".length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    return ssb
                }
                val ssb = SpannableStringBuilder("Ethernet + 4G")
                ssb.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)),
                    "Ethernet + ".length,
                    "Ethernet + 4G".length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                return ssb
            }
            "3" -> {//wifi
                if (submoduleList["ichannel"] == "0") {//ethernet
                    if (submoduleList["Auto"] == "Y") {
                        val ssb =  SpannableStringBuilder("Ethernet(Auto) + WiFi")
                        ssb.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.green
                                )
                            ),
                            0,
                            "Ethernet(Auto)".length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        return ssb
                    }
                    val ssb =  SpannableStringBuilder("Ethernet + WiFi")
                    ssb.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)),
                        0, "Ethernet".length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    return ssb
                }
                if (submoduleList["Auto"] == "Y") {
                    val ssb = SpannableStringBuilder("Ethernet + WiFi(Auto)")
                    ssb.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)),
                        "Ethernet + ".length,
                        "Ethernet + WiFi(Auto)".length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    return ssb
                }
                val ssb = SpannableStringBuilder("Ethernet + WiFi")
                ssb.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)),
                    "Ethernet + ".length,
                    "Ethernet + WiFi".length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                return ssb
            }
        }
        return SpannableStringBuilder("Ethernet")
    }

    /**
     * Returns "" when there is no config table. A single-id range is written as the id alone,
     * otherwise as "start~end", and commas go between ranges and between tables. For example, tables with ranges
     * 1~3 and 5 give "1~3,5".
     */
    fun getModbusRange(): String {
        var modbusIdStr = ""
        var i = 0
        val size: Int
        val configTableList = Analysis.getInstance().getConfigTable() ?: return ""
        size = configTableList.size
        while (i < size) {
            val size2 = configTableList[i].getIdL().size
            var k = 0
            while (k < size2) {
                val idBean = configTableList[i].getIdL()[k]
                modbusIdStr = if (idBean.getS() == idBean.getE()) {
                    modbusIdStr + idBean.getS()
                } else {
                    modbusIdStr + idBean.getS() + "~" + idBean.getE()
                }
                if (size2 != k + 1) {
                    modbusIdStr += ","
                }
                k++
            }
            // A table with no ranges adds nothing but its table comma, so an empty last table
            // leaves a trailing comma, e.g. "1~3,".
            if (configTableList.size != i + 1) {
                modbusIdStr += ","
            }
            i++
        }
        return modbusIdStr
    }

    fun onCheckIPAddressState(): Boolean {
        val eth = Analysis.getInstance().getKeyValues("eth0", "ip") as List<String>
        var ipAddressState = false
        if (3 <= eth.size) {
            ipAddressState = "0.0.0.0" == eth[0]
        }
        return ipAddressState
    }

    /**
     * Adds a timestamped scan header with type 0, then sends the whole list to the view through
     * onTestSuccess.
     */
    fun onAddScanTime(list:ArrayList<NewConfigFlexGatewayIndexBean>){
        val bean = NewConfigFlexGatewayIndexBean()
        bean.setName("-- ${context.getString(R.string.fgmain_scan_id)}")
        bean.setValue("${CommApi.getCurrentTimeZoneTime()} --")
        bean.setType(0)
        list.add(bean)
        getMvpView().onTestSuccess(list)
    }

    /**
     * Adds a timestamped header and a "To" row carrying the new value, then sends the whole list
     * to the view.
     */
    fun onAddRate(list:ArrayList<NewConfigFlexGatewayIndexBean>,value:String){
        var bean = NewConfigFlexGatewayIndexBean()
        bean.setName("-- INV Baud Rate")
        bean.setValue("${CommApi.getCurrentTimeZoneTime()} --")
        bean.setType(0)
        list.add(bean)
        bean = NewConfigFlexGatewayIndexBean()
        bean.setName("To")
        bean.setValue(value)
        list.add(bean)
        getMvpView().onTestSuccess(list)
    }

    /**
     * Adds a timestamped header and one row each for the address, mask, gateway and both DNS
     * values from bean, then sends the whole list.
     */
    fun onAddDHCP(list:ArrayList<NewConfigFlexGatewayIndexBean>,bean: EditDHCPBean){
        var itemBean = NewConfigFlexGatewayIndexBean()
        itemBean.setName("-- DHCP disable")
        itemBean.setValue("${CommApi.getCurrentTimeZoneTime()} --")
        itemBean.setType(0)
        list.add(itemBean)
        itemBean = NewConfigFlexGatewayIndexBean()
        itemBean.setName("IP Address")
        itemBean.setValue(bean.getAddress())
        list.add(itemBean)
        itemBean = NewConfigFlexGatewayIndexBean()
        itemBean.setName("Mask")
        itemBean.setValue(bean.getMask())
        list.add(itemBean)
        itemBean = NewConfigFlexGatewayIndexBean()
        itemBean.setName("Gateway IP")
        itemBean.setValue(bean.getGateway())
        list.add(itemBean)
        itemBean = NewConfigFlexGatewayIndexBean()
        itemBean.setName("DNS 1")
        itemBean.setValue(bean.getDns1())
        list.add(itemBean)
        itemBean = NewConfigFlexGatewayIndexBean()
        itemBean.setName("DNS 2")
        itemBean.setValue(bean.getDns2())
        list.add(itemBean)


        getMvpView().onTestSuccess(list)
    }

    /**
     * Unlike the other headers, this one uses CommApi.getCurrentTime2 without the surrounding
     * dashes and keeps the bean's default type.
     */
    fun onAddRegister(list:ArrayList<NewConfigFlexGatewayIndexBean>){
        var bean = NewConfigFlexGatewayIndexBean()
        bean.setName("-- Write Register")
        bean.setValue(CommApi.getCurrentTime2())
        list.add(bean)
        getMvpView().onTestSuccess(list)
    }

    /**
     * Adds a timestamped ID range header and one row per edited config table. Each row's name
     * lists the table's ranges, with a single-id range as the id alone and others as "start~end",
     * and its value is the device type for the table's protocol id. For example, ranges 1~3 and 7
     * give the name "1~3,7".
     */
    fun onAddMoudbus(list:ArrayList<NewConfigFlexGatewayIndexBean>,editList:ArrayList<ConfigTableBean>){
        //modbus ID
        var bean = NewConfigFlexGatewayIndexBean()
        bean.setName("-- ID Range")
        bean.setValue("${CommApi.getCurrentTimeZoneTime()} --")
        bean.setType(0)
        list.add(bean)
        var i = 0
        val editSize = editList.size
        // Within a table the comma rule matches getModbusRange, but here each table gets its own
        // row rather than being joined to the others.
        while (i < editSize) {
            var headerID = ""

            val size = editList[i].getIdL().size
            var k = 0
            while (k < size) {
                val idl = editList[i].getIdL()[k]
                if (idl.getS() == idl.getE()) {
                    headerID += idl.getS()
                } else {
                    headerID += idl.getS().toString() + "~" + idl.getE()
                }
                if (editList[i].getIdL().size != k + 1) {
                    headerID += ","
                }
                k++
            }

            bean = NewConfigFlexGatewayIndexBean()
            bean.setName(headerID)
            bean.setValue(getDeviceTypeByProtocol(editList[i].getpId().toString()))
            list.add(bean)
            i++
        }
        getMvpView().onTestSuccess(list)
    }

    /**
     * Falls back to "UnKnow" when the repository has no device type for the number.
     */
    private fun getDeviceTypeByProtocol(protocolNum: String): String {
        val mProtocol = ProtocolRepository.getDeviceTypeByProtocolNumber(protocolNum)
        return mProtocol ?: "UnKnow"
    }

    /**
     * Puts together the test log record from the device identity, the stored user name, the time
     * zone, the app and OS versions, and one entry per row of list. It then hands the record to
     * the view without sending it. Both the hardware field and the app version field are set from
     * the app version name.
     */
    fun onEditHandleLog(mac:String,model:String,status:String,sn:String,list:ArrayList<NewConfigFlexGatewayIndexBean>){
        var bean = SendHandleLogBean()
        bean.setHardware(CommApi.getAppVersionName(context))
        bean.setMac(mac)
        // The user name is read through SPUtils with an empty default and must be a String.
        bean.setUserName(SPUtils.get(context, Constant.USER_NAME, "")as String)
        bean.setTimezone(Analysis.getInstance().getTimeZone())
        bean.setModel(model)
        bean.setStatus(status)
        bean.setSn(sn)
        bean.setAppType("Android")
        bean.setAppVersion(CommApi.getAppVersionName(context))
        bean.setOsVersion(Build.VERSION.RELEASE)
        var listBeanlog = ArrayList<SendHandleLogValueBean>();
        list.forEachIndexed { index, item ->
            val logValue = SendHandleLogValueBean()
            logValue.setTitleString(item.getName())
            // Each row becomes a title holding its name and a detail of " : " followed by its
            // value; a row Model/X gives "Model" and " : X".
            logValue.setDetailString(" : ${item.getValue()}")
            listBeanlog.add(logValue)
        }
        bean.setTestInfoArray(listBeanlog)
        getMvpView().onEditHandleLog(bean)
    }

    /**
     * Posts the log with the stored token. The request runs on the IO scheduler and its result is
     * observed on the main thread, where both outcomes hide loading and an error also shows its
     * message. The token key comes from the g3 common Constant class, not the operator one.
     */
    fun onPostEditLog(bean:SendHandleLogBean){
        getMvpView().showLoading()
        var token = SPUtils.get(context, com.dordatia.g3.common.Constant.USER_TOKEN, "")as String
        MyHttpClient.getInstance(context).onPostEditLog(bean,token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({getMvpView().hideLoading()}){
                getMvpView().hideLoading()
                getMvpView().showToast(it.message)
            }
    }

    /**
     * The parameter named context is the text to save, and it hides the presenter's context. The
     * text is written as UTF-8 bytes to a new file, named by the current time in milliseconds,
     * under the log folder of the app path on external storage.
     */
    fun onSaveEditLog(context:String){

        val basePath =
            Environment.getExternalStorageDirectory().toString() + File.separator + Constants.APP_PIC_PATH
        val dateDir: File
        val file: File
        dateDir = File(basePath)
        file = File(dateDir,"log")
        if(file.exists() || file.mkdirs() == true){

        }else{
            try {
                file.createNewFile()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Any failure while creating or writing the file is printed and caught here, so the caller
        // gets no signal of the outcome.
        try {
            val testFile = File(file, "${System.currentTimeMillis()}.txt")

            if(!testFile.exists()){
                testFile.createNewFile()
            }
            // The stream is closed in finally, so it is released even when write throws.
            val fileOutputStream = FileOutputStream(testFile)
            try {
                fileOutputStream.write(context.toByteArray())//将String字符串以字节流的形式写入到输出流中
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                fileOutputStream.close()//关闭输出流
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a confirmation dialog with setCancelAble(false) applied. OK calls the view's
     * onLinkitQuit, and cancel has no action.
     */
    fun onLinkitQuit(){
        val dialog =
            LinkitSettingDialog(context)
        dialog.setCancelAble(false)
        dialog.setContent(context.getString(R.string.linkit_will_disconnect_1))
        dialog.setTitleIcon(R.drawable.ic_link_setting_quit)
        dialog.setOnOkClickListener(object :
            LinkitSettingDialog.OkOnClickListener{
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
