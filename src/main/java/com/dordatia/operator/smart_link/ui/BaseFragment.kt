/*
 * Base fragment that reacts to a subclass's view model. Once the host activity is created, it
 * observes error_2 and notLoggedIn and shows them in a dialog attached to that activity. A
 * login-expired message leads, on OK or cancel, to MainActivity in a cleared task with a "logout"
 * flag, and the host activity finishes.
 */
package com.dordatia.operator.smart_link.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.ui.activity.MainActivity

/**
 * base fragment
 */
abstract class BaseFragment : Fragment() {
    /**
     * The dialog is created once per fragment instance and kept across view recreations, so later
     * onActivityCreated calls reuse it.
     */
    private var cupertinoDialog: CupertinoDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The dialog is tied to the host activity; the observers follow this fragment's view, so
        // they are removed when that view is destroyed.
        getBaseViewModel()?.let { vm ->
            activity?.let { activity ->
                if (cupertinoDialog == null) cupertinoDialog = CupertinoDialog(activity)
                // The view is the lifecycle owner here, so observers from an earlier view are
                // removed before this method adds new ones.
                val owner = if (view != null) viewLifecycleOwner else this@BaseFragment
                vm.error_2.observe(owner) {
                    if (it != null) {
                        // Null messages are skipped. The dialog is dismissed first, so a newer
                        // error replaces one already on screen.
                        cupertinoDialog?.let { dialog ->
                            dialog.dismiss()
                            with(dialog) {
                                setIconResource(R.drawable.ic_login_error_hint)
                                setMessage(it)
                                setLeftButton(activity.getString(R.string.common_ok))
                                // Clears a cancel listener left by the notLoggedIn branch, so
                                // closing an error dialog does not log the user out.
                                setOnCancelListener(null)
                                show()
                            }
                        }
                    }
                }

                vm.notLoggedIn.observe(owner) {
                    val action: () -> Unit = {
                        // 打开登录界面
                        activity?.let { act ->
                            val intent = Intent(act, MainActivity::class.java)
                            // The relaunch carries the boolean extra "logout" set to true. Unlike
                            // BaseActivity, it targets MainActivity rather than InitialUIActivity.
                            intent.putExtra("logout", true)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            act.startActivity(intent)
                            // The flags clear the task, and the host activity finishes as well.
                            act.finish()
                        }
                    }
                    cupertinoDialog?.let { dialog ->
                        dialog.dismiss()
                        with(dialog) {
                            setIconResource(R.drawable.ic_login_error_hint)
                            setMessage(activity.getString(R.string.common_re_register))
                            setLeftButton(activity.getString(R.string.common_ok)) { action.invoke() }
                            // Cancel runs the same redirect as OK.
                            setOnCancelListener { action.invoke() }
                            show()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Subclasses override this to opt in; the null default leaves the dialog uncreated and nothing
     * observed.
     */
    protected open fun getBaseViewModel(): BaseViewModel? = null

    protected open fun onError(msg: String): Boolean = false
}
