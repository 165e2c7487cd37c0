/*
 * Sends an edit log handed over by the previous screen, or passes it on when the device is
 * offline. The log arrives as a Serializable SendHandleLogBean under Constants.APP_PROJECT. With a
 * network connection the presenter posts it and calls back onPostEditLog, which closes this
 * screen. Without one, the bean is turned into JSON with Gson, given to SendEditLogErrorActivity,
 * and this screen finishes.
 */
package com.dordatia.operator.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dordatia.operator.R
import com.dordatia.operator.bean.SendHandleLogBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.presenter.SendEditLogPresenter
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.SendEditLogView
import com.google.gson.Gson

class SendEditLogActivity : BaseActivity(), SendEditLogView, View.OnClickListener {

    var presenter: SendEditLogPresenter? = null
    /**
     * Only a placeholder; onCreate replaces it with the bean from the intent.
     */
    var bean: SendHandleLogBean = SendHandleLogBean()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_edit_log)

        // The non-null cast requires the extra to be present and of this type; otherwise it
        // throws.
        bean = intent.getSerializableExtra(Constants.APP_PROJECT) as SendHandleLogBean

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.sendTV).setOnClickListener(this)

        presenter = SendEditLogPresenter(this)
        presenter!!.attachView(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            com.zeninfor.operator.googleMapChint.R.id.sendTV -> {
                if (CommonUtil.isNetworkConnected(this)){
                    presenter!!.onPostEditLog(bean)
                }else{
                    // The error screen receives JSON text rather than the bean, under the same
                    // APP_PROJECT key.
                    startActivity(Intent(this, SendEditLogErrorActivity::class.java)
                            .putExtra(Constants.APP_PROJECT, Gson().toJson(bean)))
                    finish()
                }
            }
        }
    }

    /**
     * Presenter callback after the post; closing here returns the user to the previous screen.
     */
    override fun onPostEditLog() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
