/*
 * Shows one inverter's register settings as a list and lets the user edit a register's value.
 * myInitView reads the device and viewPosition from the arguments, checks a stored read flag, and
 * asks the presenter for register groups. The presenter's answers come back through the view
 * callbacks in this order: getAppRegisterSetting, onCheckSettingList (which flattens the groups
 * into itemList), then newReadAllRegister (which fills in the current values). A tap opens a text
 * or choice dialog, and writeRegister sends the new value; its callback updates the same itemList
 * row that the adapter shows.
 */
package com.dordatia.g3.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.dordatia.g3.adapter.NewInverterSettingModeSettingListAdapter
import com.dordatia.g3.bean.NewRegisterBean
import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.g3.common.CommonUtil
import com.dordatia.g3.ui.widget.ListChooseDialog
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
import com.dordatia.operator.httpclient.postparam.WriteRegisterPost
import com.dordatia.operator.presenter.MyInverterSettingPresenter
import com.dordatia.operator.ui.widget.NewEditDialog
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.view.OnRecyclerListener
import com.dordatia.operator.view.MyInverterSettingView

import kotlinx.android.synthetic.main.fragment_my_inverter_setting.*

class MyInverterSettingFragment : BaseSupportFragment(),MyInverterSettingView,OnRecyclerListener{
    // Read from the arguments in myInitView and dereferenced with !! in every load and write call,
    // so it must be set before any of them run.
    var mInverterDevice : MySiteInfoGatewayInvertersBean?=null
    // Passed unchanged to presenter.onCheckSettingList.
    var mFlag = 0
    // Holds a copy of the groups from the last getAppRegisterSetting callback; it is cleared on
    // each callback, so the callbacks do not add up.
    var list: ArrayList<NewRegisterGroupBean>?=null
    var adapter: NewInverterSettingModeSettingListAdapter?=null
    // The same instance is handed to the adapter, so it is changed in place with clear/addAll and
    // then notifyDataSetChanged; assigning a new list here would leave the adapter showing the old
    // one.
    var itemList: ArrayList<NewRegisterBean>?=null
    // Picks which pair of permission flags controls loading and editing.
    var viewPosition = 0
    var presenter: MyInverterSettingPresenter?=null
    override fun setLayoutId(): Int {
        return R.layout.fragment_my_inverter_setting
    }

    override fun myInitView() {
        arguments?.let {
            mInverterDevice = it.getSerializable(INVERTER_DEVICE) as MySiteInfoGatewayInvertersBean?
            mFlag = it.getInt(FLAG)
            viewPosition = it.getInt(VIEW_POSITION)
        }
        list= ArrayList()
        itemList= ArrayList()
        recyclerView.setLayoutManager(LinearLayoutManager(onContext()))
        adapter= NewInverterSettingModeSettingListAdapter()
        // The adapter and itemList share this list, so the row positions the adapter reports index
        // straight into itemList.
        adapter!!.list = itemList
        adapter!!.onRecyclerListener = this
        recyclerView.setAdapter(adapter)
        adapter!!.notifyDataSetChanged()
        // The presenter must be attached before any request, because its results come back through
        // this fragment's callbacks.
        presenter= MyInverterSettingPresenter(onContext())
        presenter!!.attachView(this)
        // viewPosition 0, 1 and 2 each need their own read flag before loading. Any other value
        // neither loads nor shows permissionTV.
        if (viewPosition==0){
            if (SharedPrefUtil.with(context).getBooleanEntity(Constants.limitedReadRegisters)){
                presenter!!.getAppRegisterSetting(mInverterDevice!!.versionNumber,mInverterDevice!!.id)
            }else{
                permissionTV.visibility=View.VISIBLE
            }
        } else if (viewPosition==1){
            if (SharedPrefUtil.with(context).getBooleanEntity(Constants.expertReadRegister)){
                presenter!!.getAppRegisterSetting(mInverterDevice!!.versionNumber,mInverterDevice!!.id)
            }else{
                permissionTV.visibility=View.VISIBLE
            }
        }else if (viewPosition==2){
            if (SharedPrefUtil.with(context).getBooleanEntity(Constants.upgradeFirmware)){
                presenter!!.getAppRegisterSetting(mInverterDevice!!.versionNumber,mInverterDevice!!.id)
            }else{
                permissionTV.visibility=View.VISIBLE
            }
        }
    }

    override fun onItemClickListener(position: Int) {
        // Edits need the write flag for the current viewPosition. For 2 the flag checked is
        // expertReadRegister, and any other viewPosition skips the check.
        if (viewPosition==0){
            if (!(SharedPrefUtil.with(context).getBooleanEntity(Constants.limitedReadWriteRegisters))){
                return
            }
        }else if (viewPosition==1){
            if (!(SharedPrefUtil.with(context).getBooleanEntity(Constants.expertReadWriteRegister))){
                return
            }
        }else if (viewPosition==2){
            if (!(SharedPrefUtil.with(context).getBooleanEntity(Constants.expertReadRegister))){
                return
            }
        }
        // Before this point, position is used only as an index into itemList, so it relies on the
        // adapter list and itemList being the same.
        var item=itemList!![position]
        var rw= item.getRw()
        // Rows whose rw text lacks "w" are read-only, so the tap is ignored.
        if (!rw.contains("w")){
            return
        }
        // A register with no enum values gets a free-text dialog, and one with enum values gets a
        // choice list.
        var enumValues=item.getEnumValues()
        if (enumValues==null||enumValues.size==0){
            var editDialog = NewEditDialog(onContext())
            editDialog.setTitle(getRegisterName(item))
            editDialog.setUnit(item.units)
            editDialog.setContent(item.getValue())
            editDialog.setOnOkClickListener(object : NewEditDialog.OkOnClickListener {
                override fun onOkClick() {
                    if (TextUtils.isEmpty(editDialog.getContentInfo())) {
                        showToast("empty input")
                        return
                    }
                    // Only types "1" and "2" are checked as numbers; other types send the text
                    // unchanged.
                    if (item.getType()=="1"||item.getType()=="2"){
                        try {
                            var number=editDialog.getContentInfo().toDouble()
                            // With no valueRange, any number is accepted. With an empty list, the
                            // loop does not run and isNumRange stays false, so every number is
                            // rejected.
                            var isNumRange = item.valueRange == null;
                            var valueRange=item.valueRange
                            // The input only has to fall inside one range. For ranges {0,10} and
                            // {20,30}, 25 passes on the second range and 15 fails both. A missing
                            // key keeps 0.0, so a map with only maxValue 10 means 0~10.
                            for ( m in 0 until (valueRange?.size ?: 0)) {
                                var minValue =0.0
                                var maxValue =0.0
                                var map=valueRange[m]
                                var it=map.entries.iterator()
                                while (it.hasNext()){
                                    var entry=it.next()
                                    var key=entry.key
                                    var value=entry.value
                                    if (key.equals("minValue")) {
                                        minValue = value as Double
                                    }
                                    if (key.equals("maxValue")) {
                                        maxValue = value as Double
                                    }
                                }
                                // check only once both bounds of this range are read
                                if (number >= minValue && number <= maxValue) {
                                    isNumRange = true;
                                }

                            }
                            if (!isNumRange) {
                                showToast(getString(R.string.string_please_input_correct_number))
                                return
                            }
                        }catch ( e: NumberFormatException ) {
                            showToast("Invalid input")
                            return
                        }
                    }
                    var post=WriteRegisterPost()
                    post.setKeyId(item.getId())
                    var list=ArrayList<String>()
                    // The device is addressed as "gatewayLocationId-modbusId".
                    list.add(mInverterDevice!!.gatewayLocationId +"-"+ mInverterDevice!!.modbusId)
                    post.setDevices(list)
                    post.setValue(editDialog.getContentInfo())
                    // The row position is passed along so the writeRegister callback knows which
                    // item to update.
                    presenter!!.writeRegister(position,post)
                }

                override fun onCancelClick() {
                }

            })
            // hint lists the allowed ranges as "min~max"
            var rangeStr=""
            if (item.valueRange!=null){
                var valueRange=item.valueRange
                // Each range map gives one "min~max" piece, and pieces are joined with two spaces.
                for ( i in 0 until valueRange.size) {
                    var tempStr=""
                    var map=valueRange[i]
                    var it=map.entries.iterator()
                    while (it.hasNext()){
                        var entry=it.next()
                        var key=entry.key
                        var value=entry.value
                        if (key.equals("minValue")) {
                            var minValue=value as Double
                            if (TextUtils.isEmpty(tempStr)){
                                tempStr +=minValue
                            }else{
                                // Handles maxValue coming before minValue in the map: "~10.0"
                                // becomes "0.0~10.0".
                                tempStr ="$minValue$tempStr"
                            }
                        }
                        if (key.equals("maxValue")) {
                            var maxValue=value as Double
                            tempStr +="~"+maxValue
                        }
                    }
                    if (!TextUtils.isEmpty(tempStr)){
                        rangeStr += "  $tempStr"
                    }
                }
            }
            // Removes the leading spaces that the first join added.
            editDialog.setHint(rangeStr.trim { it <= ' ' })
            editDialog.showMyDialog()
        }else{
            // nameList and valueList are filled in the same order, so the index the dialog returns
            // selects the matching value.
            var nameList=ArrayList<String>()
            var valueList=ArrayList<String>()
            var number = -1
            var ehcu21Value:String=""
            for ( i in 0 until enumValues.size) {
                var map=enumValues[i]
                var name=map["name"]
                var enName=map["enName"]
                var value=map["value"]
                // The label shown is name for "zh" and enName otherwise; the !! throws if that key
                // is missing from an enum map.
                if (CommonUtil.getLanguage()=="zh"){
                    nameList.add(name!!)
                }else{
                    nameList.add(enName!!)
                }
                valueList.add(value!!)
                if (!TextUtils.isEmpty(ehcu21Value)) {
                    if (ehcu21Value == name || ehcu21Value == enName) {
                        number = i
                    }
                }
            }
            var chooseDialog=ListChooseDialog(onContext())
            chooseDialog.setTitle(getRegisterName(item))
            chooseDialog.setCanceledOnTouchOutside(false)
            chooseDialog.setItems(nameList,number)
            chooseDialog.setMyOnSelectedListener { selected ->
                var post=WriteRegisterPost()
                post.setKeyId(item.getId())
                var list=ArrayList<String>()
                list.add(mInverterDevice!!.gatewayLocationId +"-"+ mInverterDevice!!.modbusId)
                post.setDevices(list)
                // The enum's value string is sent, not the label shown.
                post.setValue(valueList.get(selected))
                presenter!!.writeRegister(position,post)
            }
            chooseDialog.show()
        }
    }

    // If the result is empty, the empty view is shown and the chain stops here; otherwise the
    // presenter is asked to check the groups against mFlag.
    override fun getAppRegisterSetting(list: ArrayList<NewRegisterGroupBean>) {
        this.list!!.clear()
        this!!.list!!.addAll(list)
        if (this!!.list!!.size==0){
            empty_view.visibility=View.VISIBLE
        }else{
            presenter!!.onCheckSettingList(list,mFlag)
        }
    }

    // Keys from all groups are appended in group order into itemList. If there are none, loading
    // is hidden and the empty view is shown before any register read.
    override fun onCheckSettingList(list: ArrayList<NewRegisterGroupBean>) {
        var keyList = ArrayList<NewRegisterBean>()
        for (i in 0 until list.size) {
            var group = list[i]
            keyList.addAll(group.getKeys())
        }
        itemList!!.clear()
        itemList!!.addAll(keyList)
        adapter!!.notifyDataSetChanged()
        if (itemList!!.size == 0) {
            hideLoading()
            empty_view.visibility=View.VISIBLE
            return
        }
        // Only the first group's id is sent with the read request, along with the device's gateway
        // and modbus ids.
        presenter!!.newReadAllRegister(list[0].getGroupId(),mInverterDevice!!.gatewayLocationId,mInverterDevice!!.modbusId)
    }

    // Stores the value returned by the presenter in the row that was written, using the position
    // passed to writeRegister.
    override fun writeRegister(position: Int, value: String) {
        itemList!![position].setValue(value)
        adapter!!.notifyDataSetChanged()
    }
    // Picks cnName for "zh" and name otherwise, the same language rule used for the enum labels.
    private fun getRegisterName(item: NewRegisterBean) : String{
        return if (CommonUtil.getLanguage()=="zh"){
            item.cnName
        }else{
            item.name
        }
    }
    // Values are matched to rows by item.name, so a row whose name is not a key in maps gets a
    // null value.
    override fun newReadAllRegister(maps: Map<String, String>) {
        for (i in 0 until itemList!!.size){
            itemList!![i].setValue(maps[itemList!!.get(i).name])
        }
        adapter!!.notifyDataSetChanged()
    }

    // Pending requests are cancelled before detaching, so no reply arrives after the view is gone.
    override fun onDestroy() {
        super.onDestroy()
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }

    companion object {
        private const val INVERTER_DEVICE = "inverterDevice"
        private const val FLAG = "flag"
        private const val VIEW_POSITION = "viewPosition"

        /**
         * This is the way to create the fragment, because myInitView reads its state only from the
         * arguments.
         */
        fun newInstance(
            inverterDevice: MySiteInfoGatewayInvertersBean,
            flag: Int,
            viewPosition: Int
        ) = MyInverterSettingFragment().apply {
            // Kept in the arguments, so a fragment the system recreates still has them when
            // myInitView reads them back; it dereferences mInverterDevice with !! and branches on
            // viewPosition.
            arguments = Bundle().apply {
                putSerializable(INVERTER_DEVICE, inverterDevice)
                putInt(FLAG, flag)
                putInt(VIEW_POSITION, viewPosition)
            }
        }
    }
}
