/*
 * Screen for uploading a site image with an editable description. A caller builds the launch
 * intent with getStartIntent. onCreate checks the extras, then compresses the image on the IO
 * dispatcher and stores the compressed file in the file field. It also shows a preview and
 * displays upload percentages from the view model. The save menu item calls uploadSiteImage with
 * the field values current at that moment. Its result decides between a success tip, whose close
 * finishes the screen, and a failure tip.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.upload_image

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import top.zibin.luban.Luban

class UploadImageActivity : BaseActivity(), Tips by TipsDelegate() {

    companion object {
        private const val SITE_ID = "SITE_ID"
        private const val FILE_PATH = "FILE_PATH"
        private const val DESCRIPTION = "DESCRIPTION"

        fun getStartIntent(
            activity: Activity,
            siteId: String?,
            filePath: String,
            description: String?
        ): Intent {
            val intent = Intent(activity, UploadImageActivity::class.java)
            intent.putExtra(SITE_ID, siteId)
            intent.putExtra(FILE_PATH, filePath)
            intent.putExtra(DESCRIPTION, description)
            return intent
        }
    }

    /**
     * Returned to BaseActivity through getBaseViewModel; assigned only after the intent extras
     * pass validation in onCreate.
     */
    private lateinit var viewModel: UploadImageViewModel

    override fun getBaseViewModel(): BaseViewModel {
        return viewModel
    }

    private lateinit var siteId: String
    /**
     * Starts as the picked file and is replaced by Luban's compressed copy once compression
     * finishes, so a save tapped earlier uploads the uncompressed file.
     */
    private lateinit var file: File

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the save item starts an upload, but the method still returns the superclass result
        // for every item, including save.
        if (item.itemId == R.id.saveMenuItem) {
            lifecycleScope.launchWhenCreated {
                // Shown before the request and hidden again in the observer, so a result that
                // never arrives leaves the progress group visible.
                findViewById<Group>(R.id.progressGroup).isVisible = true
                viewModel.uploadSiteImage(
                    siteId,
                    findViewById<AppCompatEditText>(R.id.describeEt).text?.toString() ?: "",
                    file
                ).observe(this@UploadImageActivity) {
                    findViewById<Group>(R.id.progressGroup).isVisible = false
                    // Both false and null count as failure and leave the screen open.
                    if (it == true) {
                        showTipsWillUserClose(
                            getString(R.string.upload_success),
                            cancelListener = { finish() }
                        )
                    } else {
                        showTipsWillUserClose(getString(R.string.upload_failed))
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_image)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener { finish() }

        findViewById<AppCompatEditText>(R.id.describeEt).setText(intent.getStringExtra(DESCRIPTION) ?: "")

        val file = intent.getStringExtra(FILE_PATH)?.let { File(it) }

        val siteId = intent.getStringExtra(SITE_ID)

        // A missing path, a file that doesn't exist or a missing site id all end in a tip whose
        // close finishes the activity. The early return skips the preview and view model setup.
        if (file == null || !file.exists() || siteId == null) {
            showTipsWillUserClose(getString(R.string.cm_illegal_operation)) {
                finish()
            }
            return
        }

        this.file = file
        this.siteId = siteId

        // Compress the picture off the main thread and use the result for the upload
        lifecycleScope.launchWhenCreated {
            showLoading(getString(R.string.common_compressing))
            // The compressed file's path comes back and replaces the file field.
            this@UploadImageActivity.file = async(Dispatchers.IO) {
                Luban.with(this@UploadImageActivity).load(file).get(file.path)
            }.await()
            // Hides the compressing tip shown by showLoading.
            cancelTips()
        }

        // Loads whatever the file field holds right now, which is the file assigned just above
        // rather than the compressed copy.
        Glide.with(this)
            .load(this@UploadImageActivity.file)
            .dontAnimate()
            .centerCrop()
            .into(findViewById<AppCompatImageView>(R.id.siteIv))

        viewModel = ViewModelProvider(this@UploadImageActivity).get(UploadImageViewModel::class.java)

        // A value of 42 is shown as "42%". Null emissions are ignored.
        viewModel.processLiveData.observe(this@UploadImageActivity) {
            if (it != null) {
                findViewById<AppCompatTextView>(R.id.progressTv).text = "$it%"
            }
        }
    }
}
