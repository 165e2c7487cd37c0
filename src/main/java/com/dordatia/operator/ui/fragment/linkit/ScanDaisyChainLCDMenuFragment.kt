/*
 * Lists the register groups of a scanned daisy-chain device so one can be picked for settings.
 * newInstance packs the title, type, Modbus id and config table entry into arguments, and
 * myInitView unpacks them. It then asks ScanDaisyChainLCDMenuPresenter for the groups matching the
 * title, type and the entry's pId. The presenter answers through onCheckTypeList, which refills
 * the list the adapter displays. A tapped row is announced on the EventBus rather than by
 * navigating here, and onDestroy cancels the presenter's request and detaches it.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.dordatia.operator.Event.ScanDaisyChainSettingListEventBus
import com.dordatia.operator.R
import com.dordatia.operator.adapter.ScanDaisyChainGroupListSettingListAdapter
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.presenter.ScanDaisyChainLCDMenuPresenter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.util.view.OnRecyclerListener
import com.dordatia.operator.view.ScanDaisyChainLCDMenuView
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_scan_daisy_chain_lcd_menu.*

class ScanDaisyChainLCDMenuFragment : BaseSupportFragment(), ScanDaisyChainLCDMenuView,
    OnRecyclerListener {
    var list: ArrayList<RegisterGroup>? = null
    // Type code passed to the presenter query and echoed in every posted
    // ScanDaisyChainSettingListEventBus.
    var type: Int = 0


    var adapter: ScanDaisyChainGroupListSettingListAdapter? = null

    var title = ""
    var presenter: ScanDaisyChainLCDMenuPresenter? = null

    private var mCurrentModbusId: Int = 0
    // Read back from the arguments that newInstance sets. myInitView reads pId with !!, so this
    // must be non-null before the view is built.
    private var mConfigTableBean: ConfigTableBean? = null

    override fun setLayoutId(): Int = R.layout.fragment_scan_daisy_chain_lcd_menu

    // Arguments are read first because the presenter query below needs title, type and
    // mConfigTableBean.
    override fun myInitView() {
        arguments?.let {
            title = it.getString(TITLE) ?: ""
            type = it.getInt(TYPE)
            mCurrentModbusId = it.getInt(MODBUS_ID)
            mConfigTableBean = it.getSerializable(CONFIG_TABLE_BEAN) as ConfigTableBean?
        }
        // Created empty before the adapter and presenter exist, so onCheckTypeList can clear and
        // fill it with !! once results arrive.
        list = ArrayList()
        recyclerView.layoutManager = LinearLayoutManager(onContext())
        adapter = ScanDaisyChainGroupListSettingListAdapter()
        adapter!!.setList(list)
        adapter!!.onRecyclerListener = this
        recyclerView.adapter = adapter
        adapter!!.notifyDataSetChanged()
        presenter = ScanDaisyChainLCDMenuPresenter(onContext())
        presenter!!.attachView(this)
        // pId is sent as a string. This call starts the load whose results come back through
        // onCheckTypeList.
        presenter!!.onCheckTypeList(title, type, mConfigTableBean!!.pId.toString())

    }

    override fun onItemClickListener(position: Int) {
        // Posts the tapped group's id and templateList, taken from list at the adapter position,
        // so list must still match what the adapter shows.
        EventBus.getDefault().post(
            ScanDaisyChainSettingListEventBus(
                true,
                type,
                list!![position].id,
                list!![position].templateList
            )
        )
    }

    override fun onSelectSettingModeList(list: ArrayList<String>) {

    }

    // Updates in place with clear and addAll, so the field keeps the same ArrayList instance that
    // was passed to setList.
    override fun onCheckTypeList(list: ArrayList<RegisterGroup>) {
        this.list!!.clear()
        this.list!!.addAll(list)
        adapter!!.notifyDataSetChanged()
    }

    override fun onSendCommand() {

    }


    // Uses presenter with !!, so myInitView must have run. The pending request is cancelled before
    // the view is detached.
    override fun onDestroy() {
        super.onDestroy()
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }

    companion object {
        private const val TITLE = "title"
        private const val TYPE = "type"
        private const val MODBUS_ID = "modbusId"
        private const val CONFIG_TABLE_BEAN = "configTableBean"

        /**
         * The config table entry goes in with putSerializable, and myInitView reads it back with
         * getSerializable. modbusId is stored under its own key.
         */
        fun newInstance(
            title: String,
            type: Int,
            modbusId: Int,
            protocolBean: ConfigTableBean
        ): ScanDaisyChainLCDMenuFragment {
            val fragment = ScanDaisyChainLCDMenuFragment()
            fragment.arguments = Bundle().apply {
                putInt(MODBUS_ID, modbusId)
                putSerializable(CONFIG_TABLE_BEAN, protocolBean)
                putInt(TYPE, type)
                putString(TITLE, title)
            }
            return fragment
        }

    }

}
