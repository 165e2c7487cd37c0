package com.dordatia.operator.util

import android.content.Context
import android.content.SharedPreferences

/** Settings and the logged-in user's role and privileges, in the file SHARE_NAM. */
class SharedPrefUtil private constructor(private val prefs: SharedPreferences?) {

    companion object {
        const val SHARE_NAM = "operator_settings"

        /** A null context (a detached fragment) reads as empty settings and saves nothing. */
        fun with(context: Context?): SharedPrefUtil =
            SharedPrefUtil(context?.getSharedPreferences(SHARE_NAM, Context.MODE_PRIVATE))
    }

    // A value stored with another type reads as the default.
    fun getBooleanEntity(key: String): Boolean =
        runCatching { prefs?.getBoolean(key, false) }.getOrNull() ?: false

    fun getStringEntity(key: String): String? = runCatching { prefs?.getString(key, null) }.getOrNull()

    fun getLongEntity(key: String): Long = runCatching { prefs?.getLong(key, 0L) }.getOrNull() ?: 0L

    /** Stores String, Boolean, Int, Long and Float as themselves, anything else as toString(). */
    fun saveEntity(key: String, value: Any) {
        val editor = prefs?.edit() ?: return
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
