/*
 * Collects the old and new gateway serial numbers, rejects the request when either is empty after
 * trimming, and hands both to ChangeGatewayPresenter. The presenter also gets this screen as its
 * view: it is attached in onCreate and detached in onDestroy.
 */
package com.dordatia.operator.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import com.dordatia.operator.R
import com.dordatia.operator.presenter.ChangeGatewayPresenter
import com.dordatia.operator.view.ChangeGatewayView

/**
 * Moves a site from an old gateway to a new one: both serial numbers are sent to the cloud.
 */
class ChangeGatewayActivity : BaseActivity(), ChangeGatewayView {

    private var presenter: ChangeGatewayPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_gateway)
        findViewById<TextView>(R.id.backTV).setOnClickListener { finish() }
        val oldSnET = findViewById<EditText>(R.id.oldSnET)
        val newSnET = findViewById<EditText>(R.id.newSnET)
        presenter = ChangeGatewayPresenter(this)
        presenter!!.attachView(this)
        findViewById<TextView>(R.id.changeTV).setOnClickListener {
            val oldSn = oldSnET.text.toString().trim()
            val newSn = newSnET.text.toString().trim()
            // Whitespace-only input counts as empty because of the trim above, so nothing is sent
            // then.
            if (TextUtils.isEmpty(oldSn) || TextUtils.isEmpty(newSn)) {
                showMsg(getString(R.string.empty_input_hint))
                return@setOnClickListener
            }
            presenter!!.onChangeGateway(oldSn, newSn)
        }
    }

    override fun onDestroy() {
        // The presenter lets go of its view before the activity's own teardown; the null check
        // covers a presenter that was never created.
        presenter?.detachView()
        super.onDestroy()
    }
}
