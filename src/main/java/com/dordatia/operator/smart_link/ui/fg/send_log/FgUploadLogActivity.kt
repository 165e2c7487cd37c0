/*
 * Shows a screen that uploads one FgLog, received as a Parcelable intent extra through start, and
 * reports the outcome. Tapping the upload button disables it, shows loading and observes the
 * LiveData returned by FgUploadLogViewModel.upload. A result re-enables the button and shows a
 * success tip, and dismissing that tip closes the screen. Failures arrive separately through
 * viewModel.error, which switches the screen to an error state where the same button retries and
 * an exit button appears.
 */
package com.dordatia.operator.smart_link.ui.fg.send_log

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import com.dordatia.operator.R
import com.dordatia.operator.ext.click
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_fg_upload_log.*

class FgUploadLogActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {
    lateinit var viewModel: FgUploadLogViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_upload_log)
        setSupportActionBar(titleBar)
        title = ""
        titleBar.setNavigationOnClickListener {
            finish()
        }

        viewModel = ViewModelProvider(this).get(FgUploadLogViewModel::class.java)

        // If the extra is missing, onCreate returns here, so the title bar still works but neither
        // the upload click nor the error observer is registered.
        val fgLog = intent.getParcelableExtra<FgLog>(FG_LOG) ?: return

        uploadBtn.setOnClickListener {
            // Stays disabled until a success or error callback re-enables it, so this button
            // cannot start a second upload while one is pending.
            uploadBtn.isEnabled = false

            lifecycleScope.launchWhenCreated {
                showLoading()
                // Each click subscribes to a fresh LiveData from upload, tied to this activity's
                // lifecycle.
                viewModel.upload(fgLog).observe(this@FgUploadLogActivity) {

                    uploadBtn.isEnabled = true

                    showTipsWillUserClose(
                        getString(R.string.upload_success),
                        cancelListener = { finish() }
                    )
                }
            }
        }

        // Registered once, before any click, so it also covers retries. The upload button keeps
        // its click listener, which is why relabeling it is enough to make it retry.
        viewModel.error.observe(this) {
            uploadBtn.isEnabled = true

            cancelTips()

            iconIV.setImageResource(R.drawable.ic_send_log_error_icon)
            tv1.text = getString(R.string.fgmain_unable_upload_log)
            uploadBtn.text = getString(R.string.error_retry)
            exitBtn.isVisible = true
            exitBtn.click {
                finish()
            }
        }
    }

    companion object {
        private const val FG_LOG = "FG_LOG"
        /**
         * Packs fgLog under FG_LOG, the same key onCreate reads back.
         */
        fun start(activity: Activity, fgLog: FgLog) {
            activity.startActivity(Intent(activity, FgUploadLogActivity::class.java).apply {
                putExtra(FG_LOG, fgLog)
            })
        }
    }
}
