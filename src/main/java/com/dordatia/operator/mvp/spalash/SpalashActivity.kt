package com.dordatia.operator.mvp.spalash

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.BuildConfig
import com.dordatia.operator.R
import com.dordatia.operator.bean.UpdateInfo
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.mvp.sync_data.SyncDataViewModel
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.ui.activity.InstallerMainActivity
import com.dordatia.operator.ui.activity.NoInternetActivity
import com.dordatia.operator.ui.widget.UpdateDialog
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil

/**
 * Launcher. Offline it hands over to NoInternetActivity. Online it asks the server for a newer app
 * version (offered in an update dialog), then syncs firmware and protocol data with progress, and
 * opens the home screen when the sync has ended. A failed sync also goes to NoInternetActivity,
 * which offers to skip when protocol data is already stored.
 */
class SpalashActivity : BaseActivity() {

    private var viewModel: SyncDataViewModel? = null
    private var progressTV: TextView? = null
    private var progressBar: ProgressBar? = null
    private var leaving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spalash)
        findViewById<TextView>(R.id.spalashNameTV).text = BuildConfig.SPALASH_NAME
        findViewById<TextView>(R.id.spalashVersionTV).text = "V" + BuildConfig.VERSION_NAME
        progressTV = findViewById(R.id.spalashProgressTV)
        progressBar = findViewById(R.id.spalashProgressBar)

        if (!CommonUtil.isNetworkConnected(this)) {
            goTo(NoInternetActivity::class.java)
            return
        }

        viewModel = ViewModelProviders.of(this).get(SyncDataViewModel::class.java).apply {
            newVerLiveData.observe(this@SpalashActivity, Observer { data ->
                // Only a version newer than this build is offered; otherwise the sync goes on.
                if (data != null && (data.versionCode ?: 0) > BuildConfig.VERSION_CODE) {
                    showNewVersion(data)
                } else if (data != null) {
                    startSyncData()
                }
            })
            process.observe(this@SpalashActivity, Observer {
                if (it != null) {
                    progressBar?.visibility = View.VISIBLE
                    progressTV?.text = it
                }
            })
            downloadEnd.observe(this@SpalashActivity, Observer {
                // Same record of the last sync as the settings screen's sync.
                getSharedPreferences(SharedPrefUtil.SHARE_NAM, Context.MODE_PRIVATE).edit()
                    .putLong(Constants.UPDATE_TIME, System.currentTimeMillis()).apply()
                goTo(InstallerMainActivity::class.java)
            })
            netFailed.observe(this@SpalashActivity, Observer {
                goTo(NoInternetActivity::class.java)
            })
            // After a configuration change the running check or sync goes on in the same view model.
            if (savedInstanceState == null) {
                checkAppNewVersion()
            }
        }
    }

    /**
     * Offers the newer version. A forced update leaves the app after opening the download; an
     * optional one goes on with the sync whichever button is pressed.
     */
    private fun showNewVersion(data: CheckAppVerData) {
        val forced = data.forceUpdate == true
        val updateInfo = UpdateInfo(if (forced) 1 else 0, data.versionName, data.description, data.downloadUrl)
        val dialog = UpdateDialog(this, updateInfo)
        dialog.setCancelByBack(false)
        dialog.setCancleByOutside(false)
        dialog.setOnOkClickListener(object : UpdateDialog.OkOnClickListener {
            override fun onOkClick() {
                openDownload(data.downloadUrl)
                if (forced) {
                    finish()
                } else {
                    viewModel?.startSyncData()
                }
            }

            override fun onCancelClick() {
                viewModel?.startSyncData()
            }
        })
        dialog.showMyDialog()
    }

    private fun openDownload(url: String?) {
        if (TextUtils.isEmpty(url)) return
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    private fun goTo(target: Class<*>) {
        if (leaving) return
        leaving = true
        startActivity(Intent(this, target))
        finish()
    }
}
