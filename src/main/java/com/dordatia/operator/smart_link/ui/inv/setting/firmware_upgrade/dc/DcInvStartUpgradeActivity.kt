/*
 * Runs the DC inverter firmware upgrade screen: it shows the chosen firmware's details and starts
 * the upgrade command. onCreate reads the version label, module ID list and firmware ID from the
 * intent. It then builds and starts the view model and observes its firmware info and two error
 * streams. Each error opens a tip that finishes the activity when closed. Back and the home button
 * both go through one confirmation dialog.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dc

import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.ui.widget.HorProgressView
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_start_upgrade.*

class DcInvStartUpgradeActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {
    // Holds the current exit confirmation dialog so exit() can dismiss an earlier one and
    // onDestroy() can close it.
    private var cupertinoDialog: CupertinoDialog? = null
    private var viewModel: DcInvStartUpgradeViewModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_upgrade)
        setSupportActionBar(titleBar)
        showLoading()
        with(progressList) {
            // The adapter property is declared further down, but Kotlin runs property initializers
            // at construction, so it already exists here.
            adapter = this@DcInvStartUpgradeActivity.adapter
        }
        upgradeTypeTv.text = intent.getStringExtra("CURRENT_VER") ?: ""
        // Without the ID list no view model is built; the user only sees a failure tip, and
        // closing it finishes the screen.
        if (intent.getIntArrayExtra("MODEBUS_ID_LIST") == null) {
            showTipsWillUserClose(getString(R.string.upgrade_failed)) {
                finish()
            }
            return
        }
        viewModel = ViewModelProviders.of(
            this,
            DcInvStartUpgradeViewModelFactory(intent.getStringExtra("FIRMWARE_ID"))
        )[DcInvStartUpgradeViewModel::class.java]
        viewModel?.apply {
            start()
            // showBasicInfo posts the looked-up firmware record, which may be null, so the
            // observer skips null and leaves the fields untouched.
            showBasicInfo().observe(this@DcInvStartUpgradeActivity, Observer {
                it?.let {
                    title = it.hardwareModel
                    modelTv?.text = "${it.hardwareModel} : ${it.module}"
                    toVersionTv?.text = it.firmwareVersion
                    fileNameTv?.text = it.fileName
                    // Any exception from parsing the upload time is caught, and the field shows an
                    // empty string.
                    timeTv?.text = runCatching {
                        CommApi.myStrToDate(it.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    }
                        .getOrNull() ?: ""
                }
            })
            errorStringRes_2.observe(this@DcInvStartUpgradeActivity, Observer {
                // A null resource ID falls back to the generic upgrade-failed text.
                showTipsWillUserClose(getString(it ?: R.string.upgrade_failed)) {
                    finish()
                }
            })
            error_2.observe(this@DcInvStartUpgradeActivity, Observer {
                val msg = if (it.isNullOrBlank()) getString(R.string.upgrade_failed) else it
                showTipsWillUserClose(msg) {
                    finish()
                }
            })
        }
    }

    private fun showFileUpdateStatus(bean: UpgradeProgress) {
        if (adapter.data.isEmpty()) {
            adapter.addData(bean)
        } else {
            adapter.getViewByPosition(0, R.id.progress_view)?.let {
                if (it is HorProgressView) {
                    it.progress = bean.progress
                    it.showInfo = bean.content
                }
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button opens the same confirmation as back, and the event is still passed on to
        // super.
        if (android.R.id.home == item.itemId) {
            exit()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        exit()
    }

    fun exit() {
        // Dismissing the previous dialog first keeps repeated back presses from stacking several
        // dialogs.
        cupertinoDialog?.dismiss()
        CupertinoDialog(this).apply {
            setIconResource(R.drawable.ic_login_error_hint)
            setMessage(getString(R.string.upgrade_tip))
            setLeftButton(getString(R.string.common_ok)) {
                // Confirming returns result code 20210 to the caller before finishing; the cancel
                // button has no handler here.
                setResult(20210)
                finish()
            }
            setRightButton(getString(R.string.common_cancel))
            show()
        }.also {
            cupertinoDialog = it
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tips and the dialog are closed on destroy so neither outlives the activity's window.
        cancelTips()
        cupertinoDialog?.dismiss()
    }

    private var adapter = ProgressListAdapter()

    // Binds each UpgradeProgress to its row's HorProgressView, copying progress and content text;
    // a row without that view is left unchanged.
    class ProgressListAdapter :
        BaseQuickAdapter<UpgradeProgress, BaseViewHolder>(R.layout.item_progress) {
        override fun convert(helper: BaseViewHolder, item: UpgradeProgress) {
            val progressView = helper.getViewOrNull<HorProgressView>(R.id.progress_view)
            progressView?.progress = item.progress
            progressView?.showInfo = item.content
        }
    }
}
