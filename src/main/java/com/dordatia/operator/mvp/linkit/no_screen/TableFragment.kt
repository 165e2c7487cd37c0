/*
 * Shows device register readings in two table views and turns a subclass's register addresses into
 * read commands for a shared view model. onCreateView lets subclasses set up both tables.
 * onViewCreated then gets the activity-scoped NoScreenViewModel and builds the command list, and
 * onResume hands that list over after a one-second pause. Subclasses supply the table setup, the
 * address list and show, which renders a register map through the value helpers here.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.ui.widget.MyExcelView
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class TableFragment : Fragment(), CoroutineScope {
    protected var noScreenViewModel: NoScreenViewModel? = null
    protected var table1: MyExcelView? = null
    protected var table2: MyExcelView? = null
    /**
     * Coroutines started with launch run here, because coroutineContext delegates to this scope;
     * onDestroy cancels it.
     */
    private val mainScope = MainScope()
    /**
     * Stays null if onViewCreated returned early for lack of an activity, and then onResume sends
     * nothing.
     */
    private var registerList: List<LinkitCommand>? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.view_lcdless_table, container, false)
        table1 = view.findViewById(R.id.topTable)
        table2 = view.findViewById(R.id.bottomTable)
        initTable1()
        initTable2()
        return view
    }

    override fun onResume() {
        super.onResume()
        launch {
            // If the fragment is destroyed during this one-second wait, cancelling mainScope stops
            // the coroutine before setRegister runs.
            delay(1000)
            registerList?.let {
                noScreenViewModel?.setRegister(it)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity ?: return
        noScreenViewModel = ViewModelProviders.of(activity).get(NoScreenViewModel::class.java)
        registerList = getLinKitCommandList()
    }

    abstract fun initTable1()
    abstract fun initTable2()

    /**
     * Returns the first space-separated word of key1's entry, else of key2's, else the placeholder
     * string; e.g. "230 V" under key1 gives "230", and an empty key1 entry falls through to key2.
     */
    protected fun getValueByDoubleKey(map: MutableMap<String, String>, key1: String, key2: String): String =
        map[key1]?.takeIf { it.isNotEmpty() }?.split(" ".toRegex())?.toTypedArray()?.get(0) ?: map[key2]?.takeIf { it.isNotEmpty() }?.split(" ".toRegex())?.toTypedArray()?.get(0) ?: getString(R.string.grid_feed_none)

    protected fun getValueByOneKey(map: MutableMap<String, String>, key1: String): String =
        map[key1]?.takeIf { it.isNotEmpty() }?.split(" ".toRegex())?.toTypedArray()?.get(0) ?: getString(R.string.grid_feed_none)

    /**
     * Unlike the key helpers, this returns the whole value and also treats whitespace-only values
     * as missing.
     */
    protected fun getValue(registerMap: Map<Int, RegisterBean>, address: Int): String {
        return registerMap[address]?.value?.takeIf { it.isNotBlank() }?:getString(R.string.grid_feed_none)
    }

    abstract fun show(registerMap: Map<Int, RegisterBean>)

    /**
     * 获取需要读命令列表
     *
     * @return 读命令列表
     */
    open fun getLinKitCommandList(): List<LinkitCommand> {
        val list = LinkedList<LinkitCommand>()

        // Register definitions are keyed by address and come from the protocol number that
        // ModbusAnalysis currently holds.
        val map = ModbusAnalysis.getInstance().protocolNumber.let { protocolList ->
            ProtocolRepository.getRegisterMap(protocolList)
        }

        getRegisterAddressList().map { map[it] }.forEach {
            // Addresses with no definition in that protocol are skipped, so the list can be
            // shorter than the address array.
            it ?: return@forEach
            val linkitRS485Command = LinkitCommand().apply {
                // Each command reads one register block, built from its read function, its start
                // address and its size, with timeout 4000 and retryTimes 1.
                body = ModbusProtocol.getInputModbusCommand(it.readMultiple, InverterUpgrade.int2CharacterList(it.startAddr, 2), it.size)
                timeOut = 4000L
                retryTimes = 1
            }
            list.add(linkitRS485Command)
        }

        return list
    }

    abstract fun getRegisterAddressList(): IntArray

    override fun onDestroy() {
        super.onDestroy()
        mainScope.cancel()
    }

    /**
     * Routes launch onto mainScope, so its work runs on the main thread and stops when the
     * fragment is destroyed.
     */
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    companion object
}
