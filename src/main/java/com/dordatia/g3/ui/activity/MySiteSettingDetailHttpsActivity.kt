/*
 * Edits the HTTPS upload settings of a gateway, held in a serializable bean passed in through the
 * intent. The enable switch, the URL, user and password text dialogs and the interval picker each
 * write straight into that bean and its text view. Nothing is sent until save, which hands the
 * bean's fields and gatewayLocationId to the presenter. The presenter is attached in initView,
 * supplies the interval options through onShowSelectTime, and is cancelled and detached in
 * onDestroy.
 */
package com.dordatia.g3.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.dordatia.g3.bean.MySiteSettingDetailHttpsBean
import com.dordatia.operator.R
import com.dordatia.operator.dialog.MySiteSettingEditDialog
import com.dordatia.operator.dialog.SelectStringListDialog
import com.dordatia.operator.presenter.MySiteSettingDetailHttpsPresenter
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.MySiteSettingDetailHttpsView
import kotlinx.android.synthetic.main.activity_my_site_setting_detail_https.*

import java.util.ArrayList

/**
 * http setting
 * mySiteSetting - detail - http setting
 */
class MySiteSettingDetailHttpsActivity : BaseActivity(), View.OnClickListener, MySiteSettingDetailHttpsView {

    var presenter: MySiteSettingDetailHttpsPresenter? = null
    /**
     * The single holder of edited state: every dialog callback and the enable toggle change it,
     * and save reads only from it.
     */
    var bean: MySiteSettingDetailHttpsBean? = null
    var gatewayLocationId: String = ""
    var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_site_setting_detail_https)
        // The cast needs the extra to be present and of this type, because later code dereferences
        // bean with !!.
        bean = intent.getSerializableExtra(Constants.APP_PROJECT) as MySiteSettingDetailHttpsBean
        // A missing extra falls back to an empty string, so these fields are never null.
        gatewayLocationId = intent.getStringExtra("gatewayLocationId") ?: ""
        title = intent.getStringExtra("title") ?: ""
        initView()
    }

    private fun initView() {
        backTV.setOnClickListener(this)
        saveTV.setOnClickListener(this)
        enableTV.setOnClickListener(this)
        httpsUrlTV.setOnClickListener(this)
        httpsNameTV.setOnClickListener(this)
        httpsPwdTV.setOnClickListener(this)
        httpsUPTV.setOnClickListener(this)
        enableTV.setOnClickListener(this)
        // Created before any click can reach onShowSelectTime or onEditHttps.
        presenter = MySiteSettingDetailHttpsPresenter(this)
        presenter!!.attachView(this)
        onEditText()
    }

    private fun onEditText() {
        titleTV.text = title
        httpsUrlTV.text = bean!!.url
        httpsNameTV.text = bean!!.user
        httpsPwdTV.text = bean!!.password
        // interval is stored in seconds and shown in minutes
        httpsUPTV.text = if (TextUtils.isEmpty(bean!!.interval))
            "" else "${bean!!.interval.toInt() / 60}${getString(R.string.common_unit_minute)}"
        // When disabled, itemLL with the field rows is hidden; the enableTV branch of onClick
        // applies the same rule.
        enableTV.isChecked = bean!!.enable
        itemLL.visibility = if (bean!!.enable) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backTV -> finish()
            R.id.enableTV -> {
                // Flipping enable only changes the bean and the view; the server sees it only
                // after save.
                bean!!.enable = !bean!!.enable
                enableTV.isChecked = bean!!.enable
                itemLL.visibility = if (bean!!.enable) View.VISIBLE else View.GONE
            }
            R.id.httpsUrlTV -> {
                // The dialog gets the row's title label and current text; its callback writes the
                // confirmed string to both the view and the bean.
                MySiteSettingEditDialog(MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(this, httpsUrlTitleTV.text.toString(), httpsUrlTV.text.toString()) {
                    httpsUrlTV.text = it
                    bean!!.url = it
                })
            }
            R.id.httpsNameTV -> {
                MySiteSettingEditDialog(MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(this, httpsNameTitleTV.text.toString(), httpsNameTV.text.toString()) {
                    httpsNameTV.text = it
                    bean!!.user = it
                })
            }
            R.id.httpsPwdTV -> {
                MySiteSettingEditDialog(MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(this, httpsPwdTitleTV.text.toString(), httpsPwdTV.text.toString()) {
                    httpsPwdTV.text = it
                    bean!!.password = it
                })
            }
            R.id.httpsUPTV -> {
                // The presenter answers by calling onShowSelectTime with the option strings.
                presenter!!.onShowSelectTime()
            }
            R.id.saveTV -> {
                // 当选择了enable时必须填
                if (bean!!.enable) {
                    // When enabled, an empty interval, password, user or URL shows a tip and
                    // returns before anything is sent.
                    if (TextUtils.isEmpty(bean!!.interval) || TextUtils.isEmpty(bean!!.password)
                            || TextUtils.isEmpty(bean!!.user) || TextUtils.isEmpty(bean!!.url)) {
                        showMsg(getString(R.string.input_complete_tip))
                        return
                    }
                    presenter!!.onEditHttps(gatewayLocationId, bean!!.interval, bean!!.password, bean!!.url, bean!!.user, bean!!.enable)
                    return
                }
                // When disabled, the values are sent as they are, including empty ones.
                presenter!!.onEditHttps(gatewayLocationId, bean!!.interval, bean!!.password, bean!!.url, bean!!.user, bean!!.enable)
            }
        }
    }

    override fun onShowSelectTime(list: ArrayList<String>) {
        SelectStringListDialog(SelectStringListDialog.SelectStringDialogBuilder(this, list) {
            // Removing the minute unit leaves the number, e.g. "5" plus the unit becomes "5",
            // which is stored as "300" seconds; text that is not a whole number makes toInt throw.
            val minutes = it.replace(getString(R.string.common_unit_minute), "")
            httpsUPTV.text = it
            bean!!.interval = (minutes.toInt() * 60).toString()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled before the view is detached, undoing the attach in
        // initView.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
