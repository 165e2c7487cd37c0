package com.dordatia.operator.mvp.spalash

/**
 * Reply of the app-version check: success, and the newer version when there is one.
 */
data class CheckAppVerBean(
    var success: Boolean? = null,
    var message: String? = null,
    var checkAppVerData: CheckAppVerData? = null
)
