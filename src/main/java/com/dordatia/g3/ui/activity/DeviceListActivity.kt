/*
 * Lists the gateways of one site with their inverters. onCreate binds the adapter to itemList and
 * asks MySiteInfoPresenter for the unfiltered gateway list and for the model list. The presenter
 * answers through showSiteInfoGatewayList, which replaces itemList in place, and getModelsList,
 * which fills the model popup. Picking a model reloads the gateways with that filter. Taps arrive
 * as onItemClickListener with a gateway position, an inverter position and a type: "setting" opens
 * the gateway's settings, while an empty type opens an inverter. A brand-"2" inverter needs one of
 * three read permissions; any other inverter is handed to InvMainActivity through static state.
 * The chart callbacks of MySiteInfoView do nothing here.
 */
package com.dordatia.g3.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.g3.bean.MySiteInfoBean
import com.dordatia.g3.bean.site.NewSiteChartBean
import com.dordatia.operator.R
import com.dordatia.operator.adapter.MySiteInfoGatewayListAdapter
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.bean.MySiteInfoModelsBean
import com.dordatia.operator.dialog.SelectMySiteGatewayModelPup
import com.dordatia.operator.presenter.MySiteInfoPresenter
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.NetworkInvRepository
import com.dordatia.operator.smart_link.ui.inv.InvMainActivity
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.view.OnRecyclerTypeTwoListener
import com.dordatia.operator.view.MySiteInfoView
import org.json.JSONObject
import java.io.Serializable

/**
 * The gateways of one site (extra "siteid") with their inverters, filtered by model. A gateway's
 * setting icon opens its remote settings; an inverter opens its settings, as on the site
 * dashboard.
 */
class DeviceListActivity : BaseActivity(), MySiteInfoView, View.OnClickListener, OnRecyclerTypeTwoListener {

    var presenter: MySiteInfoPresenter? = null
    var adapter: MySiteInfoGatewayListAdapter? = null
    /**
     * The adapter holds this same instance, so it is only ever cleared and refilled, never
     * reassigned.
     */
    val itemList = ArrayList<MySiteInfoGatewayBean>()
    /**
     * Stays empty until getModelsList runs; until then the model button does nothing.
     */
    var models: ArrayList<String> = ArrayList()
    var siteId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        siteId = intent.getStringExtra("siteid") ?: ""
        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        findViewById<TextView>(R.id.selectModelsTV).setOnClickListener(this)
        findViewById<TextView>(R.id.titleTV).text = getString(R.string.common_devices)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = MySiteInfoGatewayListAdapter()
        adapter!!.list = itemList
        adapter!!.onRecyclerTypeTwoListener = this
        recyclerView.adapter = adapter

        presenter = MySiteInfoPresenter(this)
        presenter!!.attachView(this)
        // An empty model string asks for every gateway with no filter.
        presenter!!.getGatewayList(siteId, "")
        presenter!!.getModelsList(siteId)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backTV -> finish()
            R.id.selectModelsTV -> {
                if (models.isEmpty()) return
                SelectMySiteGatewayModelPup(SelectMySiteGatewayModelPup.SelectMySiteGatewayModelPupBuilder(
                    this, v, models, object : SelectMySiteGatewayModelPup.OnClick {
                        override fun onClick(string: String) {
                            findViewById<TextView>(R.id.selectModelsTV).text = string
                            // The chosen text both labels the button and becomes the filter for
                            // the reload.
                            presenter!!.getGatewayList(siteId, string)
                        }
                    }))
            }
        }
    }

    override fun onItemClickListener(position: Int, childPosition: Int, type: String) {
        // A position outside the list is ignored.
        val gateway = itemList.getOrNull(position) ?: return
        if (type == "setting") {
            val intent = Intent(this, MySiteSettingDetailActivity::class.java)
            intent.putExtras(Bundle().apply {
                putString("DEVICE_ID", gateway.id)
                putSerializable(Constants.APP_PROJECT, gateway)
            })
            startActivity(intent)
            return
        }
        // Any other non-empty type is ignored; only the empty type opens an inverter.
        if (!TextUtils.isEmpty(type)) return
        // Any value other than "0" blocks the tap with the gateway-offline tip.
        if (gateway.thirdParty != "0") {
            showTipsByDialog(getString(R.string.cm_gw_offline))
            return
        }
        val inv = gateway.inverters?.getOrNull(childPosition) ?: return
        // Status 5 is taken as offline, and the settings screen is not opened.
        if (inv.status == 5) {
            showTipsByDialog(getString(R.string.common_inverter_offine))
            return
        }
        if (inv.productBrandType == "2") {
            val pref = SharedPrefUtil.with(this)
            // Any one of these three flags is enough. Without all three, the tap does nothing and
            // no tip is shown.
            if (pref.getBooleanEntity(Constants.expertReadRegister) ||
                pref.getBooleanEntity(Constants.limitedReadRegisters) ||
                pref.getBooleanEntity(Constants.upgradeFirmware)
            ) {
                val intent = Intent(this, NewInverterSettingActivity::class.java)
                intent.putExtras(Bundle().apply { putSerializable("inverter", inv as Serializable) })
                startActivity(intent)
            }
            return
        }
        // A modbusId that is not a number, or a missing gateway location id, ends the tap
        // silently.
        val modbusId = inv.modbusId.toIntOrNull() ?: return
        val gatewayLocationId = inv.gatewayLocationId ?: return
        // The inverter is handed on through the static InvRepository.repository rather than
        // through the intent.
        InvRepository.repository =
            NetworkInvRepository(modbusId, gatewayLocationId, inv.model, inv.sn, inv.statusEn, inv.id)
        // A version that is not a number is stored as -1.
        ProtocolManager.currentProtocolNumber = inv.versionNumber.toLongOrNull() ?: -1L
        startActivity(Intent(this, InvMainActivity::class.java))
    }

    override fun showSiteInfoGatewayList(list: ArrayList<MySiteInfoGatewayBean>) {
        itemList.clear()
        itemList.addAll(list)
        adapter!!.notifyDataSetChanged()
        // The empty view is judged on the whole refilled list; the hint is stamped with the
        // current time.
        findViewById<TextView>(R.id.emptyTV).visibility = if (itemList.isEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.hintTV).text =
            getString(R.string.sitedetail_last_updated) + " " + CommApi.getCurrentTimeZoneTime()
    }

    override fun getModelsList(bean: MySiteInfoModelsBean) {
        // Copies the models so the bean's own list is not appended to. For example, ["A","B"]
        // becomes ["A","B", all-models text], with the clearing entry last.
        models = ArrayList(bean.models)
        // The "all models" entry clears the filter (the presenter sends it as "").
        models.add(getString(R.string.sitedetail_all_model))
    }

    // The chart and KPI parts of the site view are not shown on this screen.
    override fun refreshChart(scb: NewSiteChartBean, type: String) {}

    override fun onViewPage(list: ArrayList<View>) {}

    override fun showSiteInfo(bean: MySiteInfoBean) {}

    override fun onChangeChartData(json: JSONObject) {}

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending request and detaches the view before the activity goes away.
        presenter?.cancleRequest()
        presenter?.detachView()
    }
}
