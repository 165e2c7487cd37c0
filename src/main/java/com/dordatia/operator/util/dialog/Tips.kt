package com.dordatia.operator.util.dialog

import android.content.Context
import android.widget.Toast
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog

/**
 * Short messages on top of a screen: a loading state, a state dialog, a toast, or a dialog the
 * user closes. TipsDelegate implements them; screens implement Tips by delegating to it.
 */
interface Tips {
    /*
     * Each extension form defaults to its Context-first form below and the other way round, so an
     * implementor overrides one of the two. Java screens (BaseActivity) implement the extension
     * forms' JVM methods; Kotlin sees those as the Context-first forms, hence the defaults here.
     */
    fun Context.showLoading(msg: String = "") {
        showLoading(this, msg)
    }

    /** @param iconRes the icon; null shows the error icon */
    fun Context.showTipsByDialog(msg: String, iconRes: Int? = null) {
        showTipsByDialog(this, msg, iconRes)
    }

    /** @param duration Toast.LENGTH_SHORT or LENGTH_LONG; @param iconRes null error icon, 0 none */
    fun Context.showTipsByToast(msg: String, duration: Int = Toast.LENGTH_SHORT, iconRes: Int? = null) {
        showTipsByToast(this, msg, duration, iconRes)
    }

    fun Context.cancelTips() {
        cancelTips(this)
    }

    fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int = R.string.common_back,
        iconRes: Int? = null,
        cancelListener: (CupertinoDialog.() -> Unit)? = null
    ) {
        showTipsWillUserClose(this, msg, closeButtonNameStrRes, iconRes, cancelListener)
    }

    /*
     * The same tips with the Context as first argument (tipsDelegate.cancelTips(context),
     * showLoading(this, msg)). The JVM names differ from the extension forms', which Java screens
     * implement. The first parameter is Any, not Context: Kotlin would otherwise take a Java
     * screen's showLoading(Context, String) as overriding both forms and refuse it. Java
     * implementors need Kotlin's -Xjvm-default=all so these bodies are interface default methods.
     */

    // No default message here, so showLoading("text") stays the extension form; the
    // Context-only form below stands for it.
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("showLoadingOf")
    fun showLoading(context: Any, msg: String) {
        (context as Context).showLoading(msg)
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("showLoadingOf")
    fun showLoading(context: Context) {
        context.showLoading("")
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("showTipsByDialogOf")
    fun showTipsByDialog(context: Any, msg: String, iconRes: Int? = null) {
        (context as Context).showTipsByDialog(msg, iconRes)
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("showTipsByToastOf")
    fun showTipsByToast(context: Any, msg: String, duration: Int = Toast.LENGTH_SHORT, iconRes: Int? = null) {
        (context as Context).showTipsByToast(msg, duration, iconRes)
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("cancelTipsOf")
    fun cancelTips(context: Any) {
        (context as Context).cancelTips()
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("showTipsWillUserCloseOf")
    fun showTipsWillUserClose(
        context: Any,
        msg: String,
        closeButtonNameStrRes: Int = R.string.common_back,
        iconRes: Int? = null,
        cancelListener: (CupertinoDialog.() -> Unit)? = null
    ) {
        (context as Context).showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener)
    }
}
