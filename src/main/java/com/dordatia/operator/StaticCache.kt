package com.dordatia.operator

import com.dordatia.operator.common.CommonUtil

/** Process-wide values read by many screens. */
object StaticCache {
    /**
     * Language code of the app ("zh", "en", ...), compared with Locale.language. Kotlin callers
     * use both this property and getAppLanguage(), so the getter has another JVM name.
     */
    @get:JvmName("appLanguage")
    val appLanguage: String
        get() = CommonUtil.getLanguage()

    fun getAppLanguage(): String = appLanguage

    /** Name of the logged-in user, for logs sent to the cloud; null when nobody is logged in. */
    var username: String? = null
}
