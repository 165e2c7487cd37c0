package com.dordatia.operator.httpclient.result

/**
 * The cloud's reply envelope: code 200 is success, 1002 means not logged in; message explains an
 * error; data is the payload.
 */
data class HttpResult<T>(
    var code: Int? = null,
    var message: String? = null,
    var data: T? = null,
    var status: String? = null
) {
    val isSuccess: Boolean
        get() = code == CODE_OK

    companion object {
        const val CODE_OK = 200
        const val CODE_NOT_LOGGED_IN = 1002
    }
}
