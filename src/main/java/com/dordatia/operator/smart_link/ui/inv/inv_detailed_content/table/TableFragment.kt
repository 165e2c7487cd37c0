/*
 * Base for screens that request a list of register addresses and show the returned values in up to
 * two table views. onCreateView binds the shared layout and lets subclasses configure the tables.
 * onViewCreated wires a fragment-scoped TableViewModel and the activity-scoped InvMainViewModel
 * refresh signal. queryData starts a request, and queryEndLiveData sends the answer to loadFail
 * when it is null or empty, or to refreshView otherwise. The loaded flag links these steps:
 * onResume queries only while it is false, and onPause stops any running query.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.ui.inv.InvMainViewModel
import com.dordatia.operator.ui.widget.MyExcelView

abstract class TableFragment : Fragment() {
    private var rootLayout: View? = null

    protected var table1: MyExcelView? = null
    protected var table2: View? = null
    private var msgTv: TextView? = null
    /**
     * Becomes true only after a non-empty result. queryData and onViewCreated reset it, so the
     * next onResume fetches again.
     */
    private var loaded: Boolean = false

    protected var viewModel: TableViewModel? = null

    protected var loadingProgressBar: ProgressBar? = null

    protected var loadingGroup: View? = null

    /**
     * Passed unchanged to TableViewModel.queryData; their count and order must match the value
     * positions that refreshView assigns to the tables.
     */
    abstract fun getRegisterAddressList(): Array<out Any?>

    abstract fun initTable1()

    abstract fun initTable2()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val V = inflater.inflate(R.layout.fragment_inv_table, container, false)
        table1 = V.findViewById(R.id.topTable)
        table2 = V.findViewById<MyExcelView>(R.id.bottomTable)
        msgTv = V.findViewById(R.id.msgTv)
        loadingGroup = V.findViewById<Group>(R.id.loadingGroup)
        loadingProgressBar = V.findViewById(R.id.loadingProgressBar)
        rootLayout = V.findViewById<ConstraintLayout>(R.id.rootLayout)
        // Called after every view is bound, so subclasses can set up table1 and table2 here.
        initTable1()
        initTable2()
        return V
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so each table screen keeps its own query state.
        viewModel = ViewModelProviders.of(this).get(TableViewModel::class.java)
        activity?.let {
            ViewModelProviders.of(it).get(InvMainViewModel::class.java).apply {
                notifyContentRefreshLiveData.observe(viewLifecycleOwner, Observer {
                    // Refresh signals that arrive while the fragment is not resumed are dropped.
                    // Afterwards onResume requeries only if loaded is false.
                    if (isResumed) {
                        queryData()
                    }
                })
            }
        }



        // Reset for each new view, so onResume runs a fresh query after the view is recreated.
        loaded = false
        viewModel?.queryEndLiveData?.observe(viewLifecycleOwner, Observer {
            if (it.isNullOrEmpty()) {
                loadFail()
            } else {
                loaded = true
                refreshView(it)
            }
        })
    }

    open fun loadFail() {
        loadingProgressBar?.visibility = View.GONE
        msgTv?.text = getString(R.string.error_load_faild_retry)
        // The tap disables clicks before retrying so each failure allows one retry.
        // setOnClickListener makes the root clickable again on the next failure.
        rootLayout?.setOnClickListener {
            rootLayout?.isClickable = false
            queryData()
        }
    }

    /**
     * Values are split by position: table1 takes the first tvCount entries and table2 takes the
     * next ones. With counts 3 and 2, indices 0–2 go to table1 and 3–4 go to table2. The list must
     * hold at least the sum of the counts, or list[index] throws.
     */
    open fun refreshView(list: List<String>) {
        loadingGroup?.visibility = View.GONE
        var valueIndex = 0
        if (table1?.tvCount != 0) {
            table1?.visibility = View.VISIBLE
        }
        table1?.tvCount?.let { count ->
            // table1 的数据在列表前部，table2 的数据紧随其后
            if (count != 0) {
                val subList: MutableList<String> = java.util.ArrayList(count)
                count.let { i -> for (index in valueIndex until i) subList.add(list[index]) }
                table1?.setLayoutShowInfo(subList)
            }
            valueIndex += count
        }
        table2?.let {
            // table2 is held as a View, so anything that is not a MyExcelView counts as 0 and
            // stays hidden.
            val i = (it as? MyExcelView)?.tvCount ?: 0
            if (i != 0) {
                table2?.visibility = View.VISIBLE
                val subList: MutableList<String?> = java.util.ArrayList(i)
                i.let { j -> for (index in valueIndex until valueIndex + j) subList.add(list[index]) }
                (table2 as? MyExcelView)?.setLayoutShowInfo(subList)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) {
            queryData()
        }
    }

    override fun onPause() {
        // Paired with onResume: the query is stopped on every pause and started again on resume if
        // nothing was loaded.
        viewModel?.stopQuery()
        super.onPause()
    }

    /**
     * Resets loaded and shows the loading state before calling the view model. Before
     * onViewCreated sets viewModel, no request is made.
     */
    protected fun queryData() {
        loaded = false
        loadingGroup?.visibility = View.VISIBLE
        table1?.visibility = View.GONE
        table2?.visibility = View.GONE
        msgTv?.text = getString(R.string.loading)
        viewModel?.queryData(getRegisterAddressList())
    }

    protected fun getRegisterName(registerAddress: Int, defaultValue: String = ""): String =
        ProtocolManager.getCurrentProtocolRegisterMap()?.get(registerAddress)?.name ?: defaultValue

    /**
     * Prefers formattedUnit, then units, skipping any value that is null, blank or contains "N/A".
     * So formattedUnit "N/A" with units "kW" yields "kW". A known register with neither unit gives
     * "", and defaultValue is used only when the register or the map is missing.
     */
    protected fun getRegisterUtil(format: String, registerAddress: Int, defaultValue: String = ""): String {
        val text = ProtocolManager.getCurrentProtocolRegisterMap()?.get(registerAddress)?.run {
            formattedUnit.takeUnless { it.isNullOrBlank() || it.contains("N/A") }
                ?: units.takeUnless { it.isNullOrBlank() || it.contains("N/A") }
                ?: ""
        } ?: defaultValue
        return String.format(format, text)
    }

    protected fun getRegisterNameAndUtil(
        format: String,
        registerAddress: Int,
        defaultValue: String = ""
    ): String {
        // Fetched with "%s" and empty defaults, so the blank checks below see the raw strings.
        val util = getRegisterUtil("%s", registerAddress)
        val name = getRegisterName(registerAddress)
        // Returns defaultValue only when both parts are blank. If only one part is present, format
        // still gets an empty string for the other, so name "X" with no unit gives "X " under "%s
        // %s".
        if (name.isBlank() && util.isBlank()) {
            return defaultValue
        }
        return String.format(format, name, util)
    }
}
