package com.dordatia.operator.mvp.spalash

/**
 * A newer app version offered by the server. forceUpdate true means the app must not be used
 * without updating.
 */
data class CheckAppVerData(
    var versionCode: Int? = null,
    var versionName: String? = null,
    var description: String? = null,
    var downloadUrl: String? = null,
    var forceUpdate: Boolean? = null
)
