package com.dordatia.operator.activity_result

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Starts the given intent and hands back the object the started activity returned with
 * [finishAndReturnResult] (null when it was cancelled or returned nothing). Both activities live
 * in this process, so the object is passed through a slot here, not through the Intent (the
 * result types need not be Parcelable or Serializable).
 */
class MyActivityResultContracts<T> : ActivityResultContract<Intent, T?>() {

    override fun createIntent(context: Context, input: Intent): Intent = input

    @Suppress("UNCHECKED_CAST")
    override fun parseResult(resultCode: Int, intent: Intent?): T? {
        val result = pending
        pending = null
        if (resultCode != Activity.RESULT_OK) return null
        return result as? T
    }

    companion object {
        @Volatile
        private var pending: Any? = null

        /** Returns result (RESULT_OK) to the activity that started this one, and finishes it. */
        fun finishAndReturnResult(activity: Activity, result: Any?) {
            pending = result
            activity.setResult(Activity.RESULT_OK, Intent())
            activity.finish()
        }
    }
}
