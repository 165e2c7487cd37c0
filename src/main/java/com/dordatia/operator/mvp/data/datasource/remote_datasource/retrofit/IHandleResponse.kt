package com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit

import com.dordatia.operator.httpclient.result.HttpResult
import retrofit2.Response

/**
 * Unwraps the HttpResult envelope of a response.
 */
interface IHandleResponse {
    /**
     * Returns data for code 200 (null for an empty body). Throws HttpException for a non-2xx
     * response, NoLoginException for code 1002 and ServerKnownErrorException for any other code.
     */
    fun <T> handle(response: Response<HttpResult<T>>): T?
}
