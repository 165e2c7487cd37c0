/*
 * Shows a battery summary (rated charge and discharge labels and values, SoC with a progress bar,
 * SoC and SoH min/max) using TableFragment's query lifecycle but its own layout instead of the
 * base tables. onCreateView binds the views and hides the content group. The base class then
 * queries the addresses, and on a non-empty result refreshView fills every view from
 * ProtocolManager's current register map. On failure loadFail shows a retry message and makes the
 * whole root tappable to query again.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.battery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment

class SocSummaryFragment : TableFragment() {

    private var rootLayout: View? = null
    /**
     * Wraps all content views; it is hidden in onCreateView and shown by refreshView, so the
     * content stays hidden until data arrives.
     */
    private var viewGroup: Group? = null

    private var ratedChargeTv: TextView? = null
    private var ratedChargeValueTv: TextView? = null
    private var ratedDischargeTv: TextView? = null
    private var ratedDischargeValueTv: TextView? = null

    private var socValue: TextView? = null
    private var progressBar: ProgressBar? = null

    private var socMinTv: TextView? = null
    private var socMaxTv: TextView? = null

    private var soHMinTv: TextView? = null
    private var soHMaxTv: TextView? = null

    private var msgTv: TextView? = null

    companion object {
        @JvmStatic
        fun newInstance() = SocSummaryFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * Both hooks must exist because they are abstract. onCreateView here does not call super, so
     * the base class never invokes them for this fragment.
     */
    override fun initTable1() {
        // 空实现
    }

    override fun initTable2() {
        // 空实现
    }

    /**
     * These addresses are sent as the query, and refreshView reads each of them back by the same
     * number from the register map, so any change here must be matched there.
     */
    override fun getRegisterAddressList(): Array<Any> = arrayOf<Any>(
        2618, 2619,
        2693, 2714, 2713,
        2722, 2721
    )

    /**
     * Overridden because super.onCreateView is not called, which leaves the base class's private
     * msgTv and rootLayout null; this version uses this class's own fields. Tapping clears the
     * clickable flag so one failure starts one retry. The next loadFail re-arms it, because
     * setOnClickListener makes the view clickable again.
     */
    override fun loadFail() {
        loadingProgressBar?.visibility = View.GONE
        msgTv?.text = getString(R.string.error_load_faild_retry)
        rootLayout?.setOnClickListener {
            rootLayout?.isClickable = false
            msgTv?.text = null
            queryData()
        }
    }

    /**
     * The list argument is not used; every value is looked up again in ProtocolManager's current
     * register map.
     */
    override fun refreshView(list: List<String>) {
        loadingGroup?.visibility = View.GONE
        viewGroup?.visibility = View.VISIBLE

        // The label is built from the register's name and unit with "%s %s", so name "X" and unit
        // "kW" give "X kW". The value view gets the raw value string.
        ratedChargeTv?.text = getRegisterNameAndUtil("%s %s", 2618)
        ratedChargeValueTv?.text = ProtocolManager.getCurrentProtocolRegisterMap()?.get(2618)?.value
        ratedDischargeTv?.text = getRegisterNameAndUtil("%s %s", 2619)
        ratedDischargeValueTv?.text = ProtocolManager.getCurrentProtocolRegisterMap()?.get(2619)?.value

        socValue?.text = "SoC ${ProtocolManager.getCurrentProtocolRegisterMap()?.get(2693)?.value}%"
        // Only whole-number strings set the bar: "87" gives 87, while "87.5", a missing register
        // or a missing map give 0.
        progressBar?.progress = ProtocolManager.getCurrentProtocolRegisterMap()?.get(2693)?.value?.toIntOrNull() ?: 0

        socMinTv?.text = "SoC Min ${ProtocolManager.getCurrentProtocolRegisterMap()?.get(2714)?.value}%"
        socMaxTv?.text = "SoC Max ${ProtocolManager.getCurrentProtocolRegisterMap()?.get(2713)?.value}%"

        soHMinTv?.text = "SoH Min ${ProtocolManager.getCurrentProtocolRegisterMap()?.get(2722)?.value}%"
        soHMaxTv?.text = "SoH Max ${ProtocolManager.getCurrentProtocolRegisterMap()?.get(2721)?.value}%"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val V = inflater.inflate(R.layout.fragment_soc_summary, container, false)
        ratedChargeTv = V.findViewById(R.id.ratedChargeTv)
        ratedChargeValueTv = V.findViewById(R.id.ratedChargeValueTv)
        ratedDischargeTv = V.findViewById(R.id.ratedDischargeTv)
        ratedDischargeValueTv = V.findViewById(R.id.ratedDischargeValueTv)

        socValue = V.findViewById(R.id.socValue)
        socMinTv = V.findViewById(R.id.socMinTv)
        socMaxTv = V.findViewById(R.id.socMaxTv)
        progressBar = V.findViewById(R.id.progressBar)
        soHMinTv = V.findViewById(R.id.soHMinTv)
        soHMaxTv = V.findViewById(R.id.soHMaxTv)

        msgTv = V.findViewById(R.id.msgTv)
        loadingGroup = V.findViewById<Group>(R.id.loadingGroup)
        loadingProgressBar = V.findViewById(R.id.loadingProgressBar)
        rootLayout = V.findViewById<ConstraintLayout>(R.id.rootLayout)
        // Hidden here so that only the loading group shows until refreshView reveals the content.
        viewGroup = V.findViewById<Group?>(R.id.viewGroup)?.apply {
            visibility = View.GONE
        }
        return V
    }
}
