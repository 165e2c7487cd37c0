/*
 * Keeps the screen awake while a subclass's window shows by adding the keep-screen-on flag in
 * onCreate.
 */
package com.dordatia.operator.smart_link.ui

import android.os.Bundle
import android.view.WindowManager

abstract class KeepScreenOnActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
