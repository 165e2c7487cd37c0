/*
 * Shows and edits one gateway's site settings. The gateway bean comes from the launching intent,
 * and each resume asks the presenter to load the gateway's detail settings. The presenter answers
 * through onSiteSettingDetailInfo, which keeps the result and asks the presenter to turn baud rate
 * and HTTPS settings into label text, which comes back through onSiteBaudRate and onSiteHttps.
 * Taps either go to the presenter (baud list, reboot) or open other screens with the loaded data.
 * The presenter is created in onCreate before onResume uses it, and is cancelled and detached in
 * onDestroy.
 */
package com.dordatia.g3.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordatia.g3.bean.MySiteSettingDetailBean
import com.dordatia.g3.bean.SelectBaudRateListBean
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.dialog.SelectBaudRateDialog
import com.dordatia.operator.mvp.firmware_online_upgrade.FirmwareOnlineUpgradeFirmwareInfoListActivity
import com.dordatia.operator.mvp.power_station.gateway.ModbusIdRangeActivity
import com.dordatia.operator.presenter.MySiteSettingDetailPresenter
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.MySiteSettingDetailView
import java.io.Serializable

class MySiteSettingDetailActivity : BaseActivity(), View.OnClickListener, MySiteSettingDetailView {


    var bean: MySiteInfoGatewayBean? = null
    var mySiteSettingDetailBean: MySiteSettingDetailBean? = null
    var presenter: MySiteSettingDetailPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_site_setting_detail)

        // The intent must carry this extra, because the cast is to a non-null type and fails on a
        // missing value.
        bean = intent.getSerializableExtra(Constants.APP_PROJECT) as MySiteInfoGatewayBean
        // Starts empty so the Modbus check can read it before loading finishes;
        // onSiteSettingDetailInfo later replaces it.
        mySiteSettingDetailBean = MySiteSettingDetailBean()

        // Must run before onResume, because onResume calls the presenter that initView creates.
        initView()


        // HTTPS settings are only offered on FG4 gateways
        findViewById<RelativeLayout>(R.id.httpsRL).visibility = if (bean!!.model.startsWith("FG4")) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.httpsLineTV).visibility = if (bean!!.model.startsWith("FG4")) View.VISIBLE else View.GONE
    }

    private fun initView() {
        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        findViewById<TextView>(R.id.baudTV).setOnClickListener(this)
        findViewById<TextView>(R.id.modbusTV).setOnClickListener(this)
        findViewById<TextView>(R.id.httpsTV).setOnClickListener(this)
        findViewById<TextView>(R.id.rebootTV).setOnClickListener(this)
        findViewById<TextView>(R.id.upTV).setOnClickListener(this)

        presenter = MySiteSettingDetailPresenter(this)
        // Attaches this activity as the view, so the presenter's results arrive in the callback
        // methods below.
        presenter!!.attachView(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so changes made in the Modbus or HTTPS screens
        // appear without a manual refresh.
        presenter!!.onSiteSettingDetailInfo(bean!!.gatewayLocationId)
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.backTV -> {
                finish()
            }
            R.id.baudTV -> {
                // The presenter fetches the choices and hands them back through
                // onSelectBaudRateList.
                presenter!!.onSelectBaudRateList()
            }
            R.id.modbusTV -> {

                // Modbus ID range editing is not available for these product ids
                val productId = mySiteSettingDetailBean?.modbusConfigList?.getOrNull(0)?.pId
                // pId comes from the first Modbus config only. If the details haven't loaded yet
                // or the list is empty, productId is null and the range screen opens.
                if (productId == 18047666 || productId == 18048022 || productId == 18048698 || productId == 18047638 || productId == 18058082 || productId == 20040818) {

                    showTipsWillUserClose(getString(R.string.cm_the_feature_not_open))
                    return
                }


                val intent = Intent(this, ModbusIdRangeActivity::class.java)
                // Passes the loaded Modbus list. Before loading finishes this is the empty bean's
                // list.
                intent.putParcelableArrayListExtra(Constants.APP_PROJECT, mySiteSettingDetailBean?.modbusConfigList)
                intent.putExtra("gatewayLocationId", bean?.gatewayLocationId)
                intent.putExtra("title", bean?.assetAlias)
                intent.putExtra("model", bean?.model)
                startActivity(intent)
            }
            R.id.httpsTV -> {

                val intent = Intent(this, MySiteSettingDetailHttpsActivity::class.java)
                val bundle = Bundle()
                // Passes the HTTPS settings under the same key this screen received its own bean
                // with.
                bundle.putSerializable(Constants.APP_PROJECT, mySiteSettingDetailBean!!.httpsConfig as Serializable?)
                intent.putExtras(bundle)
                intent.putExtra("gatewayLocationId", bean!!.gatewayLocationId)
                intent.putExtra("title", bean!!.assetAlias)
                startActivity(intent)
            }
            R.id.rebootTV -> {
                // The presenter handles confirming and sending. A successful reboot command ends
                // in onSendRebootCmd.
                presenter!!.showSendDialog(bean!!.gatewayLocationId)
            }
            R.id.upTV -> {
                val intent = Intent(this, FirmwareOnlineUpgradeFirmwareInfoListActivity::class.java)
                // Forwards DEVICE_ID from this screen's own intent. It is null if the launcher did
                // not set it.
                intent.putExtra("DEVICE_ID", this.intent.extras?.getString("DEVICE_ID"))
                startActivity(intent)
            }
        }

    }

    override fun onSiteSettingDetailInfo(bean: MySiteSettingDetailBean) {
        mySiteSettingDetailBean = bean
        // The presenter formats each section and calls back with display text.
        presenter!!.onSiteBaudRate(mySiteSettingDetailBean!!.baudRate)
        presenter!!.onSiteHttps(mySiteSettingDetailBean!!.httpsConfig)
    }

    override fun onSiteBaudRate(text: String) {
        findViewById<TextView>(R.id.baudStateTV).text = text
    }

    override fun onSiteHttps(text: String) {
        findViewById<TextView>(R.id.httpsStateTV).text = text
    }

    override fun onSelectBaudRateList(bean: SelectBaudRateListBean) {
        // Opens the dialog with the current baud rate, check type and end location preselected. On
        // confirm, the chosen values go to the presenter with this gateway's id, and a successful
        // edit returns through onEditBaudRate.
        SelectBaudRateDialog(SelectBaudRateDialog.SelectBaudRateDialogBuilder(this, bean, mySiteSettingDetailBean!!.baudRate.baudRate, mySiteSettingDetailBean!!.baudRate.checkType,
                mySiteSettingDetailBean!!.baudRate.endLocation, SelectBaudRateDialog.OnClick
        { baudRate, checkType, endLocation ->
            presenter!!.onEditBaudRate(this.bean!!.gatewayLocationId, baudRate, checkType, endLocation)
        }))
    }

    override fun onEditBaudRate(baudRate: String, checkType: String, endLocation: String) {
        // Updates the local copy, so reopening the dialog preselects the new values without
        // reloading.
        mySiteSettingDetailBean!!.baudRate.baudRate = baudRate
        mySiteSettingDetailBean!!.baudRate.checkType = checkType
        mySiteSettingDetailBean!!.baudRate.endLocation = endLocation

        // Reformats the label from the updated values through the presenter.
        presenter!!.onSiteBaudRate(mySiteSettingDetailBean!!.baudRate)
    }

    override fun onSendRebootCmd() {
        showTipsByDialog(getString(R.string.common_execut_success), R.drawable.ic_success_1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled before the view is detached.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
