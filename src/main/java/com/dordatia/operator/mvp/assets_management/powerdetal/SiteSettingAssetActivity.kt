/*
 * Lets the user edit one site's settings, which arrive as a serialized SiteInformations bean in
 * the launching intent. Each tappable label opens a picker or edit dialog, and the dialog's
 * callback writes the new value to both the label and the bean. The electricity price is held in
 * the bean divided by the current country's rate and multiplied back when saving. The gateway
 * interval is shown in minutes and sent as minutes times 60. The view model supplies currencies,
 * grid types and the save outcome through LiveData; a successful save returns result 2001 and
 * closes the screen.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.g3.ui.activity.MySiteSettingContentActivity
import com.dordatia.operator.R
import com.dordatia.operator.bean.CountryTimeDataBean
import com.dordatia.operator.bean.MySiteSettingCountryZoneBean
import com.dordatia.operator.bean.MySiteSettingTypeBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.dialog.MySelectStringListDialog
import com.dordatia.operator.dialog.MySiteListSettingEditDialog
import com.dordatia.operator.dialog.MySiteSettingEditDialog
import com.dordatia.operator.dialog.MySiteSettingSelectCountryDialog
import com.dordatia.operator.dialog.MySiteSettingSelectTypeDialog
import com.dordatia.operator.dialog.MySiteSettingSelectZoneDialog
import com.dordatia.operator.dialog.SelectStringListDialog
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

import kotlinx.android.synthetic.main.activity_site_setting_asset.*

import java.text.DecimalFormat

/**
 * The Tips interface is delegated to TipsDelegate, which supplies showTipsByDialog and cancelTips
 * used by every observer and the save error path.
 */
class SiteSettingAssetActivity :
    BaseActivity(), View.OnClickListener, Tips by TipsDelegate() {
    /**
     * Filled by onShowSiteTypeDialog during initView; the type dialog's callback indexes it by the
     * picked position, so it must not be reassigned while a dialog is open.
     */
    var siteTypeList: ArrayList<MySiteSettingTypeBean>? = null
    /**
     * Filled by onShowNetTypeDialog from the view model's list and indexed by position the same
     * way as siteTypeList.
     */
    var netTypeList: ArrayList<MySiteSettingTypeBean>? = null
    /**
     * The single working copy of the site; every dialog callback writes into it, and save reads
     * all request arguments from it.
     */
    var bean = NewSiteListBean.SiteInformations()
    private var countryTimeDataBean: CountryTimeDataBean? = null
    /**
     * Stays null until currencyLiveData delivers, so the currency dialog opened before then
     * receives null.
     */
    var currencyList: ArrayList<String>? = null
    var isChange = false
    private lateinit var viewModel: SiteSettingViewModel
    /**
     * The current country's rate, set in initView and by the country picker. Save uses it to
     * scale the electricity price.
     */
    var rateValue = 1.0
    /**
     * Minute count as text, such as "5", or "" when the stored interval is not an integer; save
     * turns it back into the sent interval.
     */
    var uploadTime = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_setting_asset)
        viewModel = ViewModelProviders.of(this).get(SiteSettingViewModel::class.java)
        // Requires the extra to be present: casting a missing extra to the non-null type throws,
        // so the screen cannot open without it.
        bean = intent.getSerializableExtra(Constants.APP_PROJECT) as NewSiteListBean.SiteInformations
        // initView dereferences this with !!, so this call must return non-null country data.
        countryTimeDataBean = AppUtils.getOrderedCountryInfo()
        // Both lists must exist before initView, because onShowNetTypeDialog uses netTypeList!!
        // and onShowSiteTypeDialog uses siteTypeList!!.
        siteTypeList = ArrayList()
        netTypeList = ArrayList()
        initView()
    }

    /**
     * Registers this activity as click handler for every editable label, fills labels from the
     * bean, converts the price, starts the network loads and attaches observers; it runs once from
     * onCreate.
     */
    private fun initView() {
        backTV.setOnClickListener(this)
        saveTV.setOnClickListener(this)
        siteNameTV.setOnClickListener(this)
        countryTV.setOnClickListener(this)
        timeZoneTV.setOnClickListener(this)
        siteAddressTV.setOnClickListener(this)
        siteTypeTV.setOnClickListener(this)
        siteNetTV.setOnClickListener(this)
        capacityTV.setOnClickListener(this)
        priceTV.setOnClickListener(this)
        serviceTV.setOnClickListener(this)
        contentTV.setOnClickListener(this)
        temperatureUnitTV.setOnClickListener(this)
        uploadTV.setOnClickListener(this)
        tariffTV.setOnClickListener(this)
        currencyUnitTV.setOnClickListener(this)
        siteNameTV.text = bean.getSiteName()
        countryTV.text = AppUtils.onCheckCountry(this, countryTimeDataBean?.getCountryData(), bean.getCountry())
        timeZoneTV.text =
            AppUtils.onCheckTimeZone(this, countryTimeDataBean?.getTimeZoneData(), bean.getTimeZone())
        siteAddressTV.text = bean.getAddress()
        siteTypeTV.text = bean.getSiteType()
        siteNetTV.text = bean.getGridType()
        capacityTV.text = bean.getInstalledCapacity().toString()
        // Set before the price is divided below, so this label shows the stored price while
        // tariffTV shows the divided one.
        priceTV.text = bean.getElectricityPrice()
        serviceTV.text = bean.getContactMobile()
        // The stored interval is divided by 60 for display: "300" gives "5" plus the minute unit,
        // and a non-integer value gives the unit alone.
        uploadTV.text =
            "${bean.getGatewayInterval()?.toIntOrNull()?.div(60) ?: ""}${getString(R.string.common_unit_minute)}"
        temperatureUnitTV.text = bean.getTemperatureUnit()
        // Looks up the bean's country in the ordered list to get its rate; the rate text must
        // parse as a Double.
        val countryInfo = AppUtils.onCheckCountryInfo(this, countryTimeDataBean!!.getCountryData(), bean.getCountry())
        rateValue = countryInfo.getRateValue().toDouble()
        // Shows the price per rate with at most two decimals: a stored price of "3" with rate 2
        // shows "1.5", and 10 with rate 3 shows "3.33".
        tariffTV.text = DecimalFormat("#0.##").format(bean.getElectricityPrice().toDouble() / rateValue)
        // From here on the bean holds the divided price (3 becomes "1.5"); save multiplies it by
        // rateValue again, giving "3.0".
        bean.setElectricityPrice((bean.getElectricityPrice().toDouble() / rateValue).toString())
        contentTV.text = bean.getRemarks()
        uploadTime = (bean.getGatewayInterval()?.toIntOrNull()?.div(60) ?: "").toString()
        // Every country whose value equals the bean's country sets the label, so the last match
        // wins; with no match the label keeps its layout text.
        countryTimeDataBean!!.getCountryData().forEach {
            if (it.getCountryValue() == bean.getCountry()) currencyUnitTV.text =
                it.getRateName()
        }
        // The two requests below run together; every observer calls cancelTips, so the first
        // response to arrive ends the loading display.
        showLoading(getString(R.string.loading))
        viewModel.getCurrency()
        viewModel.getSiteCountryZoneList(bean.getId())
        // Fires after onEditSiteDetail succeeds: marks the change, returns result 2001 to the
        // caller and closes the screen.
        viewModel.assetLiveData.observe(this, Observer {
            cancelTips()
            isChange = true
            setResult(2001, Intent())
            finish()
        })
        viewModel.countryZoneLiveData.observe(this, Observer {
            cancelTips()
        })
        // Only the keys of the rate map are kept, in the map's iteration order; the currency
        // dialog shows them and stores the picked key as the rate unit.
        viewModel.currencyLiveData.observe(this, Observer {
            cancelTips()
            currencyList = it?.getRate()?.keys?.toMutableList() as ArrayList<String>
        })
        // String errors and string-resource errors both end loading and show the message in an
        // error dialog; a null value only ends loading.
        viewModel.getError_2().observe(this, Observer {
            cancelTips()
            if (it != null) {
                showTipsByDialog(it, R.drawable.ic_login_error_hint)
            }
        })
        viewModel.getErrorStringRes_2().observe(this, Observer {
            cancelTips()
            if (it != null) {
                showTipsByDialog(getString(it), R.drawable.ic_login_error_hint)
            }
        })
        // Returns to MainActivity with the "logout" flag in a fresh task; clearing the task
        // removes this screen and everything beneath it.
        viewModel.getNotLoggedIn().observe(this, Observer {
            cancelTips()
            startActivity(Intent(this@SiteSettingAssetActivity, MainActivity::class.java).apply {
                putExtra("logout", true)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        })
        // These only fill siteTypeList and netTypeList and set the labels for the current site and
        // grid types. No dialog is opened.
        onShowSiteTypeDialog()
        // Grid types come from the view model rather than being built here like the site types.
        onShowNetTypeDialog(viewModel.onShowNetTypeDialog())
    }

    private fun getSiteCountryZoneList(list: ArrayList<MySiteSettingCountryZoneBean>?) {
    }

    fun onCheckZoneList(list: ArrayList<String>) {
    }

    /**
     * Dispatches by view id; edits only change the bean and labels, and nothing is sent until
     * saveTV is tapped.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // 9999 differs from the 2001 used after a successful save, letting the caller tell a
            // plain back from a saved change.
            R.id.backTV -> {
                setResult(9999, Intent())
                finish()
            }
            R.id.saveTV -> {
                // If building any argument throws, the error is shown in a dialog. No request is
                // sent and the screen stays open.
                try {
                    // The price is multiplied by rateValue before sending. With a price of 0.5 and
                    // a rate of 2 it becomes "1.0". rateValue is the rate of the current country.
                    viewModel.onEditSiteDetail(
                        bean.getId(),
                        bean.getSiteName(),
                        bean.getCountry(),
                        bean.getTimeZone(),
                        bean.getAddress(),
                        bean.getSiteType(),
                        bean.getGridType(),
                        bean.getInstalledCapacity().toString(),
                        (bean.getElectricityPrice()?.toDouble()!! * rateValue).toString(),
                        bean.getContactMobile(),
                        when (uploadTime.toIntOrNull()) {
                            // A blank or non-numeric uploadTime sends ""; otherwise minutes are
                            // multiplied by 60, so "5" is sent as "300".
                            null -> ""
                            else -> uploadTime.toInt() * 60
                        }.toString(),
                        bean.getTemperatureUnit(),
                        bean.getRemarks(),
                        bean.getRateUnit()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    showTipsByDialog(e.message ?: e.toString(), R.drawable.ic_login_error_hint)
                }
            }
            R.id.uploadTV -> {
                onSelectUploadTime()
            }
            R.id.countryTV -> {
                MySiteSettingSelectCountryDialog(
                    MySiteSettingSelectCountryDialog.MySiteSettingSelectCountryDialogBuilder(
                        this,
                        countryTimeDataBean?.getCountryData()
                    ) {
                        // The callback receives the picked index into the same country list the
                        // dialog was built from.
                        bean.setCountry(countryTimeDataBean!!.getCountryData()[it].getCountryValue())
                        countryTV.text =
                            if (CommonUtil.languageIsChinese()) countryTimeDataBean!!.getCountryData()[it].getCountryCN() else countryTimeDataBean!!.getCountryData()[it].getCountryEN()
                        // The price in the bean is not recomputed: a price stored as 1.5 under
                        // rate 2 is sent as 6.0 after picking a country with rate 4.
                        rateValue = countryTimeDataBean!!.getCountryData()[it].getRateValue()?.toDouble()!!
                    }
                )
            }
            R.id.timeZoneTV -> {
                MySiteSettingSelectZoneDialog(
                    MySiteSettingSelectZoneDialog.MySiteSettingSelectZoneDialogBuilder(
                        this,
                        countryTimeDataBean!!.getTimeZoneData()
                    ) {
                        // Stores the zone's value, while the label shows its Chinese or English
                        // key depending on the app language.
                        bean.setTimeZone(countryTimeDataBean!!.getTimeZoneData()[it].getValue())
                        timeZoneTV.text =
                            if (CommonUtil.languageIsChinese()) countryTimeDataBean!!.getTimeZoneData()[it].getKey_CN() else countryTimeDataBean!!.getTimeZoneData()[it].getKey_EN()
                    }
                )
            }
            // Opens a text editor seeded with the section title and the current name; confirming
            // updates label and bean together.
            R.id.siteNameTV -> {
                MySiteListSettingEditDialog(
                    MySiteListSettingEditDialog.WifiGatewayChangeDialogBuilder(
                        this,
                        siteNameTitleTV.text.toString(),
                        siteNameTV.text.toString()
                    ) {
                        siteNameTV.text = it
                        bean.setSiteName(it.toString())
                    })
            }
            R.id.siteAddressTV -> {
                MySiteSettingEditDialog(
                    MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(
                        this,
                        siteAddressTitleTV.text.toString(),
                        siteAddressTV.text.toString()
                    ) {
                        siteAddressTV.text = it
                        bean.setAddress(it.toString())
                    })
            }
            R.id.siteTypeTV -> {
                MySiteSettingSelectTypeDialog(
                    MySiteSettingSelectTypeDialog.MySiteSettingSelectTypeDialogBuilder(
                        this,
                        siteTypeList,
                    ) {
                        bean.setSiteType(siteTypeList!![it].getStatus())
                        siteTypeTV.text = siteTypeList!![it].getValue()
                    }
                )
            }
            R.id.siteNetTV -> {
                MySiteSettingSelectTypeDialog(
                    MySiteSettingSelectTypeDialog.MySiteSettingSelectTypeDialogBuilder(
                        this,
                        netTypeList,
                    ) {
                        bean.setGridType(netTypeList!![it].getStatus())
                        siteNetTV.text = netTypeList!![it].getValue()
                    }
                )
            }
            R.id.capacityTV -> {
                MySiteSettingEditDialog(
                    MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(
                        this,
                        capacityTitleTV.text.toString(),
                        capacityTV.text.toString()
                    ) {
                        capacityTV.text = it
                        bean.setInstalledCapacity(it.toString())
                    })
            }
            R.id.priceTV -> {
                MySiteSettingEditDialog(
                    MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(
                        this,
                        priceTitleTV.text.toString(),
                        priceTV.text.toString()
                    )
                    {
                        priceTV.text = it
                        // A numeric entry is divided by the current rate before storing: "3" with
                        // rate 2 is stored as "1.5" and sent as "3.0"; non-numeric text is stored
                        // unchanged. tariffTV is not refreshed.
                        bean.setElectricityPrice(it.toString().toDoubleOrNull()?.div(rateValue)?.toString() ?: it.toString())
                    }
                )
            }
            R.id.tariffTV -> {
                MySiteListSettingEditDialog(
                    MySiteListSettingEditDialog.WifiGatewayChangeDialogBuilder(
                        this,
                        tariffTitleTV.text.toString(),
                        tariffTV.text.toString()
                    ) {
                        tariffTV.text = it
                        // The tariff is stored as entered, already in the divided unit: "1.5" with
                        // rate 2 is sent as "3.0". priceTV is not refreshed.
                        bean.setElectricityPrice(it.toString())
                    })
            }
            R.id.serviceTV -> {
                MySiteSettingEditDialog(
                    MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(
                        this,
                        serviceTitleTV.text.toString(),
                        serviceTV.text.toString()
                    ) {
                        serviceTV.text = it
                        bean.setContactMobile(it.toString())
                    })
            }
            R.id.contentTV -> {
                // onActivityResult matches on the result code 2001 rather than on this request
                // code.
                startActivityForResult(
                    Intent(
                        this,
                        MySiteSettingContentActivity::class.java
                    ).putExtra(
                        Constants.APP_PROJECT,
                        bean.getRemarks()
                    ), 2001
                )
            }
            R.id.currencyUnitTV -> {
                CurrencyTypeDialog(
                    CurrencyTypeDialog.CurrencyTypeDialogBuilder(
                        this,
                        currencyList
                    ) {
                        // Stores the chosen currency key as the rate unit sent on save; the label
                        // falls back to "" if the list is null.
                        bean.setRateUnit(currencyList?.get(it))
                        currencyUnitTV.text = currencyList?.get(it)?:""
                    }
                )
            }

            // Offers only Celsius and Fahrenheit; the picked symbol is stored in the bean and
            // shown as is.
            R.id.temperatureUnitTV -> {
                val list = ArrayList<String>()
                list.add("℃")
                list.add("℉")
                SelectStringListDialog(
                    SelectStringListDialog.SelectStringDialogBuilder(
                        this,
                        list
                    ) {
                        bean.setTemperatureUnit(it)
                        temperatureUnitTV.text = it.toString()
                    }
                )
            }
        }
    }

    /**
     * Replaces the list contents and sets the label to the value of the entry whose status equals
     * the bean's grid type; with no match the label keeps the raw grid type from initView.
     */
    fun onShowNetTypeDialog(list: ArrayList<MySiteSettingTypeBean>) {
        netTypeList!!.clear()
        netTypeList!!.addAll(list)
        netTypeList!!.forEach {
            if (bean.getGridType().equals(it.getStatus())) {
                siteNetTV.text = it.getValue()
            }
        }
    }

    /**
     * Receives one of the minute options as text and keeps it in uploadTime for save to multiply
     * by 60.
     */
    private fun onSelectUploadTime(time: String) {
        uploadTV.text =
            "${time}${getString(R.string.common_unit_minute)}"
        uploadTime = time
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 2001 copies the returned remarks into the label and bean; any other
        // code leaves the remarks unchanged.
        if (resultCode == 2001) {
            contentTV.text = data?.getStringExtra(Constants.APP_PROJECT)
            bean.setRemarks(data?.getStringExtra(Constants.APP_PROJECT))
        }
    }

    /**
     * Builds the fixed site-type options from three parallel lists read at the same index, so all
     * three lists must keep equal length and order.
     */
    private fun onShowSiteTypeDialog() {
        val valueCN = ArrayList<MySiteSettingTypeBean>()
        val valueEn = arrayListOf<String>("Residential", "Commercial", "Other")
        val chinese = arrayListOf<String>("家用屋顶", "商业用屋顶", "其它")
        // These status codes are what the bean stores as site type and what initView matches
        // against; the English and Chinese names are only for display.
        val status = arrayListOf<String>("1", "2", "4")
        for (i in 0 until status.size) {
            val bean = MySiteSettingTypeBean()
            bean.setValueCN(chinese[i])
            bean.setValueEN(valueEn[i])
            bean.setStatus(status[i])
            valueCN.add(bean)
        }
        onShowSiteTypeDialog(valueCN)
    }

    /**
     * Same matching as onShowNetTypeDialog: the entry whose status equals the bean's site type
     * sets the label, and the last match wins.
     */
    private fun onShowSiteTypeDialog(list: ArrayList<MySiteSettingTypeBean>) {
        this.siteTypeList?.clear()
        this.siteTypeList?.addAll(list)
        this.siteTypeList!!.forEach {
            if (bean.getSiteType().equals(it.getStatus())) {
                siteTypeTV.text = it.getValue()
            }
        }
    }

    /**
     * Offers fixed intervals of 1, 5, 10 and 20 minutes; the pick goes to the String overload,
     * which updates the label and uploadTime.
     */
    private fun onSelectUploadTime() {
        val uploadTimeList = ArrayList<String>()
        uploadTimeList.add("1")
        uploadTimeList.add("5")
        uploadTimeList.add("10")
        uploadTimeList.add("20")
        MySelectStringListDialog(
            MySelectStringListDialog.MySelectStringListDialogBuilder(
                this,
                getString(R.string.common_upload_interval),
                uploadTimeList
            ) {
                onSelectUploadTime(it)
            })
    }

}
