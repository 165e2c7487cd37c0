/*
 * Passes straight through: onCreate starts MainActivity with NEW_TASK and CLEAR_TASK, which clears
 * every activity from the task, then finishes itself without setting any layout.
 */
package com.dordatia.operator.smart_link.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dordatia.operator.ui.activity.MainActivity

/**
 * 需要重新登录时的入口：清空任务栈后打开登录页
 */
class InitialUIActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
