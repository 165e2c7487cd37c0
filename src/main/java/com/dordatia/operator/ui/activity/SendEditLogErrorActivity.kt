/*
 * Gives the user the choice to save or to drop an edit log that could not be sent. The log arrives
 * as a JSON string under Constants.APP_PROJECT. Save passes that string to the presenter, and the
 * presenter's onSaveEditLog callback closes the screen. Quit, or save with nothing to save, just
 * finishes.
 */
package com.dordatia.operator.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.dordatia.operator.R
import com.dordatia.operator.presenter.SendEditLogErrorPresenter
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.SendEditLogErrorView

class SendEditLogErrorActivity : BaseActivity(), View.OnClickListener, SendEditLogErrorView {

    var presenter: SendEditLogErrorPresenter? = null
    var jsonString: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_edit_error_log)

        // A missing extra becomes an empty string, which the save branch treats as nothing to
        // store.
        jsonString = intent.getStringExtra(Constants.APP_PROJECT) ?: ""

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.saveTV).setOnClickListener(this)
        findViewById<TextView>(R.id.quitTV).setOnClickListener(this)

        presenter = SendEditLogErrorPresenter(this)
        presenter!!.attachView(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            com.zeninfor.operator.googleMapChint.R.id.saveTV -> {
                // With no JSON there is nothing to save, so the screen closes without calling the
                // presenter.
                if (TextUtils.isEmpty(jsonString)){
                    finish()
                    return
                }
                presenter!!.onSaveEditLog(jsonString)
            }
            com.zeninfor.operator.googleMapChint.R.id.quitTV -> {
                finish()
            }
        }
    }

    /**
     * Called by the presenter once saving is handled; the screen stays open until then.
     */
    override fun onSaveEditLog() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Same teardown order as the other screens: cancel requests first, then detach the view.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
