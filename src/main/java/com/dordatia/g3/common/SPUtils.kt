package com.dordatia.g3.common

import android.content.Context

/**
 * The g3 name for the operator preference store: same file, same keys. Kotlin callers may
 * write `SPUtils[context, key, default]`.
 */
object SPUtils {
    @JvmStatic
    operator fun get(context: Context?, key: String, defaultObject: Any): Any? =
        com.dordatia.operator.common.SPUtils.get(context, key, defaultObject)

    @JvmStatic
    fun put(context: Context?, key: String, value: Any?) =
        com.dordatia.operator.common.SPUtils.put(context, key, value)
}
