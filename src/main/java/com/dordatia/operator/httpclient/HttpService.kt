/*
 * Declares the cloud endpoints as a Retrofit interface. MyHttpClient builds it against
 * CloudConfig's base URL, and its wrappers turn each envelope into a payload or an error. Every
 * path is relative with no leading slash, so it is appended to the base URL, which CloudConfig
 * always ends with "/". Bodies are written by the Gson converter, and each call is an RxJava
 * Observable that sends its request when subscribed. A nullable @Query left null is omitted from
 * the URL by Retrofit.
 */
package com.dordatia.operator.httpclient

import com.dordatia.g3.bean.AllChartBean
import com.dordatia.g3.bean.EditBaudHttpsBean
import com.dordatia.g3.bean.EditBaudRateBean
import com.dordatia.g3.bean.EventSiteBean
import com.dordatia.g3.bean.MySiteInfoAllDataBean
import com.dordatia.g3.bean.MySiteInfoBean
import com.dordatia.g3.bean.MySiteSettingDetailBean
import com.dordatia.g3.bean.NewMySiteInfoExpertReadRagisterReadBean
import com.dordatia.g3.bean.NewMySiteInfoExpertWriteRagisterReadBean
import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.g3.bean.SiteChartDataBean
import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.operator.bean.ChangePasswordBean
import com.dordatia.operator.bean.EditSiteDetailBean
import com.dordatia.operator.bean.ModelsListBean
import com.dordatia.operator.bean.MySiteChartSelectTimeBean
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.bean.MySiteInfoModelsBean
import com.dordatia.operator.bean.MySiteSettingCountryZoneBean
import com.dordatia.operator.bean.NewRegisterBean
import com.dordatia.operator.bean.SendEmailCodeBean
import com.dordatia.operator.bean.SendHandleLogBean
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.httpclient.postparam.ModeChartPost
import com.dordatia.operator.httpclient.postparam.WriteRegisterPost
import com.dordatia.operator.httpclient.reslutbean.EventListResult
import com.dordatia.operator.httpclient.reslutbean.ExpertResult
import com.dordatia.operator.httpclient.reslutbean.SiteChartDataResult
import com.dordatia.operator.httpclient.reslutbean.TokenResult
import com.dordatia.operator.httpclient.reslutbean.UpgradeTaskResult
import com.dordatia.operator.httpclient.result.HttpResult
import com.dordatia.operator.mvp.data.model.UserFirmwareListInfo
import com.dordatia.operator.mvp.firmware_online_upgrade.bean.OnlineUpgradeTaskBean
import com.dordatia.operator.mvp.firmware_online_upgrade.bean.UpgradeTaskProgressBean
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * MyHttpClient's REST calls. Each reply is the HttpResult envelope; the token, where one is
 * passed, goes in the Authorization header.
 */
interface HttpService {

    // ---- used by RemoteDataSource
    @GET("api/firmware/broadcast/info")
    fun getBroadcastUpgradeFirmwareInfo(@Query("id") id: String): Observable<HttpResult<UserFirmwareListInfo>>

    /**
     * The task is sent as a Gson-serialised JSON body rather than as form or query fields.
     */
    @POST("api/firmware/broadcast/task")
    fun addBroadcastUpgradeTask(@Body task: OnlineUpgradeTaskBean): Observable<HttpResult<UpgradeTaskResult>>

    /**
     * The task id travels in the query string; no token parameter is taken.
     */
    @GET("api/firmware/broadcast/task/progress")
    fun getUpgradeTaskProgress(@Query("id") id: String): Observable<HttpResult<UpgradeTaskProgressBean>>

    /**
     * Takes no parameters and no token. The payload is read as a list of Protocols entries.
     */
    @GET("api/protocol/list")
    fun getProtocolList(): Observable<HttpResult<List<Protocols>>>

    // ---- account (no token)
    /** Form fields username and password (the caller sends the MD5 of the password). */
    @FormUrlEncoded
    @POST("api/user/login")
    fun login(@Field("username") username: String, @Field("password") password: String): Observable<HttpResult<TokenResult>>

    /**
     * Takes no token. MyHttpClient wraps this with envelope(true), so any failing reply becomes
     * LoginError.
     */
    @POST("api/user/register")
    fun onRegister(@Body bean: NewRegisterBean): Observable<HttpResult<Any>>

    /**
     * Same handling as onRegister: no token, and any failure maps to LoginError in MyHttpClient.
     */
    @POST("api/user/email/code")
    fun onSendEmailCode(@Body bean: SendEmailCodeBean): Observable<HttpResult<Any>>

    /**
     * Same handling as onRegister. The payload is typed Any because only the envelope is read.
     */
    @POST("api/user/password")
    fun onChangePassword(@Body bean: ChangePasswordBean): Observable<HttpResult<Any>>

    // ---- gateways
    @POST("api/gateway/log")
    fun onPostEditLog(@Body bean: SendHandleLogBean, @Header("Authorization") token: String): Observable<HttpResult<Any>>

    @POST("api/gateway/change")
    fun onChangeGateway(@Query("oldSn") oldSN: String, @Query("newSn") newSN: String, @Header("Authorization") token: String): Observable<HttpResult<Any>>

    /**
     * The data stays a raw JsonObject, so its fields are read by the caller, not by a bean;
     * MyHttpClient substitutes an empty object when data is missing.
     */
    @GET("api/gateway/scan")
    fun getScanInfo(@Query("sn") sn: String, @Header("Authorization") token: String): Observable<HttpResult<JsonObject>>

    /**
     * MyHttpClient gives this call no empty default, so a successful reply without data becomes an
     * error.
     */
    @GET("api/gateway/setting")
    fun onSiteSettingDetailInfo(@Query("id") id: String, @Header("Authorization") token: String): Observable<HttpResult<MySiteSettingDetailBean>>

    /**
     * The gateway id goes in the query string of a POST with no body, and only the envelope is
     * read.
     */
    @POST("api/gateway/reboot")
    fun onSiteSettingReboot(@Query("id") id: String, @Header("Authorization") token: String): Observable<HttpResult<Any>>

    /**
     * The baud rate change is sent as a JSON body; the reply's data is not read.
     */
    @POST("api/gateway/baudrate")
    fun onEditBaudRate(@Body bean: EditBaudRateBean, @Header("Authorization") token: String): Observable<HttpResult<Any>>

    /**
     * Same shape as onEditBaudRate, but the body is an EditBaudHttpsBean.
     */
    @POST("api/gateway/https")
    fun onEditHttps(@Body bean: EditBaudHttpsBean, @Header("Authorization") token: String): Observable<HttpResult<Any>>

    // ---- sites
    @GET("api/site/list")
    fun getNewSiteList(
        @Header("Authorization") token: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("status") status: String?,
        @Query("siteName") siteName: String?
    ): Observable<HttpResult<NewSiteListBean>>

    /**
     * Here begin and end are non-null and always sent, unlike getEventList, where null dates are
     * dropped.
     */
    @GET("api/site/info")
    fun getNewSiteInfo(
        @Query("siteId") siteId: String,
        @Query("begin") begin: String,
        @Query("end") end: String,
        @Header("Authorization") token: String
    ): Observable<HttpResult<MySiteInfoBean>>

    /**
     * The payload stays a raw JsonObject.
     */
    @POST("api/site/chart/mode")
    fun getNewModeChart(@Body post: ModeChartPost, @Header("Authorization") token: String): Observable<HttpResult<JsonObject>>

    /**
     * Same handling as getNewModeChart: a JSON body in, a raw JsonObject out.
     */
    @POST("api/site/chart/time")
    fun onMySiteChartSelectTime(@Body bean: MySiteChartSelectTimeBean, @Header("Authorization") token: String): Observable<HttpResult<JsonObject>>

    /**
     * The whole AllChartBean goes as the body, and the payload is read into MySiteInfoAllDataBean.
     */
    @POST("api/site/chart/all")
    fun getAllNewSiteInfo(@Body bean: AllChartBean, @Header("Authorization") token: String): Observable<HttpResult<MySiteInfoAllDataBean>>

    /**
     * MyHttpClient turns a missing payload into an empty SiteChartDataResult.
     */
    @POST("api/site/chart/data")
    fun getSiteChartData(@Body bean: SiteChartDataBean, @Header("Authorization") token: String): Observable<HttpResult<SiteChartDataResult>>

    /**
     * model is nullable; a null model sends siteId alone.
     */
    @GET("api/site/gateways")
    fun getGatewayList(
        @Query("siteId") siteId: String,
        @Query("model") model: String?,
        @Header("Authorization") token: String
    ): Observable<HttpResult<ArrayList<MySiteInfoGatewayBean>>>

    /**
     * A POST whose filter goes in the body rather than the query string.
     */
    @POST("api/site/models")
    fun getModelsList(@Body bean: ModelsListBean, @Header("Authorization") token: String): Observable<HttpResult<MySiteInfoModelsBean>>

    /**
     * The payload is a list; MyHttpClient turns a missing one into an empty list.
     */
    @GET("api/site/country-zone")
    fun getSiteCountryZoneList(@Query("id") id: String, @Header("Authorization") token: String): Observable<HttpResult<ArrayList<MySiteSettingCountryZoneBean>>>

    /**
     * Only the envelope of the reply is read.
     */
    @POST("api/site/edit")
    fun onEditSiteDetail(@Body bean: EditSiteDetailBean, @Header("Authorization") token: String): Observable<HttpResult<Any>>

    // ---- events
    @GET("api/event/list")
    fun getEventList(
        @Query("siteId") siteId: String?,
        @Query("begin") begin: String?,
        @Query("end") end: String?,
        @Query("model") model: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("errorType") errorType: String?,
        @Query("key") key: String?,
        @Header("Authorization") token: String
    ): Observable<HttpResult<EventListResult>>

    /**
     * The token is the only input. A missing payload becomes an empty list in MyHttpClient.
     */
    @GET("api/event/sites")
    fun getEventSiteList(@Header("Authorization") token: String): Observable<HttpResult<ArrayList<EventSiteBean>>>

    // ---- registers
    @GET("api/register/setting")
    fun getNewAppRegisterSetting(
        @Query("protocolNumber") protocolNumber: String?,
        @Query("deviceId") deviceId: String?,
        @Header("Authorization") token: String
    ): Observable<HttpResult<ArrayList<NewRegisterGroupBean>>>

    /**
     * The payload is a Boolean, which MyHttpClient reads as false when the reply carries none.
     */
    @POST("api/register/write")
    fun writeRegister(@Body post: WriteRegisterPost, @Header("Authorization") token: String): Observable<HttpResult<Boolean>>

    /**
     * Every query is nullable and dropped when null, so a call with only modbusId set sends just
     * that parameter.
     */
    @GET("api/register/group")
    fun newReadGroupRegister(
        @Query("id") id: String?,
        @Query("gatewayLocationId") gatewayLocationId: String?,
        @Query("modbusId") modbusId: Int?,
        @Header("Authorization") token: String
    ): Observable<HttpResult<HashMap<String, String>>>

    /**
     * The read request goes as a JSON body; a missing payload becomes an empty ExpertResult in
     * MyHttpClient.
     */
    @POST("api/register/expert/read")
    fun onExpertRead(@Body bean: NewMySiteInfoExpertReadRagisterReadBean, @Header("Authorization") token: String): Observable<HttpResult<ExpertResult>>

    /**
     * Mirrors onExpertRead with a write bean and the same result type.
     */
    @POST("api/register/expert/write")
    fun onExpertWrite(@Body bean: NewMySiteInfoExpertWriteRagisterReadBean, @Header("Authorization") token: String): Observable<HttpResult<ExpertResult>>
}
