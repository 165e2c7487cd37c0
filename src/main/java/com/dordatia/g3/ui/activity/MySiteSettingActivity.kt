/*
 * Edits one site's settings. It reads the site record from the launching intent and shows its
 * fields, and each row opens a dialog or a child screen that writes its change straight into bean.
 * On save the whole record goes out through the presenter. The tariff is shown and held divided by
 * the country's exchange rate, and the upload interval in minutes; save converts both back. The
 * presenter is created in initView and released in onDestroy, and the type lists and picked upload
 * time arrive through the view methods this class overrides.
 */
package com.dordatia.g3.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.operator.R
import com.dordatia.operator.bean.CountryTimeDataBean
import com.dordatia.operator.bean.MySiteSettingCountryZoneBean
import com.dordatia.operator.bean.MySiteSettingTypeBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.dialog.MySiteListSettingEditDialog
import com.dordatia.operator.dialog.MySiteSettingEditDialog
import com.dordatia.operator.dialog.MySiteSettingSelectCountryDialog
import com.dordatia.operator.dialog.MySiteSettingSelectTypeDialog
import com.dordatia.operator.dialog.MySiteSettingSelectZoneDialog
import com.dordatia.operator.dialog.SelectStringListDialog
import com.dordatia.operator.presenter.MySiteSettingPresenter
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.MySiteSettingView

import java.text.DecimalFormat

/**
 * Acts as its presenter's view: the overriding methods below take type lists, the picked upload
 * time and the save result, while onClick handles every editable row.
 */
class MySiteSettingActivity : BaseActivity(), MySiteSettingView, View.OnClickListener {
    /**
     * Working copy of the site. onCreate replaces this default with the intent's record, and every
     * editor callback writes into it, so save sends the edited values.
     */
    var bean = NewSiteListBean.SiteInformations()
    /** 是否更改过数据*/
    var isChange = false
    /** 站点类型*/
    var siteTypeList: ArrayList<MySiteSettingTypeBean>? = null
    /** 电网类型*/
    var netTypeList: ArrayList<MySiteSettingTypeBean>? = null
    /** 国家和时区数据*/
    var countryTimeDataBean: CountryTimeDataBean? = null
    /** 汇率*/
    var rateValue = 1.0
    /** 上报频率*/
    var uploadTime = ""

    /**
     * Set in initView and used with !! in onClick and onDestroy, so it must exist before any click
     * or teardown.
     */
    var presenter: MySiteSettingPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_site_setting)

        // The cast is non-null, so launching without a SiteInformations extra under
        // Constants.APP_PROJECT throws here.
        bean = intent.getSerializableExtra(Constants.APP_PROJECT) as NewSiteListBean.SiteInformations
        // initView and the country and zone dialogs dereference this with !!, so it must not be
        // null.
        countryTimeDataBean = AppUtils.getOrderedCountryInfo()
        // Both lists must exist before initView asks for types, because the type callbacks clear
        // and fill them with !!. Until those callbacks run, the type dialogs open on empty lists.
        siteTypeList = ArrayList()
        netTypeList = ArrayList()

        initView()
    }

    /**
     * Wires the clicks, fills each row from bean, puts tariff and upload interval into display
     * units, then starts the presenter requests.
     */
    private fun initView() {
        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        findViewById<TextView>(R.id.saveTV).setOnClickListener(this)
        findViewById<TextView>(R.id.siteNameTV).setOnClickListener(this)
        findViewById<TextView>(R.id.countryTV).setOnClickListener(this)
        findViewById<TextView>(R.id.timeZoneTV).setOnClickListener(this)
        findViewById<TextView>(R.id.siteAddressTV).setOnClickListener(this)
        findViewById<TextView>(R.id.siteTypeTV).setOnClickListener(this)
        findViewById<TextView>(R.id.siteNetTV).setOnClickListener(this)
        findViewById<TextView>(R.id.capacityTV).setOnClickListener(this)
        findViewById<TextView>(R.id.contentTV).setOnClickListener(this)
        findViewById<TextView>(R.id.temperatureUnitTV).setOnClickListener(this)
        findViewById<TextView>(R.id.uploadTV).setOnClickListener(this)
        findViewById<TextView>(R.id.tariffTV).setOnClickListener(this)


        findViewById<TextView>(R.id.siteNameTV).text = bean.siteName
        // Stored country and time zone values are shown as labels resolved by AppUtils against the
        // loaded data.
        findViewById<TextView>(R.id.countryTV).text = AppUtils.onCheckCountry(this, countryTimeDataBean!!.countryData, bean.country)
        findViewById<TextView>(R.id.timeZoneTV).text =AppUtils.onCheckTimeZone(this, countryTimeDataBean!!.timeZoneData, bean.timeZone)
        findViewById<TextView>(R.id.siteAddressTV).text = bean.address
        findViewById<TextView>(R.id.siteTypeTV).text = bean.siteType
        findViewById<TextView>(R.id.siteNetTV).text = bean.gridType
        findViewById<TextView>(R.id.capacityTV).text = "${bean.installedCapacity}"
        // gatewayInterval is in seconds, and integer division gives whole minutes: 300 shows as 5,
        // 90 as 1.
        findViewById<TextView>(R.id.uploadTV).text = "${bean.gatewayInterval.toInt()/60}${getString(R.string.common_unit_minute)}"
        findViewById<TextView>(R.id.temperatureUnitTV).text = bean.temperatureUnit
        // Shown price is the stored price divided by the stored country's rateValue, with at most
        // two decimals: price 14 at rate 7 shows 2, and 10 at rate 3 shows 3.33.
        findViewById<TextView>(R.id.tariffTV).text = DecimalFormat("#0.##").format(bean.electricityPrice.toDouble()/AppUtils.onCheckCountryInfo(this, countryTimeDataBean!!.countryData, bean.country).rateValue.toDouble())
        rateValue = AppUtils.onCheckCountryInfo(this, countryTimeDataBean!!.countryData, bean.country).rateValue.toDouble()
        // bean now holds the unrounded display-unit price, which save multiplies back by
        // rateValue. Without this step save would multiply the stored price itself by the rate.
        bean.electricityPrice = "${bean.electricityPrice.toDouble()/rateValue}"
        findViewById<TextView>(R.id.contentTV).text = bean.remarks

        // Kept in the same whole minutes as the label so save can turn it back into seconds.
        uploadTime = "${bean.gatewayInterval.toInt()/60}"

        // attachView registers this activity as the presenter's view before any request is made.
        presenter = MySiteSettingPresenter(this)
        presenter!!.attachView(this)
        // The matching view callback getSiteCountryZoneList is empty here, so the country and zone
        // rows rely only on countryTimeDataBean.
        presenter!!.getSiteCountryZoneList(bean.id)
        presenter!!.onShowSiteTypeDialog()
        presenter!!.onShowNetTypeDialog()
    }

    /**
     * Each row opens an editor whose callback updates both the row text and bean; nothing is sent
     * until save.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backTV -> {
                // 9999 marks leaving without saving, the same code the system back path sets
                // below.
                setResult(9999, Intent())
                finish()
            }
            R.id.siteNameTV -> {
                MySiteListSettingEditDialog(MySiteListSettingEditDialog.WifiGatewayChangeDialogBuilder(this, findViewById<TextView>(R.id.siteNameTitleTV).text.toString(), findViewById<TextView>(R.id.siteNameTV).text.toString(), object : MySiteListSettingEditDialog.OnClick {
                    override fun onNextClick(value: String) {
                        findViewById<TextView>(R.id.siteNameTV).text = value
                        bean.siteName = value
                    }
                }))
            }
            R.id.countryTV -> {
                // Picking a country changes bean.country and rateValue but not the shown tariff.
                // The same number is then saved with the new rate, so 2 with a new rate of 5 is
                // sent as 10.
                MySiteSettingSelectCountryDialog(MySiteSettingSelectCountryDialog.MySiteSettingSelectCountryDialogBuilder(this, countryTimeDataBean!!.countryData, object : MySiteSettingSelectCountryDialog.OnClick {
                    override fun onNextClick(index: Int) {
                        bean.country = countryTimeDataBean!!.countryData[index].countryValue
                        findViewById<TextView>(R.id.countryTV).text = if (CommonUtil.languageIsChinese()) countryTimeDataBean!!.countryData[index].countryCN else countryTimeDataBean!!.countryData[index].countryEN
                        rateValue = countryTimeDataBean!!.countryData[index].rateValue.toDouble()
                    }
                }))
            }
            R.id.temperatureUnitTV -> {
                val list = ArrayList<String>()
                list.add("℃")
                list.add("℉")
                SelectStringListDialog(SelectStringListDialog.SelectStringDialogBuilder(this, list, object : SelectStringListDialog.OnClick {
                    override fun onNextClick(name: String) {
                        bean.temperatureUnit = name
                        findViewById<TextView>(R.id.temperatureUnitTV).text = name
                    }
                }))
            }
            R.id.timeZoneTV -> {
                // Only the zone value goes into bean. The label follows the UI language, as the
                // country row does.
                MySiteSettingSelectZoneDialog(MySiteSettingSelectZoneDialog.MySiteSettingSelectZoneDialogBuilder(this, countryTimeDataBean!!.timeZoneData, object : MySiteSettingSelectZoneDialog.OnClick {
                    override fun onNextClick(index: Int) {
                        bean.timeZone = countryTimeDataBean!!.timeZoneData[index].value
                        findViewById<TextView>(R.id.timeZoneTV).text = if (CommonUtil.languageIsChinese()) countryTimeDataBean!!.timeZoneData[index].key_CN else countryTimeDataBean!!.timeZoneData[index].key_EN
                    }
                }))
            }
            R.id.siteAddressTV -> {
                MySiteSettingEditDialog(MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(this, findViewById<TextView>(R.id.siteAddressTitleTV).text.toString(), findViewById<TextView>(R.id.siteAddressTV).text.toString(), object : MySiteSettingEditDialog.OnClick {
                    override fun onNextClick(value: String) {
                        findViewById<TextView>(R.id.siteAddressTV).text = value
                        bean.address = value
                    }
                }))
            }
            R.id.siteTypeTV -> {
                // bean keeps the item's status code while the row shows its value label; the grid
                // type row below works the same way on netTypeList.
                MySiteSettingSelectTypeDialog(MySiteSettingSelectTypeDialog.MySiteSettingSelectTypeDialogBuilder(this, siteTypeList, object : MySiteSettingSelectTypeDialog.OnClick {
                    override fun onNextClick(index: Int) {
                        bean.siteType = siteTypeList!![index].status
                        findViewById<TextView>(R.id.siteTypeTV).text = siteTypeList!![index].value
                    }
                }))
            }
            R.id.siteNetTV -> {
                MySiteSettingSelectTypeDialog(MySiteSettingSelectTypeDialog.MySiteSettingSelectTypeDialogBuilder(this, netTypeList, object : MySiteSettingSelectTypeDialog.OnClick {
                    override fun onNextClick(index: Int) {
                        bean.gridType = netTypeList!![index].status
                        findViewById<TextView>(R.id.siteNetTV).text = netTypeList!![index].value
                    }
                }))
            }
            R.id.capacityTV -> {
                MySiteSettingEditDialog(MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(this, findViewById<TextView>(R.id.capacityTitleTV).text.toString(), findViewById<TextView>(R.id.capacityTV).text.toString(), object : MySiteSettingEditDialog.OnClick {
                    override fun onNextClick(value: String) {
                        findViewById<TextView>(R.id.capacityTV).text = value
                        bean.installedCapacity = value
                    }
                }))
            }
            R.id.tariffTV -> {
                // The typed price stays in display units. Save parses it as a Double, so text that
                // is not a number throws there.
                MySiteListSettingEditDialog(MySiteListSettingEditDialog.WifiGatewayChangeDialogBuilder(this, findViewById<TextView>(R.id.tariffTitleTV).text.toString(), findViewById<TextView>(R.id.tariffTV).text.toString(), object : MySiteListSettingEditDialog.OnClick {
                    override fun onNextClick(value: String) {
                        findViewById<TextView>(R.id.tariffTV).text = value
                        bean.electricityPrice = value
                    }
                }))
            }
            R.id.uploadTV -> {
                // The chosen value comes back through onSelectUploadTime, which stores it in
                // uploadTime.
                presenter!!.onSelectUploadTime()
            }
            R.id.contentTV -> {
                // Uses request code 2001. onActivityResult checks only the result code, also 2001,
                // when reading the remarks back.
                startActivityForResult(Intent(this@MySiteSettingActivity, MySiteSettingContentActivity::class.java)
                        .putExtra(Constants.APP_PROJECT, bean.remarks), 2001)
            }
            R.id.saveTV -> {
                // Price is held in display units and sent times rateValue, the rate of the stored
                // country or of the one picked on this screen. Upload time goes back from minutes to
                // seconds, e.g. "5" becomes "300"; uploadTime must parse as an Int or this throws.
                presenter!!.onEditSiteDetail(bean.id, bean.siteName, bean.country, bean.timeZone, bean.address, bean.siteType, bean.gridType, "${bean.installedCapacity}", "${bean.electricityPrice.toDouble()*rateValue}", bean.contactMobile,  "${uploadTime.toInt()*60}", bean.temperatureUnit, bean.remarks)
            }
        }
    }

    /**
     * Replaces the list contents in place and shows the label whose status matches bean.siteType.
     * If none matches, the row keeps the raw value set in initView; if several match, the last one
     * wins.
     */
    override fun onShowSiteTypeDialog(list: ArrayList<MySiteSettingTypeBean>) {
        siteTypeList!!.clear()
        siteTypeList!!.addAll(list)
        for (item in siteTypeList!!) {
            if (bean.siteType == item.status) {
                findViewById<TextView>(R.id.siteTypeTV).text = item.value
            }
        }
    }

    /**
     * Same handling as the site type list, for grid types matched against bean.gridType.
     */
    override fun onShowNetTypeDialog(list: ArrayList<MySiteSettingTypeBean>) {
        netTypeList!!.clear()
        netTypeList!!.addAll(list)
        for (item in netTypeList!!) {
            if (bean.gridType == item.status) {
                findViewById<TextView>(R.id.siteNetTV).text = item.value
            }
        }
    }

    /**
     * Reports the save to the caller with result 2001 and closes; isChange is set just before
     * finishing.
     */
    override fun onEditSiteDetail() {
        isChange = true
        setResult(2001, Intent())
        finish()
    }

    /**
     * Left empty: the country and time zone rows use countryTimeDataBean, not this list.
     */
    override fun getSiteCountryZoneList(list: ArrayList<MySiteSettingCountryZoneBean>) {
    }

    override fun onCheckZoneList(list: ArrayList<String>) {
    }

    /**
     * time is whole minutes. It becomes uploadTime, which save multiplies by 60.
     */
    override fun onSelectUploadTime(time: String) {
        findViewById<TextView>(R.id.uploadTV).text = time + getString(R.string.common_unit_minute)
        uploadTime = time
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 2001) {
            // data is dereferenced with !! whenever the result is 2001. The remarks come back
            // under Constants.APP_PROJECT, the key they were sent with.
            findViewById<TextView>(R.id.contentTV).text = data!!.getStringExtra(Constants.APP_PROJECT)
            bean.remarks = data.getStringExtra(Constants.APP_PROJECT)
        }
    }

    /**
     * Sets the same 9999 result as the back row before the normal back handling finishes the
     * activity.
     */
    override fun onBackPressedSupport() {
        setResult(9999, Intent())
        super.onBackPressedSupport()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled before the view is detached.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
