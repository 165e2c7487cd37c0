/*
 * Lets the user submit a serial number, typed or scanned from a QR code, to AddSiteModel, and
 * reports the outcome through a single StateDialog. Tapping the add button checks the field isn't
 * blank, shows a loading dialog and calls addSite. The view model's LiveData observers then put
 * the success or error result into the same dialog. The scan button makes sure camera permission
 * is granted before launching QrScan2Activity, whose result is copied back into the input field. A
 * not-logged-in signal restarts MainActivity in a cleared task.
 */
package com.dordatia.operator.mvp.site.add_site

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.activity.QrScan2Activity
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.dialog.StateDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.tbruyelle.rxpermissions2.RxPermissions

class AddSiteFragment : androidx.fragment.app.Fragment(), Tips {
    /**
     * The Tips extension methods at the end of the class all forward to this delegate.
     */
    private val tipsDelegate = TipsDelegate()

    companion object {
        fun newInstance() = AddSiteFragment()
    }

    /**
     * Stays null until onActivityCreated, so the safe calls on it do nothing before then.
     */
    private var viewModel: AddSiteModel? = null
    /**
     * One dialog serves the loading state and every result observer.
     */
    private var stateDialog: StateDialog? = null
    /**
     * Filled by the user or by the scanner result in onActivityResult.
     */
    private var searchSNET: EditText? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.add_site_fragment, container, false)
        // With no context the dialog stays null and every dialog call below is silently skipped.
        this@AddSiteFragment.context?.let {
            stateDialog = StateDialog(it)
        }
        root.findViewById<MyToolBar>(R.id.toolbar)?.run {
            setLeftBackIcon()
            tvLeftIcon.setOnClickListener {
                activity?.finish()
            }
            setCenterIcon(getString(R.string.leftmenu_associated_gateway))
        }
        searchSNET = root.findViewById(R.id.searchSNET)
        root.findViewById<TextView>(R.id.addSiteTv).setOnClickListener {
            val editable = searchSNET?.text
            // Whitespace-only input counts as empty and only shows a toast.
            if (editable.isNullOrBlank()) {
                context?.showTipsByToast(getString(R.string.sn_cannot_be_empty))
            } else {
                stateDialog?.show(getString(R.string.common_loading), 0)
                // The text is sent untrimmed, so "  AB12 " reaches addSite with its spaces.
                viewModel?.addSite(editable.toString())
            }
        }
        root.findViewById<TextView>(R.id.scanTV).setOnClickListener {
            activity?.run {
                // If camera permission is already granted, the scanner opens directly in the else
                // branch.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {

                    // Denial finishes the whole hosting activity rather than just skipping the
                    // scan.
                    RxPermissions(this)
                        .request(Manifest.permission.CAMERA)// ask single or multiple permission once
                        .subscribe { granted ->
                            if (!granted) {
                                //权限拒绝
                                finish()
                            } else {
                                //权限全部通过
                                this@AddSiteFragment.startActivityForResult(
                                    Intent(this, QrScan2Activity::class.java),
                                    2001
                                )
                            }
                        }
                } else {
                    // Request code 2001 is the one onActivityResult checks for.
                    this@AddSiteFragment.startActivityForResult(
                        Intent(this, QrScan2Activity::class.java),
                        2001
                    )
                }
            }
        }
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the model lives as long as the fragment does.
        viewModel = ViewModelProviders.of(this).get(AddSiteModel::class.java)
        viewModel?.run {
            // Observers are tied to the view lifecycle, so they stop delivering once the view is
            // destroyed.
            successLiveData.observe(viewLifecycleOwner) {
                stateDialog?.run {
                    // Success doesn't close the screen at once: RESULT_OK and finish happen only
                    // when the user cancels the dialog.
                    setOnCancelListener {
                        activity?.run {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                    show(getString(R.string.leftmenu_add_site_success), R.drawable.ic_success)
                }
            }
            // Null messages are ignored; this observer takes a ready-made string.
            error_2.observe(viewLifecycleOwner) {
                it?.let { error ->
                    stateDialog?.show(error, R.drawable.ic_login_error_hint)
                }
            }
            // Same as above, but the error arrives as a string resource id.
            errorStringRes_2.observe(viewLifecycleOwner) {
                it?.let { errorStringRes ->
                    stateDialog?.show(
                        getString(errorStringRes),
                        R.drawable.ic_login_error_hint
                    )
                }
            }
            notLoggedIn.observe(viewLifecycleOwner) {
                activity?.run {
                    // The clear-task flags drop this screen from the back stack, and the extra
                    // tells MainActivity to log out.
                    Intent(this, MainActivity::class.java).apply {
                        putExtra("logout", true)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }.also {
                        startActivity(it)
                        finish()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner must return result code 1, not Activity.RESULT_OK (-1), or the result is
        // ignored.
        if (resultCode == 1 && requestCode == 2001) {
            data?.run {
                searchSNET?.run {
                    // A missing "result" extra clears the field instead of leaving old text. The
                    // field is only filled, not submitted.
                    setText(getStringExtra("result") ?: "")
                }
            }
        }

    }

    override fun Context.cancelTips() {
        tipsDelegate.run { cancelTips() }
    }

    override fun Context.showLoading(msg: String) {
        tipsDelegate.run { showLoading(msg) }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        tipsDelegate.run { showTipsByDialog(msg, iconRes) }
    }

    /**
     * Lint flags the plain Int duration passed on to the delegate; the annotation suppresses that
     * check.
     */
    @SuppressLint("WrongConstant")
    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        tipsDelegate.run { showTipsByToast(msg, duration, iconRes) }
    }

    override fun Context.showTipsWillUserClose(
        msg: String, closeButtonNameStrRes: Int, iconRes: Int?,
        cancelListener: ((dialog: CupertinoDialog) -> Unit)?
    ) {
        tipsDelegate.run { showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener) }
    }
}
