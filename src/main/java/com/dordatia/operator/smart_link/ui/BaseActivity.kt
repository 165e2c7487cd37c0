/*
 * Base activity for the app's screens. It sets the status bar style and keyboard-leak fix once, on
 * the first start, and wraps the base context through LanguageUtils. It hides the soft keyboard
 * when a tap ends outside the focused EditText. If a subclass supplies a view model, one shared
 * CupertinoDialog shows its error_2 messages. The same dialog handles notLoggedIn: OK or cancel
 * relaunches InitialUIActivity in a cleared task and finishes this screen.
 */
package com.dordatia.operator.smart_link.ui

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LanguageUtils
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.base.BaseViewModel

/**
 * base activity
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * One dialog is reused by both observers and is created only when a view model exists. It is
     * dismissed before each reuse, so a new message replaces whatever is showing.
     */
    private var cupertinoDialog: CupertinoDialog? = null

    /**
     * Makes onStart set up styling and observers only once per instance; without it each return to
     * the foreground would add another pair of observers. It is reset in onDestroy.
     */
    private var isStarted = false

    override fun onStart() {
        super.onStart()

        if (!isStarted) {
            // 更改状态栏的颜色
            BarUtils.setStatusBarLightMode(this, true)
            BarUtils.transparentStatusBar(this)

            KeyboardUtils.fixSoftInputLeaks(this)

            // The default getBaseViewModel returns null, which skips dialog creation and all
            // observing.
            getBaseViewModel()?.let { vm ->
                if (cupertinoDialog == null) cupertinoDialog = CupertinoDialog(this)
                vm.error_2.observe(this) {
                    // Null values are ignored, so clearing error_2 does not pop up an empty
                    // dialog.
                    if (it != null) {
                        cupertinoDialog?.let { dialog ->
                            dialog.dismiss()
                            with(dialog) {
                                setIconResource(R.drawable.ic_login_error_hint)
                                setMessage(it)
                                setLeftButton(getString(R.string.common_ok))
                                // Removes any cancel listener left by the notLoggedIn branch, so
                                // dismissing an error dialog does not trigger the login redirect.
                                setOnCancelListener(null)
                                show()
                            }
                        }
                    }
                }

                vm.notLoggedIn.observe(this) {
                    val action: () -> Unit = {
                        // 打开登录界面
                        val intent = Intent()
                        with(intent) {
                            setClass(this@BaseActivity, InitialUIActivity::class.java)
                            // CLEAR_TASK with NEW_TASK drops every activity in the task, so Back
                            // cannot return to screens that needed a login.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                        startActivity(intent)
                        finish()
                    }
                    cupertinoDialog?.let { dialog ->
                        dialog.dismiss()
                        with(dialog) {
                            setIconResource(R.drawable.ic_login_error_hint)
                            setMessage(getString(R.string.common_re_register))
                            setLeftButton(getString(R.string.common_ok)) { action.invoke() }
                            // Cancelling the dialog takes the same path as OK, so the user cannot
                            // stay on this screen.
                            setOnCancelListener { action.invoke() }
                            show()
                        }
                    }
                }
            }

            isStarted = true
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LanguageUtils.attachBaseContext(newBase))
    }

    override fun onDestroy() {
        cupertinoDialog?.dismiss()
        isStarted = false

        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_UP is checked, so the decision is made once per tap. Every event is still
        // passed on to super.
        if (ev.action == MotionEvent.ACTION_UP) {
            // 判断是否需要隐藏键盘操作
            if (isShouldHideKeyboard(currentFocus, ev)) KeyboardUtils.hideSoftInput(this)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击的是经常EditText时，
     * 不能隐藏键盘
     */
    private fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        var isShouldHide = false

        if (v is EditText) {
            val leftTop = intArrayOf(0, 0)
            //获取控件在屏幕中的位置，返回的数组分别为控件左顶点的 x、y 的值
            v.getLocationOnScreen(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.height
            val right = left + v.width
            // The comparisons are strict, so a touch exactly on an edge counts as outside. For
            // example, an EditText at left 100 with width 200 has right 300: rawX 300 hides the
            // keyboard, while rawX 150 within the vertical bounds keeps it. The result is false
            // when the focus is not an EditText, null included.
            isShouldHide = !(event.rawX > left && event.rawX < right
                    && event.rawY > top && event.rawY < bottom)
        }

        return isShouldHide
    }

    protected open fun getBaseViewModel(): BaseViewModel? = null
}
