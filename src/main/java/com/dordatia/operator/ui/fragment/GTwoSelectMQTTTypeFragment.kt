/*
 * Lets the user switch the device's "mqtt1" MQTT server on or off, and sends that choice to the
 * device. On view setup it reads two things from the Analysis singleton: the first "subserver" URL
 * reported under the passed key, and the "mqtt1" enabled flag. Turning the switch on opens the
 * mqtt1 server editor and makes the page ready to save. Save writes the flag into Analysis and
 * sends a set command through the hosting activity's Connecter. Device replies reach a listener
 * that is registered only while this fragment is visible.
 */
package com.dordatia.operator.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import com.dordatia.operator.Event.ChangeMQTTServerEventBus
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.ui.fragment.linkit.GTwoMQTTServerTwoFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.hwangjr.rxbus.annotation.Subscribe
import kotlinx.android.synthetic.main.fragment_select_mqtt_type.*

/**
 * 设置MQTT类型 - 公版2
 */
class GTwoSelectMQTTTypeFragment : BaseSupportFragment(), View.OnClickListener, Tips by TipsDelegate() {
    companion object {
        val KEY = "KEY"
        val TYPE = "TYPE"
        val PORT = "PORT"
        /**
         * myInitView reads these arguments back with !!, so the fragment must be created through
         * this factory.
         */
        fun newInstance(port: String, key: String, type: String): GTwoSelectMQTTTypeFragment {
            val fragment = GTwoSelectMQTTTypeFragment()
            val args = Bundle()
            args.putString(KEY, key)
            args.putString(TYPE, type)
            args.putString(PORT, port)
            fragment.arguments = args
            return fragment
        }
    }

    private var mKey: String? = null
    private var mType: String? = null
    private var mPort: String? = null
    // Set from the first element of the "subserver" list and passed to the editor; it stays empty
    // when no such value is reported.
    var mqtt1Url = ""

    var dpList: List<String>? = null
    // isChange is the switch state and isBtnChange marks whether save is allowed. Both start from
    // the reported flag, so a device reporting enabled lets save run with no edits.
    var isChange = false
    var isBtnChange = false

    override fun setLayoutId(): Int = R.layout.fragment_select_mqtt_type
    override fun myInitView() {

        mKey = arguments!!.getString(KEY)
        mType = arguments!!.getString(TYPE)
        mPort = arguments!!.getString(PORT)

        primaryRL.setOnClickListener(this)
        serverIV.setOnClickListener(this)
        editSecondaryRL.setOnClickListener(this)

        toolbar.setLeftText(context!!.getString(R.string.common_back))
        toolbar.setRightText(context!!.getString(R.string.common_save))
        toolbar.setTvCenter(context!!.getString(R.string.fgmore_default_mqtt))
        toolbar.tvLeftIcon.setOnClickListener {
            pop()
        }
        // The save label is grey while isBtnChange is false and turns black once the switch is
        // toggled.
        toolbar.tvRightIcon.setTextColor(ContextCompat.getColor(onContext(), R.color.grey))
        toolbar.tvRightIcon.setOnClickListener {
            if (isBtnChange) {
                onSave()
            }
        }

        // Names in the exclusion list are skipped. For example, a report of ["alias", "subserver"]
        // shows only the first subserver URL, and even that is ignored when mKey contains "suns".
        dpList = Analysis.getInstance().getReportShowAttrs(mKey)
        if (dpList != null && !dpList!!.isEmpty()) {
            for (i in 0..dpList!!.size - 1) {
                if (dpList!![i] != "alias"
                        && dpList!![i] != "List"
                        && dpList!![i] != "auth"
                        && dpList!![i] != "pp"
                        && dpList!![i] != "hb") {
                    val data = Analysis.getInstance().getKeyValues(mKey, dpList!![i])
                    if (data is List<*> ) {
                        if (dpList!![i] == "subserver" && !data.isEmpty() && !mKey!!.contains("suns")) {
                            val url = data[0] as String
                            primaryValueTV.setText(url)
                            mqtt1Url = url
                        }
                    }
                }
            }
            // This lookup sits inside the first non-empty check, so if mKey reports no attributes,
            // the flag is never read and the switch stays off. Every Boolean value found
            // overwrites the state, so the last one wins.
            dpList = Analysis.getInstance().getReportShowAttrs("mqtt1")
            if (dpList != null && !dpList!!.isEmpty()) {
                for (i in 0..dpList!!.size - 1) {
                    if (dpList!![i] != "alias"
                            && dpList!![i] != "List"
                            && dpList!![i] != "auth"
                            && dpList!![i] != "pp"
                            && dpList!![i] != "hb") {
                        val data = Analysis.getInstance().getKeyValues("mqtt1", dpList!![i])
                        if (data is Boolean) {
                            isChange = data
                            isBtnChange = data
                            serverIV.setImageDrawable(ContextCompat.getDrawable(onContext(), if (isChange) R.drawable.ic_button_on else R.drawable.ic_button_off))
                        }
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.serverIV -> {
                // Turning the switch on opens the editor, while turning it off only changes the
                // icon. Either way, save becomes active.
                isChange = !isChange
                serverIV.setImageDrawable(ContextCompat.getDrawable(onContext(), if (isChange) R.drawable.ic_button_on else R.drawable.ic_button_off))
                if (isChange) {
                    if (isChange) {
                        start(GTwoMQTTServerTwoFragment.newInstance(mPort!!, "mqtt1",mType!!, mqtt1Url))
                    }
                }
                toolbar.tvRightIcon.setTextColor(ContextCompat.getColor(onContext(), R.color.black))
                isBtnChange = true
            }
            R.id.editSecondaryRL -> {
                // The edit row does nothing while the switch is off.
                if (isChange) {
                    start(GTwoMQTTServerTwoFragment.newInstance(mPort!!, "mqtt1", mType!!, mqtt1Url))
                }
            }
        }
    }

    // An RxBus event of this type greys the save label and blocks save until the switch is toggled
    // again.
    @Subscribe
    fun onEventMainThread(changeMQTTServerEventBus: ChangeMQTTServerEventBus) {
        toolbar.tvRightIcon.setTextColor(ContextCompat.getColor(onContext(), R.color.grey))
        isBtnChange = false
    }

    private fun onSave() {
        // The local cache is updated before sending, so it holds the new value even if the device
        // never answers. The flag is sent as "Y" or "N".
        Analysis.getInstance().setKeyValues("mqtt1","enabled", isChange)
        var command = LinkitCommand(LinKitProtocol.getSetCommand("mqtt1.enabled " + if(isChange) "Y" else "N"))
        // When the activity is not a Connecter, nothing is sent and no error is shown.
        getConnecter()?.sendCommand(command)
    }

    private fun getConnecter(): Connecter? {
        if (activity != null && activity is Connecter) {
            return activity as Connecter
        }
        return null
    }

    // Reply handling is keyed on the type of the last sent command. Type 7 triggers a save
    // command, type 3 triggers a reset command, and type 2 shows the success tip, so one user
    // action can lead to several further commands.
    private val mReceiveDataListener = object : TcpReceiveInterface{
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            var type = LinKitProtocol.getAgentCommandType(lastSendCommand)
            if(7 == type) {
                var command = LinKitProtocol.getSaveCommand()
                getConnecter()?.sendCommand(LinkitCommand(command))
            } else if(3 == type) {
                var command= LinKitProtocol.getResetCommand()
                getConnecter()?.sendCommand(LinkitCommand(command))
            } else if(2==type){
                // Returns quietly if the fragment is no longer attached to an activity.
                var activity = activity ?: return
                activity.showTipsByDialog(getString(R.string.setmod_success))
            }
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {

        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            // An empty error text falls back to the generic timeout message, and any other text is
            // shown as given.
            if(TextUtils.isEmpty(errStr)) {
                var activity = activity ?: return
                activity.showTipsByDialog(getString(R.string.command_timeout_warn))
            }else {
                var activity = activity ?: return
                activity.showTipsByDialog(errStr)
            }
        }
    }

    // Removing the listener while hidden keeps replies to other screens' commands from being
    // handled here.
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        getConnecter()?.removeReceiveListener(mReceiveDataListener)
    }

    // Re-registering on every show pairs with the removal above, so at most one registration is
    // active at a time.
    override fun onSupportVisible() {
        super.onSupportVisible()
        getConnecter()?.addReceiveListener(mReceiveDataListener)
    }

}
