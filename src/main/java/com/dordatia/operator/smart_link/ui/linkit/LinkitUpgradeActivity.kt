/*
 * Runs a firmware upgrade screen with a progress list of two rows: the row at position 0 tracks
 * sending the firmware file, and the row with id 1 tracks execution on the hardware. onCreate
 * builds the view model from the FIRMWARE_ID extra, starts the upgrade and observes its LiveData.
 * Once sending reaches 100, a coroutine advances the execution row once a second. That coroutine
 * stops when the finished result arrives, or it shows a failure dialog when time runs out. Success
 * returns RESULT_OK with UPGRADE_RESULT true. Failure, errors, timeout and a confirmed exit return
 * RESULT_CANCELED and finish.
 */
package com.dordatia.operator.smart_link.ui.linkit

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.widget.HorProgressView
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 开始升级页面
 */
class LinkitUpgradeActivity : KeepScreenOnActivity(), Tips, CoroutineScope {

    /**
     * Holds the loading and tip dialog state used by the Context-extension Tips overrides at the
     * bottom of the class.
     */
    private val tipsDelegate = TipsDelegate()
    /**
     * Created the first time exit() runs and reused afterwards, so repeated back presses configure
     * the same dialog again.
     */
    private var cupertinoDialog: CupertinoDialog? = null

    private var viewModel: LinkitUpgradeViewModel? = null
    /**
     * Set by startUpgradeProgress and cancelled when the final result arrives, so the timeout
     * dialog cannot appear after a real result.
     */
    var progressJob: Job? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_upgrade)


        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar) as Toolbar)

        // Stays visible until the first file-progress emission, whose observer calls cancelTips.
        showLoading()

        findViewById<RecyclerView>(R.id.progressList).adapter = adapter

        val upgradeTypeTv = findViewById<TextView>(R.id.upgradeTypeTv)

        val currentVer = intent.getStringExtra("CURRENT_VER")

        // For example, CURRENT_VER "1.2" gives the lcd_upgrade_from text followed by " 1.2".
        // Without the extra, the label is left blank.
        val upgradeType =
            if (currentVer != null) getString(R.string.lcd_upgrade_from) + " $currentVer" else ""
        upgradeTypeTv.text = upgradeType


        val viewModelFactory = LinkitStartUpgradeViewModelFactory(intent.getStringExtra(FIRMWARE_ID))
        viewModel = ViewModelProviders.of(
            this,
            viewModelFactory
        ).get(LinkitUpgradeViewModel::class.java)
        viewModel?.apply {
            // Observers are registered after this call. LiveData still hands each observer the
            // latest value once the activity is active, but earlier values are not replayed.
            startUpgrade()

            showBasicInfo().observe(this@LinkitUpgradeActivity, Observer { basicInfo ->
                if (basicInfo == null) return@Observer
                title = basicInfo.hardwareModel

                findViewById<TextView>(R.id.modelTv)?.text = "${basicInfo.hardwareModel} : ${basicInfo.module}"

                findViewById<TextView>(R.id.toVersionTv)?.text = basicInfo.firmwareVersion

                findViewById<TextView>(R.id.fileNameTv)?.text = basicInfo.fileName

                findViewById<TextView>(R.id.timeTv)?.apply {
                    // If uploadAt is null or does not parse with this pattern, the time label is
                    // left empty instead of throwing.
                    val dateTime: String = kotlin.runCatching{
                        CommApi.myStrToDate(basicInfo.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    }.getOrNull() ?: ""
                    text = dateTime
                }

            })


            fileUpdateProgressLiveData.observe(this@LinkitUpgradeActivity, Observer {
                // Runs before the null check, so the initial loading dialog is dismissed even by a
                // null emission.
                cancelTips()
                it ?: return@Observer
                // For example, 42.5f is shown as the send text followed by " 42.50%".
                showFileUpdateStatus(
                    UpgradeProgress(
                        getString(R.string.upgrade_send_firmware) + " " + "%.2f".format(it) + "%",
                        it
                    )
                )
                // Compares exactly with 100f. Each matching emission launches a new job and
                // overwrites the progressJob reference.
                if (it == 100f) {
                    startUpgradeProgress()
                }
            })


            // Cancelling first stops the timeout loop. On success the execution row is forced to
            // 100 even if the loop had not reached it.
            allUpgradeFinishedLiveData.observe(this@LinkitUpgradeActivity, Observer { isSuccess ->
                progressJob?.cancel()
                if (isSuccess == true) {
                    showHardwareExecutionProgress(100f)
                    showTipsWillUserClose(
                        getString(R.string.common_firmware_upgrade_success),
                        iconRes = R.drawable.ic_success_1,
                        cancelListener = {
                            it.dismiss()
                            setResult(Activity.RESULT_OK, intent.also { intent->
                                intent.putExtra(UPGRADE_RESULT, true)
                            })
                            finish()
                        })

                } else {
                    showTipsWillUserClose(
                        getString(R.string.upgrade_failed),
                        cancelListener = {
                            it.dismiss()
                            setResult(Activity.RESULT_CANCELED, intent)
                            finish()
                        })
                }
            })

            // Error messages and string-resource errors both close with RESULT_CANCELED and carry
            // no UPGRADE_RESULT extra.
            error.observe(this@LinkitUpgradeActivity, Observer {
                it ?: return@Observer
                showTipsWillUserClose(it) {
                    setResult(Activity.RESULT_CANCELED, intent)
                    finish()
                }
            })

            errorStringRes.observe(this@LinkitUpgradeActivity, Observer { errorRes ->
                errorRes ?: return@Observer
                val errorString = getString(errorRes)
                showTipsWillUserClose(errorString) {
                    setResult(Activity.RESULT_CANCELED, intent)
                    finish()
                }
            })
        }
    }

    /**
     * count runs from 0 to 35, giving 36 updates one second apart at count/35*100 percent. For
     * example, count 7 shows 20% and count 35 shows 100%. The loop breaks at count 36, about 36
     * seconds in. If the job was not cancelled by then, the failure dialog is shown.
     */
    private fun startUpgradeProgress() {
        progressJob = launch {
            var count = 0
            while (isActive) {
                if (count > 35) break
                val progressBarStepper =
                    (count.toFloat() / 35f) * 100f
                showHardwareExecutionProgress(progressBarStepper)
                delay(1000)
                count++
            }
            // Still running after the full duration: the device did not report completion in time
            if (isActive) {
                showTipsWillUserClose(
                    getString(R.string.upgrade_failed),
                    cancelListener = {
                        it.dismiss()
                        setResult(Activity.RESULT_CANCELED, intent)
                        finish()
                    })
            }
        }
    }

    private fun showHardwareExecutionProgress(progress: Float) {
        // The row is found by id rather than by position. The first call appends it after the file
        // row.
        val position = adapter.data.indexOfFirst {
            return@indexOfFirst it.id == 1
        }
        if (position == -1) {
            adapter.addData(UpgradeProgress("Hardware Execution", progress, 1))
        } else {
            // Only the bound view is updated. The stored UpgradeProgress keeps the progress it was
            // added with, and convert uses that value when it rebinds.
            val progressView = adapter.getViewByPosition(position, R.id.progress_view)
            if (progressView is HorProgressView) {
                progressView.setProgress(progress)
                progressView.setShowInfo("Hardware Execution")
            }
        }
    }

    /**
     * Home is routed through the same confirmation as back, and super is still called.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            exit()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so leaving the screen only happens through the dialog's confirm button.
     */
    override fun onBackPressed() {
        exit()
    }

    private fun exit() {

        (cupertinoDialog
            ?: CupertinoDialog(this).also { cupertinoDialog = it }).apply {
                setIconResource(R.drawable.ic_login_error_hint)
                setMessage(getString(R.string.upgrade_tip))
                setLeftButton(getString(R.string.common_ok)) {
                    // Every branch marks UPGRADE_RESULT false and cancels. Only PROACTIVE_UPGRADE
                    // also disconnects through LinkRepository before finishing.
                    when (intent.getStringExtra("FROM")) {
                        PROMPT_TO_UPGRADE -> {
                            intent.putExtra(UPGRADE_RESULT, false)
                            setResult(Activity.RESULT_CANCELED, intent)
                            finish()
                        }
                        PROACTIVE_UPGRADE -> {
                            intent.putExtra(UPGRADE_RESULT, false)
                            setResult(Activity.RESULT_CANCELED, intent)
                            LinkRepository.repository?.disconnect()
                            finish()
                        }
                        else -> {
                            intent.putExtra(UPGRADE_RESULT, false)
                            setResult(Activity.RESULT_CANCELED, intent)
                            finish()
                        }
                    }
                }
                // No handler is passed for the cancel button.
                setRightButton(getString(R.string.common_cancel))
            }.show()
    }

    private fun showFileUpdateStatus(upgradeProgress: UpgradeProgress) {
        // The first emission creates row 0, and later emissions update that row's view in place.
        if (adapter.data.isEmpty()) {
            adapter.addData(upgradeProgress)
        } else {
            val progressView = adapter.getViewByPosition(0, R.id.progress_view)
            if (progressView is HorProgressView) {
                progressView.setProgress(upgradeProgress.progress)
                progressView.setShowInfo(upgradeProgress.content)
            }
        }
    }

    /**
     * This initialiser runs during construction, so the adapter is ready before onCreate assigns
     * it to the RecyclerView.
     */
    private var adapter = ProgressListAdapter()

    class ProgressListAdapter :
        BaseQuickAdapter<UpgradeProgress, BaseViewHolder>(R.layout.item_progress) {

        // Binds the progress value and label from the item. Both steps are skipped if the layout
        // has no progress_view.
        override fun convert(holder: BaseViewHolder, item: UpgradeProgress) {
            val viewOrNull = holder.getViewOrNull<HorProgressView>(R.id.progress_view)

            if (viewOrNull != null) {
                val progress: Float = item.progress
                viewOrNull.setProgress(progress)
            }

            if (viewOrNull != null) {
                viewOrNull.setShowInfo(item.content)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope context, which also stops a running progressJob so it cannot show
        // dialogs after destroy.
        cancel()
    }

    /**
     * MainScope dispatches on the main thread, so the progress loop's view updates and dialogs run
     * on the UI thread.
     */
    private val mainScope: CoroutineScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    /**
     * Each Tips member is a Context extension that passes its receiver on to tipsDelegate.
     */
    override fun Context.cancelTips() {
        tipsDelegate.cancelTips(this)
    }

    override fun Context.showLoading(msg: String) {
        tipsDelegate.showLoading(this, msg)
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        tipsDelegate.showTipsByDialog(this, msg, iconRes)
    }

    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        tipsDelegate.showTipsByToast(this, msg, duration, iconRes)
    }

    override fun Context.showTipsWillUserClose(
        msg: String,
        @StringRes closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: ((CupertinoDialog) -> Unit)?
    ) {
        tipsDelegate.showTipsWillUserClose(this, msg, closeButtonNameStrRes, iconRes, cancelListener)
    }
}
