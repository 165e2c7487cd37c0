/*
 * Screen that takes an email, checks its format, and calls FgG2ActivationViewModel.checkEmail
 * while a loading dialog shows. A non-null result opens FgG2SettingSiteInfoActivity with its token
 * wrapped in CommonUtil.BearerUserToken. Failures reported through viewModel.error_2 appear in a
 * dialog that the user closes. The loading, cancel and tip methods come from the delegated
 * TipsDelegate.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.RegexUtils
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.ext.click
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.button.MaterialButton

class FgG2ActivationActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    /**
     * Assigned in onCreate before the button listener and the error observer that read it are set
     * up.
     */
    lateinit var viewModel: FgG2ActivationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_g2_activation)
        setSupportActionBar(findViewById(R.id.titleBar))
        setTitle("")
        findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener {
            finish()
        }
        viewModel = ViewModelProvider(this).get(FgG2ActivationViewModel::class.java)
        findViewById<MaterialButton>(R.id.nextBtn).click {
            val emailStr = findViewById<AppCompatEditText>(R.id.emailEt).text?.toString()
            // A null or malformed email shows a format error and sends no request.
            if (emailStr != null && RegexUtils.isEmail(emailStr)) {
//              checkEmail
                lifecycleScope.launchWhenCreated {
                    showLoading(this@FgG2ActivationActivity)
                    // The loading dialog is cancelled on every result; a null result leaves the
                    // user on this screen, and a null token is passed as an empty string.
                    viewModel.checkEmail(emailStr).observe(this@FgG2ActivationActivity) { bean ->
                        cancelTips(this@FgG2ActivationActivity)
                        bean?.let {
                            val token = bean.token
                            FgG2SettingSiteInfoActivity.start(
                                this@FgG2ActivationActivity,
                                CommonUtil.BearerUserToken(token ?: "")
                            )
                        }
                    }
                }
            } else {
                showTipsWillUserClose(this, getString(R.string.error_email_format_incorrect))
            }
        }

        // A null error message falls back to the generic failure text.
        viewModel.error_2.observe(this) { errorStr ->
            showTipsWillUserClose(this, errorStr ?: getString(R.string.common_execut_fail))
        }
    }

    companion object {
        /**
         * Launches this screen from the given activity with no extras.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, FgG2ActivationActivity::class.java))
        }
    }
}
