package com.dordatia.operator

import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.common.SPUtils
import com.dordatia.operator.mvp.data.model.CountryAndTimezoneInfo
import com.google.gson.Gson

/** Process-wide values read by many screens. */
object StaticCache {
    private const val KEY_COUNTRY_AND_TIMEZONE = "country_and_timezone"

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

    /**
     * Countries and time zones as last synchronised from the cloud. Kept in the preferences too,
     * so the site screens have them after a restart without network; null before the first sync.
     */
    var countryAndTimezone: CountryAndTimezoneInfo? = null
        get() {
            if (field == null) {
                val context = CommonUtil.getAppContext() ?: return null
                val json = SPUtils.get(context, KEY_COUNTRY_AND_TIMEZONE, "") as? String
                if (!json.isNullOrEmpty()) {
                    field = runCatching { Gson().fromJson(json, CountryAndTimezoneInfo::class.java) }.getOrNull()
                }
            }
            return field
        }
        set(value) {
            field = value
            CommonUtil.getAppContext()?.let {
                SPUtils.put(it, KEY_COUNTRY_AND_TIMEZONE, if (value == null) "" else Gson().toJson(value))
            }
        }
}
