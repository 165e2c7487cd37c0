/*
 * Shows one group of inverter registers and lets the user read all of them and write single ones.
 * onCreate takes the group list, the device, the starting group index and a permission selector
 * from the intent. initView fills itemList from the chosen group and asks the presenter to read
 * every register. The presenter answers through newReadAllRegister and writeRegister, which put
 * values into itemList and refresh the adapter. A clicked row is checked for permission and
 * writability, then edited through a choice dialog or a text dialog, and the new value is written
 * to the device addressed as "gatewayLocationId-modbusId".
 */
package com.dordatia.g3.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.g3.adapter.NewInverterSettingModeSettingListAdapter
import com.dordatia.g3.bean.NewRegisterBean
import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.g3.common.CommonUtil
import com.dordatia.g3.ui.widget.ListChooseDialog
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
import com.dordatia.operator.dialog.NewMySiteInfoExpertSelectCommandDialog
import com.dordatia.operator.dialog.NewSiteEditRegisterDialog
import com.dordatia.operator.httpclient.postparam.WriteRegisterPost
import com.dordatia.operator.presenter.NewInverterSettingModeSettingListPresenter
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.view.OnRecyclerListener
import com.dordatia.operator.view.NewInverterSettingModeSettingListView

class NewInverterSettingModeSettingListActivity : BaseActivity(), NewInverterSettingModeSettingListView, OnRecyclerListener {


    /**
     * Device whose gatewayLocationId and modbusId address every read and write. It comes from the
     * "devices" extra.
     */
    var mInverterDevice: MySiteInfoGatewayInvertersBean? = null
    /**
     * All register groups passed in. Both position and the index picked in the group dialog select
     * from this list.
     */
    var list: ArrayList<NewRegisterGroupBean>? = null

    /**
     * The adapter holds this same list instance. Changes are made with clear and addAll, followed
     * by notifyDataSetChanged, so the instance is never replaced.
     */
    var itemList: ArrayList<NewRegisterBean>? = null

    var adapter: NewInverterSettingModeSettingListAdapter? = null

    var presenter: NewInverterSettingModeSettingListPresenter? = null

    /**
     * Index of the group shown first. It defaults to 0 when the extra is absent.
     */
    var position: Int = 0

    /**
     * Decides which stored permission flag gates editing in onItemClickListener.
     */
    var viewPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_inverter_setting_mode_setting_list)
        // Both extras are cast to non-null types, so a missing extra throws here instead of giving
        // null.
        list = (intent.getSerializableExtra(Constants.APP_PROJECT) as ArrayList<NewRegisterGroupBean>)
        mInverterDevice = intent.getSerializableExtra("devices") as MySiteInfoGatewayInvertersBean
        position = intent.getIntExtra("position", 0)
        viewPosition = intent.getIntExtra("viewPosiont", 0)

        itemList = ArrayList()
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.backTV)
                .setOnClickListener {
                    finish()
                }

        findViewById<TextView>(R.id.selectSettingListTV).setOnClickListener {
            // The presenter builds the list of group names and hands it back through
            // onSelectSettingModeList.
            presenter!!.onSelectSettingModeList(list!!)

        }


        // A language of "zh" picks the Chinese groupName and any other language picks enName.
        // getRegisterName and the group switch use the same rule.
        val groupName = if (CommonUtil.getLanguage() == "zh") {
            list!![position].groupName
        } else {
            list!![position].enName
        }
        findViewById<TextView>(R.id.titleTV).text = groupName
        findViewById<TextView>(R.id.selectSettingListTV).text = groupName

        // Only the register definitions are copied here. Their values stay unset until the read
        // below returns.
        itemList!!.addAll(list!![position].keys)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        adapter = NewInverterSettingModeSettingListAdapter()
        adapter!!.list = itemList
        adapter!!.onRecyclerListener = this
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter!!.notifyDataSetChanged()

        // The read results come back in newReadAllRegister, which dereferences adapter, so the
        // adapter is set up before the presenter is created.
        presenter = NewInverterSettingModeSettingListPresenter(this)
        presenter!!.attachView(this)
        presenter!!.newReadAllRegister(list!![position].groupId, mInverterDevice!!.gatewayLocationId, mInverterDevice!!.modbusId)
    }



    /**
     * Runs three checks in order: the permission flag for viewPosition, then writability, then a
     * choice between enum selection and free input.
     */
    override fun onItemClickListener(itemPosition: Int) {
        // viewPosition picks which stored permission flag allows editing. Any other value skips the
        // permission check.
        when (viewPosition) {
            0 -> {
                if (!SharedPrefUtil.with(this).getBooleanEntity(Constants.limitedReadWriteRegisters)) {
                    return
                }
            }

            1 -> {
                if (!SharedPrefUtil.with(this).getBooleanEntity(Constants.expertReadWriteRegister)) {
                    return
                }
            }

            2 -> {
                if (!SharedPrefUtil.with(this).getBooleanEntity(Constants.expertReadRegister)) {
                    return
                }
            }
        }

        val bean = itemList!![itemPosition]
        // A register whose rw lacks "w" is read-only, and clicking it does nothing. For example,
        // "r" is ignored and "rw" goes on.
        if (!bean.rw.contains("w")) {
            return
        }

        // A non-empty enumValues list opens a choice list. A null or empty one falls through to
        // the free-text dialog.
        if (bean.enumValues != null && bean.enumValues!!.size != 0) {
            val enumValues = bean.enumValues!!

            var value: String? = null
            val list = ArrayList<String>()
            val values = ArrayList<String>()

            // Text of the currently selected entry; empty, so nothing is preselected
            val text = ""
            var selectPosition = -1
            enumValues.forEachIndexed { index, map ->
                val name = map["name"]
                val enName = map["enName"]
                val _value = map["value"]

                if (CommonUtil.getLanguage() == "zh") {
                    list.add(name!!)
                } else {
                    list.add(enName!!)
                }

                // values is kept index-aligned with the labels in list, so the chosen row maps
                // straight to its raw value.
                values.add(_value!!)
                if (!text.isEmpty()) {
                    if ((text == name) || (text == enName)) {
                        selectPosition = index
                    }
                }

            }


            // Touching outside does not close the dialog. Picking an entry sends the write at
            // once, with no confirmation step.
            val dialog = ListChooseDialog(this)
            dialog.setTitle(getRegisterName(bean))
            dialog.setCanceledOnTouchOutside(false)
            dialog.setItems(list, selectPosition)
            dialog.setMyOnSelectedListener { selectedPosition ->
                value = values[selectedPosition]
                val post = WriteRegisterPost()
                post.keyId = bean.id
                val devices = ArrayList<String>()
                // The device key joins the two ids with a hyphen, so gatewayLocationId "G1" and
                // modbusId 3 give "G1-3".
                devices.add(mInverterDevice!!.gatewayLocationId + "-" + mInverterDevice!!.modbusId)
                post.devices = devices
                post.value = value

                // itemPosition travels with the request so the writeRegister callback updates the
                // right row.
                presenter!!.writeRegister(itemPosition, post)

            }
            dialog.show()


        } else {
            NewSiteEditRegisterDialog(NewSiteEditRegisterDialog.NewSiteEditRegisterDialogBuilder(this, bean, object : NewSiteEditRegisterDialog.OnChangeSroreListner {
                override fun onChangeSrore(text: String) {
                    // Empty input is rejected before any type or range check.
                    if (TextUtils.isEmpty(text)) {
                        showMsg("empty input")
                    } else {
                        val type = bean.type
                        var isTrue = false
                        // Only types "1" and "2" are checked as numbers. For any other type isTrue
                        // stays false, so nothing is written and no message appears.
                        if (type == "1" || type == "2") {
                            var textDouble = 0.0
                            try {
                                textDouble = text.toDouble()
                            } catch (e: java.lang.NumberFormatException) {
                                showMsg("Invalid input")
                                return

                            }

                            // Input is accepted if it lies within any one minValue/maxValue entry
                            // of valueRange, with both ends included. Without a valueRange any
                            // number is accepted.
                            isTrue = bean.valueRange == null
                            // With ranges [0,10] and [20,30], input 25 matches the second range
                            // and is accepted, while 15 matches neither and is rejected. A map
                            // that lacks a key leaves that bound at 0.0.
                            for (map in bean.valueRange.orEmpty()) {
                                var minValue = 0.0
                                var maxValue = 0.0
                                for (key in map.keys) {
                                    if (key == "minValue") {
                                        minValue = map[key] as Double
                                    } else if (key == "maxValue") {
                                        maxValue = map[key] as Double
                                    }
                                }
                                // checked once both ends of this range are read
                                if (minValue <= textDouble && textDouble <= maxValue) {
                                    isTrue = true
                                }
                            }

                            if (!isTrue) {
                                showMsg(getString(R.string.string_please_input_correct_number))
                            }
                        }

                        if (isTrue) {
                            val post = WriteRegisterPost()
                            post.keyId = bean.id
                            val devices = ArrayList<String>()
                            devices.add(mInverterDevice!!.gatewayLocationId + "-" + mInverterDevice!!.modbusId)
                            post.devices = devices
                            // The typed text is sent as it is, not the parsed number, so "5.0"
                            // goes out as "5.0".
                            post.value = text
                            presenter!!.writeRegister(itemPosition, post)
                        }
                    }
                }
            }))
        }

    }

    /**
     * The lambda's index selects from the activity's group list, not from the list of names passed
     * in.
     */
    override fun onSelectSettingModeList(list: ArrayList<String>) {
        NewMySiteInfoExpertSelectCommandDialog(NewMySiteInfoExpertSelectCommandDialog.NewMySiteInfoExpertSelectCommandDialogBuilder(this, getString(R.string.new_my_site_info_expert_dialog_title), list) {
            // Rows are swapped at once and show no values until the new read answers. Only
            // selectSettingListTV is renamed, so titleTV keeps the first group's name.
            itemList!!.clear()
            itemList!!.addAll(this.list!![it].keys)
            adapter!!.notifyDataSetChanged()
            presenter!!.newReadAllRegister(this.list!![it].groupId, mInverterDevice!!.gatewayLocationId, mInverterDevice!!.modbusId)
            val groupName = if (CommonUtil.getLanguage() == "zh") {
                this.list!![it].groupName
            } else {
                this.list!![it].enName
            }
            findViewById<TextView>(R.id.selectSettingListTV).text = groupName
        })

    }

    private fun getRegisterName(bean: NewRegisterBean): String {

        return if (CommonUtil.getLanguage() == "zh") bean.cnName else bean.name
    }

    /**
     * Each row is matched by its name. A name missing from maps sets that row's value to null.
     */
    override fun newReadAllRegister(maps: Map<String, String>) {
        val size = itemList!!.size
        if (size > 0) {
            for (i in 0 until size) {
                val bean = itemList!![i]
                bean.value = maps[itemList!![i].name]
            }
        }
        adapter!!.notifyDataSetChanged()
    }

    override fun writeRegister(itemPosition: Int, value: String) {
        // The row takes the value the presenter reports, without reading the device again.
        itemList!![itemPosition].value = value
        adapter!!.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled before the view is detached. The !! relies on initView
        // having created the presenter in onCreate.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
