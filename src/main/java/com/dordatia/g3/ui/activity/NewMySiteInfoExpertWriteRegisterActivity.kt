/*
 * Collects a write request (code, count, start and value fields) and sends it, with the device
 * string from the launching intent, to the presenter. The button with id readTV triggers the
 * write, and the presenter's reply arrives through onExpertRead into resultTV. The presenter is
 * created and attached in initView, which onCreate calls, so onClick and onDestroy rely on it
 * being non-null by then.
 */
package com.dordatia.g3.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.dordatia.operator.R
import com.dordatia.operator.presenter.NewMySiteInfoExpertWriteRegisterPresenter
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.NewMySiteInfoExpertWriteRegisterView

class NewMySiteInfoExpertWriteRegisterActivity : BaseActivity(), NewMySiteInfoExpertWriteRegisterView, View.OnClickListener {
    /**
     * Presenter callback for the write reply: shows the string as-is, replacing any earlier
     * result.
     */
    override fun onExpertRead(result: String) {
        findViewById<TextView>(R.id.resultTV).text = result
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backTV -> finish()
            // In this layout readTV starts a write, not a read.
            R.id.readTV -> {
                // All five values are trimmed strings with no parsing or empty check here. Blank
                // fields reach onExpertWrite as empty strings.
                val writeCode = findViewById<EditText>(R.id.writeCodeET).text.toString().trim()
                val writeDevice = devices
                val writeCount = findViewById<EditText>(R.id.countET).text.toString().trim()
                val writeStart = findViewById<EditText>(R.id.startET).text.toString().trim()
                val value = findViewById<EditText>(R.id.valueET).text.toString().trim()
                presenter!!.onExpertWrite(writeCode, writeCount, writeStart, value, writeDevice)

            }
        }
    }

    var presenter: NewMySiteInfoExpertWriteRegisterPresenter? = null

    /**
     * Device string from the Constants.APP_PROJECT extra. It is empty when the extra is absent and
     * is sent unchanged with every write.
     */
    var devices = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_my_site_info_expert_write_register)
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

            // Empty or non-numeric text returns early. Entering 50 rewrites the field to 32, and
            // that setText re-enters this watcher with 32, which is below 33, so it does not loop.
            // Values up to 32 are kept.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Cap the register count at 32
                val number = s.toString().toIntOrNull() ?: return

                if (number >= 33) {
                    findViewById<EditText>(R.id.countET).setText("32")
                }
            }
        })

        presenter = NewMySiteInfoExpertWriteRegisterPresenter(this)
        presenter!!.attachView(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending request before detaching the view. The !! depends on onCreate having
        // reached initView.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
