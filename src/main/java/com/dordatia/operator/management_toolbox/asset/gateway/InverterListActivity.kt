/*
 * Shows the inverters passed in through the intent as a grid, grouped by model. Each group has a
 * header, one tinted tile per inverter and a divider line after it. onCreate fills two maps, one
 * keyed by id for tap lookups and one keyed by model for grouping. It then flattens the groups
 * into a list of typed items that CentralListAdapter renders. Tapping a tile finds its inverter by
 * id and, depending on status, flags, stored permissions and brand type, shows a tip or opens a
 * settings screen or InvMainActivity.
 */
package com.dordatia.operator.management_toolbox.asset.gateway

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.ui.activity.NewInverterSettingActivity
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
import com.dordatia.operator.mvp.assets_management.gatewaycenter.InverterList
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.NetworkInvRepository
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.inv.InvMainActivity
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_inverterlist.*

class InverterListActivity : BaseActivity(), Tips by TipsDelegate() {


    // Looks up the inverter behind a tapped tile by id; inverters without an id are never stored,
    // so their tiles do nothing, and a repeated id keeps the last inverter.
    private val mapIVItem = HashMap<String, InverterList>()
    // Groups inverters by model; as a HashMap it iterates in no set order, so groups may not
    // appear in input order.
    private val mapItem = HashMap<String, ArrayList<InverterList>>()

    // Assigned in onCreate before the click listener that reads it is registered.
    private lateinit var adapter: CentralListAdapter

    /////////////////////////////////////////////////////
    // life cycle
    /////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_inverterlist)

        setSupportActionBar(titleBar)
        titleBar.setNavigationOnClickListener {
            finish()
        }

        // Null when the extra is missing; the code below handles that case.
        val inverterList = intent.getParcelableArrayListExtra<InverterList>(Constants.APP_PROJECT)

        mapIVItem.clear()
        mapItem.clear()


        // Only the first inverter's updatedAt is shown; a null list, a missing value or a parse
        // failure gives an empty string.
        val lastScan = runCatching {
            if (inverterList.isNullOrEmpty()) "" else CommApi.myStrToDate(inverterList[0].updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        }.getOrDefault("")
        // The count covers every entry in the list, including any that later get no tile.
        tv_content?.text = "${getString(R.string.fg_scanResult_last_sacn)} $lastScan\n${getString(R.string.fg_scanResult_discovered)} ${inverterList?.size ?: ""} ${getString(R.string.common_devices)}"

        inverterList?.forEach {

            // Null entries are skipped, so they get no tile and cannot be tapped.
            if (it==null) return@forEach
            it.id?.let { s->
                mapIVItem[s] = it
            }

            // No null key is ever stored, so an inverter with a null model always gets a null list
            // here.
            val list = mapItem[it.model]
            if (list == null) {
                ArrayList<InverterList>().let { values ->
                    values.add(it)
                    // The new list is only kept when the model is non-null, so inverters without a
                    // model get no tile.
                    it.model?.let {key-> mapItem[key] = values }
                }
            } else {
                list.add(it)
            }
        }

        val items = arrayListOf<MultiItemEntity>()
        // Each group becomes a header such as "M * 3" for three inverters of model M, then its
        // tiles, then a divider.
        mapItem.forEach { mapData ->
            items += TVItem(mapData.key + " * " + mapData.value.size)

            mapData.value.forEach {
                // Normalises the colour, so "FF0000" becomes "#FF0000"; a null colour becomes "#",
                // which fails parsing in convert and falls back to grey.
                items += IVItem(it.modbusId?.toString()?: "", it.id?: "", if (it.statusColor?.startsWith("#") == true)  it.statusColor else "#${it.statusColor?: ""}")
            }
            items += LineItem(1)//分割线
        }
        // Every group ends with a LineItem, so a non-empty list ends in one; hiding it removes the
        // divider after the last group.
        if (items.size > 0) {
            (items[items.size - 1] as? LineItem)?.let { back ->
                back.hide = 0
            }
        }

        adapter = CentralListAdapter()

        recyclerview.adapter = adapter

        // Chosen from the raw list, not from the items.
        if (inverterList.isNullOrEmpty()){
            adapter.setEmptyView(R.layout.empty_list)
        }else{
            adapter.setList(items)
        }

        // Only taps on the tile's own view reach the listener below.
        adapter.addChildClickViewIds(R.id.iv)
        adapter.setOnItemChildClickListener { _, _, position ->
            val item = adapter.getItem(position)
            if (item !is IVItem) return@setOnItemChildClickListener
            val currentInverter = mapIVItem[item.id]?: return@setOnItemChildClickListener
            // Status 5 stops navigation and shows an offline tip.
            if (currentInverter.status == 5) {
                showTipsByDialog(getString(R.string.common_inverter_offine))
                return@setOnItemChildClickListener
            }
            // Only when thirdParty is 0 and at least one of the three stored flags is set does a
            // tap do anything more; otherwise it is silently ignored.
            if (currentInverter.thirdParty == 0) {
                if (
                         (SharedPrefUtil.with(this).getBooleanEntity(Constants.expertReadRegister)
                                 || SharedPrefUtil.with(this).getBooleanEntity(Constants.limitedReadRegisters)
                                 || SharedPrefUtil.with(this).getBooleanEntity(Constants.upgradeFirmware)
                                 )
                ) {

                    // Brand "2" opens NewInverterSettingActivity with a serializable copy of the
                    // inverter's fields.
                    if (currentInverter.productBrandType == "2"){

                        val intent = Intent(this, NewInverterSettingActivity::class.java)
                        val bundle = Bundle()

                        bundle.putSerializable("inverter", MySiteInfoGatewayInvertersBean().apply {
                            id = currentInverter.id
                            model = currentInverter.model
                            modbusId = currentInverter.modbusId.toString()
                            sn = currentInverter.sn
                            gatewayLocationId =  currentInverter.gatewayLocationId
                            assetAlias = currentInverter.assetAlias
                            status =   currentInverter.status?: 0
                            siteId =   currentInverter.siteId
                            createdAt =   currentInverter.createdAt
                            siteName =   currentInverter.siteName
                            versionNumber =   currentInverter.versionNumber
                            connected =   currentInverter.connected.toString()
                            productBrandType = currentInverter.productBrandType
                        })
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }else if (currentInverter.productBrandType == "11"){
                        // Brand "11" only shows a notice.
                        showTipsWillUserClose(getString(R.string.cm_the_feature_not_open))
                    } else {
                        // Without a modbusId or gatewayLocationId the tap does nothing.
                        val modbusId = currentInverter.modbusId?: return@setOnItemChildClickListener
                        val gatewayLocationId = currentInverter.gatewayLocationId?: return@setOnItemChildClickListener
                        // These shared values are set before InvMainActivity is started, so they
                        // are already in place when it starts.
                        InvRepository.repository =
                            NetworkInvRepository(
                                modbusId,
                                gatewayLocationId,
                                currentInverter.model?: "",
                                currentInverter.sn?: "",
                                currentInverter.statusDesc?: "",
                                currentInverter.id
                            )
                        // A null or non-numeric version number becomes -1.
                        ProtocolManager.currentProtocolNumber = (currentInverter.versionNumber?.toLongOrNull() ?: -1)
                        startActivity(Intent(this, InvMainActivity::class.java))
                    }
                }
            }
        }
    }

    // Type 0 is a model header, 1 is an inverter tile and 2 is a divider; these match the itemType
    // of TVItem, IVItem and LineItem.
    class CentralListAdapter : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {

        init {
            addItemType(0, R.layout.item_inverter_tv)
            addItemType(1, R.layout.item_inverter_iv)
            addItemType(2, R.layout.item_inverter_view_line)
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            // Only takes effect if a GridLayoutManager is already set when the adapter is
            // attached.
            recyclerView.layoutManager?.let {
                if (it is GridLayoutManager) {
                    it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        // Headers and dividers take 4 spans and tiles take 1, so in a 4-span grid
                        // each row holds four tiles.
                        override fun getSpanSize(position: Int) = when (getItemViewType(position)) {
                            0 -> 4
                            1 -> 1
                            else -> 4
                        }
                    }
                }
            }
        }

        override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
            when (item.itemType) {
                0 -> (item as? TVItem)?.let {
                    holder.setText(R.id.tv, it.text)
                }
                1 -> (item as? IVItem)?.let {
                    holder.setText(R.id.iv, it.text)

                    // An unparsable colour string falls back to the grey resource.
                    val color = runCatching {
                        Color.parseColor(it.color)
                    }.getOrNull() ?: ContextCompat.getColor(context, R.color.grey)
                    holder.getViewOrNull<AppCompatTextView>(R.id.iv)?.let { tv ->
                        tv.backgroundTintList = ColorStateList.valueOf(color)
                    }
                }
                2 -> (item as? LineItem)?.let {
                    // 0 hides the line, 1 shows it, and any other value leaves the recycled view
                    // as it was.
                    if (it.hide == 0) holder.setGone(R.id.view_bottom_line, true) else if (it.hide == 1) {
                        holder.setVisible(R.id.view_bottom_line, true)
                    } else holder
                }
            }
        }
    }

    class TVItem(val text: String) : MultiItemEntity {
        override val itemType: Int = 0
    }

    class IVItem(val text: String, val id: String, val color: String) : MultiItemEntity {
        override val itemType: Int = 1
    }

    // Mutable so onCreate can set the last divider to 0 after the list is built.
    class LineItem(var hide: Int) : MultiItemEntity {
        override val itemType: Int = 2
    }

}
