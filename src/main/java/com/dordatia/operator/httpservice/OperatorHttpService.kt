/*
 * Declares the cloud endpoints for Retrofit, which OperatorHttpClient turns into an
 * implementation. Each path is relative to the client's base URL, and each method returns an
 * Observable of the HttpResult envelope for the client to unwrap. The parameter annotations decide
 * where values go: @Path fills a URL segment, @Query and @Field add query or form entries and skip
 * null values, @Body is serialized to JSON by Gson, and @Header sets the Authorization token.
 */
package com.dordatia.operator.httpservice

import com.dordatia.operator.bean.AgentListBean
import com.dordatia.operator.bean.ModelBean
import com.dordatia.operator.bean.site.DeviceStatistics
import com.dordatia.operator.bean.site.DiagramInfo
import com.dordatia.operator.bean.site.InvChartAttr
import com.dordatia.operator.bean.site.InvEvent
import com.dordatia.operator.bean.site.SiteDeviceBean
import com.dordatia.operator.httpclient.result.HttpResult
import com.dordatia.operator.httpservice.postParam.DeviceChartPost
import com.dordatia.operator.httpservice.postParam.ModeChartPost
import com.dordatia.operator.httpservice.postParam.SendGroupRegPost
import com.dordatia.operator.httpservice.postParam.SiteModelsPost
import com.dordatia.operator.httpservice.postParam.UserRegisterPost
import com.dordatia.operator.httpservice.resultbean.ServerConfig
import com.dordatia.operator.httpservice.resultbean.SiteOwnerInfo
import com.dordatia.operator.httpservice.resultbean.UserProfileResult
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * OperatorHttpClient's REST calls; each reply is the HttpResult envelope.
 */
interface OperatorHttpService {

    @GET("operator/server/config")
    fun getServerConfig(): Observable<HttpResult<ServerConfig>>

    /**
     * Form-encoded, so the fields travel in the request body rather than the URL. A null field is
     * left out. The token is never null because the client substitutes an empty string.
     */
    @FormUrlEncoded
    @POST("operator/install/config")
    fun updateInstallConfig(
        @Field("siteName") siteName: String?,
        @Field("timeZone") timeZone: String?,
        @Field("agentId") agentId: String?,
        @Field("agentName") agentName: String?,
        @Field("agentSn") agentSn: String?,
        @Field("configString") configString: String?,
        @Header("Authorization") token: String
    ): Observable<HttpResult<Boolean>>

    /**
     * A POST without a body: the serial and the gateway id go in the query string.
     */
    @POST("operator/gateway/reset")
    fun resetGateway(
        @Query("sn") sn: String?,
        @Query("gatewayId") gatewayId: String?,
        @Header("Authorization") token: String
    ): Observable<HttpResult<Boolean>>

    @GET("operator/siteowner")
    fun getSiteOwnerInfo(@Query("owner") owner: String?): Observable<HttpResult<SiteOwnerInfo>>

    /**
     * key is null for a plain listing and set for a search, so one endpoint serves both client
     * methods.
     */
    @GET("operator/site/agents")
    fun getSiteListAndAgentList(
        @Header("Authorization") token: String,
        @Query("page") page: Int,
        @Query("key") key: String?
    ): Observable<HttpResult<AgentListBean>>

    /**
     * id fills a path segment, and Retrofit refuses to build the request when it is null, so
     * callers must supply it.
     */
    @GET("operator/inverter/{id}/statistics")
    fun getInvStatistics(
        @Path("id") id: String?,
        @Query("start") start: String?,
        @Query("end") end: String?
    ): Observable<HttpResult<DeviceStatistics>>

    @GET("operator/inverter/{id}/attrs")
    fun getInvAttrs(
        @Path("id") id: String?,
        @Query("type") type: Int,
        @Query("chartType") chartType: String?
    ): Observable<HttpResult<List<InvChartAttr>>>

    /**
     * The DeviceChartPost fields form the JSON body, and id selects the device in the path.
     */
    @POST("operator/device/{id}/chart")
    fun getDeviceChart(@Body post: DeviceChartPost, @Path("id") id: String?): Observable<HttpResult<JsonArray>>

    @POST("operator/site/chart/mode")
    fun getModeChart(@Body post: ModeChartPost, @Header("Authorization") token: String): Observable<HttpResult<JsonObject>>

    /**
     * The data is a map from string keys to device lists, which Gson parses into the declared
     * HashMap type.
     */
    @GET("operator/site/{siteId}/devices")
    fun getSiteDevices(@Header("Authorization") token: String, @Path("siteId") siteId: String?): Observable<HttpResult<HashMap<String, List<SiteDeviceBean>>>>

    @GET("operator/site/{siteId}/diagram")
    fun getDiagramInfo(@Path("siteId") siteId: String?, @Header("Authorization") token: String): Observable<HttpResult<DiagramInfo>>

    /**
     * page and pageSize are plain ints, so they are always sent, while each null filter is dropped
     * from the query.
     */
    @GET("operator/inverter/events")
    fun getInvEvents(
        @Query("siteId") siteId: String?,
        @Query("startTime") startTime: String?,
        @Query("endTime") endTime: String?,
        @Query("deviceId") deviceId: String?,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("status") status: String?,
        @Query("service") service: String?,
        @Query("warnLevel") warnLevel: String?
    ): Observable<HttpResult<InvEvent>>

    @POST("operator/device/{deviceId}/modbus/groups")
    fun getDeviceModbusGroupBySite(@Path("deviceId") deviceId: String?, @Body modelIds: SiteModelsPost): Observable<HttpResult<List<ModelBean>>>

    /**
     * Reads register values as a map of strings. functionType is an Int?, so a null leaves it out
     * of the query.
     */
    @GET("operator/site/{siteId}/group/values")
    fun readGroupRegValues(
        @Path("siteId") siteId: String?,
        @Query("groupId") groupId: String?,
        @Query("registerType") registerType: String?,
        @Query("functionType") functionType: Int?,
        @Query("startAddress") startAddress: String?,
        @Query("count") count: String?
    ): Observable<HttpResult<HashMap<String, String>>>

    /**
     * Same path as the read above, but a POST carrying a SendGroupRegPost body.
     */
    @POST("operator/site/{siteId}/group/values")
    fun sendGroupRegValues(@Path("siteId") siteId: String?, @Body post: SendGroupRegPost): Observable<HttpResult<Boolean>>

    @GET("operator/user/exist")
    fun checkUserExit(
        @Query("userName") userName: String?,
        @Query("phone") phone: String?,
        @Query("email") email: String?,
        @Query("role") role: String?
    ): Observable<HttpResult<Boolean>>

    /**
     * type is always sent, while email and role are dropped when null.
     */
    @POST("operator/user/mail/code")
    fun getMailCode(@Query("email") email: String?, @Query("type") type: Int, @Query("role") role: String?): Observable<HttpResult<Boolean>>

    /** The reply's data is the new user's token. */
    @POST("operator/user/register")
    fun register(@Body post: UserRegisterPost): Observable<HttpResult<String>>

    /**
     * The token is the only input. Refusals from this endpoint are renamed by
     * OperatorHttpClient.getUserProfile.
     */
    @GET("operator/user/profile")
    fun getUserProfile(@Header("Authorization") token: String): Observable<HttpResult<UserProfileResult>>
}
