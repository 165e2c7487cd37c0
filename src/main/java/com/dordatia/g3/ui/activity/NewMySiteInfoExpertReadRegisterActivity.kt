/*
 * Collects a read request (code, count and start field) and sends it, with the device string from
 * the launching intent, to the presenter when the read button is tapped. The presenter reports
 * back through onExpertRead, which shows the result text. The presenter is created and attached in
 * initView, which onCreate calls, so onClick and onDestroy rely on it being non-null by then.
 */
package com.dordatia.g3.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.dordatia.operator.R
import com.dordatia.operator.presenter.NewMySiteInfoExpertReadRegisterPresenter
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.NewMySiteInfoExpertReadRegisterView

class NewMySiteInfoExpertReadRegisterActivity : BaseActivity(), NewMySiteInfoExpertReadRegisterView, View.OnClickListener {
    /**
     * Presenter callback: puts the result string into resultTV as-is, replacing any earlier
     * result.
     */
    override fun onExpertRead(result: String) {
        findViewById<TextView>(R.id.resultTV).text = result
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backTV -> finish()
            R.id.readTV -> {
                // Each input is sent as a trimmed string with no parsing or empty check here, so
                // blank fields reach the presenter as empty strings.
                val readCode = findViewById<EditText>(R.id.readCodeET).text.toString().trim()
                val readDevice = devices
                val readCount = findViewById<EditText>(R.id.countET).text.toString().trim()
                val readStart = findViewById<EditText>(R.id.startET).text.toString().trim()
                presenter!!.onExpertRead(readCode, readCount, readStart, readDevice)

            }
        }
    }

    var presenter: NewMySiteInfoExpertReadRegisterPresenter? = null

    /**
     * Device string from the Constants.APP_PROJECT extra. It is empty when the extra is absent and
     * is sent unchanged with every read.
     */
    var devices = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_my_site_info_expert_read_register)
        devices = intent.getStringExtra(Constants.APP_PROJECT) ?: ""
        initView()
    }

    private fun initView() {

        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        findViewById<TextView>(R.id.readTV).setOnClickListener(this)

        findViewById<EditText>(R.id.countET).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Empty or non-numeric text returns early. Typing 40 rewrites the field to 32, and
            // that setText fires this watcher again with 32, which is below 33, so it stops there.
            // Values up to 32 pass untouched.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Cap the register count at 32
                val number = s.toString().toIntOrNull() ?: return

                if (number >= 33) {
                    findViewById<EditText>(R.id.countET).setText("32")
                }
            }
        })

        presenter = NewMySiteInfoExpertReadRegisterPresenter(this)
        presenter!!.attachView(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the outstanding request, then detaches the view. The !! holds only because
        // onCreate ran initView.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
