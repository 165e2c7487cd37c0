/*
 * Declares the app's cloud endpoints for Retrofit: each method only builds a Call, and nothing is
 * sent until the caller runs it with execute or enqueue. Paths are relative to the Retrofit
 * instance's base URL, braces take the @Path argument, @Query arguments become URL parameters and
 * @Body objects are written by the instance's converter. The calls fall into app data sync, sites
 * and gateways, reports and subscriptions, the management toolbox, remote registers and the
 * FlexGateway screens. The two g2 calls take an Authorization header as an argument on each call.
 */
package com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit

import com.dordatia.g3.bean.EditBaudRateBean
import com.dordatia.g3.bean.EditModbusBean
import com.dordatia.g3.bean.MySiteSettingDetailBean
import com.dordatia.operator.bean.MySiteSettingCountryZoneBean
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.httpclient.postparam.WriteRegisterPost
import com.dordatia.operator.httpclient.result.HttpResult
import com.dordatia.operator.management_toolbox.asset.ess_site.ChartBean
import com.dordatia.operator.management_toolbox.asset.ess_site.ChartGetBean
import com.dordatia.operator.management_toolbox.asset.ess_site.ESSDetailBean
import com.dordatia.operator.management_toolbox.asset.pv_site.AssetBean
import com.dordatia.operator.management_toolbox.asset.pv_site.MySiteChart
import com.dordatia.operator.management_toolbox.asset.pv_site.MySiteSummary
import com.dordatia.operator.management_toolbox.asset.pv_site.SetListBean
import com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.SiteDetails
import com.dordatia.operator.management_toolbox.home.HomeBean
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllSiteBean
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllSiteBean2
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AssetMoveRq
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GatewayCenterBean
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GatewayDetailBean
import com.dordatia.operator.mvp.assets_management.homepage.HomePageBean
import com.dordatia.operator.mvp.assets_management.homepage.HomePageListBean
import com.dordatia.operator.mvp.assets_management.homepage.PersonalCenterBean
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.mvp.assets_management.invertercenter.InverterBean
import com.dordatia.operator.mvp.assets_management.invertercenter.InvertercenterBean
import com.dordatia.operator.mvp.assets_management.powercenter.DeviceBean
import com.dordatia.operator.mvp.assets_management.powercenter.PowerCenterBean
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.assets_management.powercenter.RenameRequest
import com.dordatia.operator.mvp.assets_management.powercenter.SiteMove
import com.dordatia.operator.mvp.assets_management.powerdetal.CurrencyBean
import com.dordatia.operator.mvp.assets_management.powerdetal.SiteSetting
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.EventAlarmlBean
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.PowerDetailBean
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.report.CreatReport
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.report.DeleteReport
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.report.ReportListBean
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber.CreatSub
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber.DeviceSubBean
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber.SubGetBean
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber.SubscribeListBean
import com.dordatia.operator.mvp.data.model.CountryAndTimezoneInfo
import com.dordatia.operator.mvp.data.model.FirmwareInfoBean
import com.dordatia.operator.mvp.data.model.UserFirmwareListInfo
import com.dordatia.operator.mvp.spalash.CheckAppVerBean
import com.dordatia.operator.smart_link.data.model.RemoteReadRegisterRequest
import com.dordatia.operator.smart_link.data.model.RemoteReadRegisterResponse
import com.dordatia.operator.smart_link.ui.fg.fg_g2_activation.ActivationBody
import com.dordatia.operator.smart_link.ui.fg.fg_g2_activation.CheckEmailResult
import com.dordatia.operator.smart_link.ui.fg.fg_g2_activation.SiteInfo
import com.dordatia.operator.smart_link.ui.fg.send_log.FgLog
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The cloud platform's REST calls used by RemoteDataSource. Every reply but the version check and
 * the picture upload is the HttpResult envelope (code 200 ok, 1002 not logged in). Null query
 * values are left out of the URL.
 */
interface ApiService {

    // ---- app data sync (no login needed)
    @GET("app/version/check")
    fun checkAppNewVersion(): Call<CheckAppVerBean>

    /**
     * The content comes back as an untyped JsonElement, so the caller picks its structure apart;
     * protocolNumber is non-null and always sent.
     */
    @GET("app/protocol/content")
    fun getProtocolContentJson(@Query("protocolNumber") protocolNumber: String): Call<HttpResult<JsonElement>>

    /**
     * Also an untyped JsonElement with no parameters; a caller that keeps it as text must turn the
     * element back into a JSON string first.
     */
    @GET("app/grid/info")
    fun getGridInfo(): Call<HttpResult<JsonElement>>

    /**
     * Country and time-zone data as a raw JsonElement, unlike getCountryInfo, whose data the
     * converter maps straight to CountryAndTimezoneInfo.
     */
    @GET("app/country/timezone/data")
    fun getCountryDataAndTimeZoneData(): Call<HttpResult<JsonElement>>

    /**
     * Each element is decoded into Protocols, the type from the database dao package, so reply
     * fields must match that entity.
     */
    @GET("app/protocol/list")
    fun getProtocolList(): Call<HttpResult<List<Protocols>>>

    /**
     * Takes no arguments, so the server alone decides which firmware is the latest.
     */
    @GET("app/firmware/latest")
    fun getFirmwareInfo(): Call<HttpResult<FirmwareInfoBean>>

    @GET("app/country/info")
    fun getCountryInfo(): Call<HttpResult<CountryAndTimezoneInfo>>

    // ---- firmware lists
    @GET("app/firmware/user/list")
    fun getUserFirmwareListInfo(
        @Query("templateId") templateId: String,
        @Query("hardwareModel") hardwareModel: String,
        @Query("module") module: String
    ): Call<HttpResult<UserFirmwareListInfo>>

    /**
     * Same three required queries and reply type as getUserFirmwareListInfo; only the path
     * differs, so both lists decode into UserFirmwareListInfo.
     */
    @GET("app/firmware/installer/list")
    fun getInstallerFirmware(
        @Query("templateId") templateId: String,
        @Query("hardwareModel") hardwareModel: String,
        @Query("module") module: String
    ): Call<HttpResult<UserFirmwareListInfo>>

    // ---- sites
    @POST("app/site/add")
    fun addSite(@Query("sn") sn: String): Call<HttpResult<Boolean>>

    /**
     * siteId is written into the path, URL-encoded by Retrofit; the reply data is a Boolean, as
     * with addSite and deleteGateway.
     */
    @DELETE("app/site/{siteId}")
    fun deleteSite(@Path("siteId") siteId: String): Call<HttpResult<Boolean>>

    @DELETE("app/gateway/{id}")
    fun deleteGateway(@Path("id") id: String): Call<HttpResult<Boolean>>

    /**
     * The data is typed Any, so callers can only check the envelope's code, not read a result.
     */
    @POST("app/gateway/modbus/config")
    fun saveModbusConfig(@Body body: EditModbusBean): Call<HttpResult<Any>>

    @GET("app/home/detail")
    fun homepageDetail(): Call<HttpResult<HomePageBean>>

    /**
     * page is a Long here while the later list calls take Int; page is the only required argument.
     */
    @GET("app/site/list")
    fun getSiteList(
        @Query("page") page: Long,
        @Query("key") key: String?,
        @Query("thirdParty") thirdParty: Int?,
        @Query("customerAdminId") customerAdminId: String?,
        @Query("customerId") customerId: String?,
        @Query("endUserId") endUserId: String?
    ): Call<HttpResult<HomePageListBean>>

    /**
     * This and the next three screen calls share one signature and reply type and differ only in
     * path, so one handler can treat their ScreenPlantBean lists alike.
     */
    @GET("app/screen/site")
    fun getSiteScreen(
        @Query("customerAdminId") customerAdminId: String?,
        @Query("customerId") customerId: String?
    ): Call<HttpResult<ArrayList<ScreenPlantBean>>>

    @GET("app/screen/gateway")
    fun getGatewayScreen(
        @Query("customerAdminId") customerAdminId: String?,
        @Query("customerId") customerId: String?
    ): Call<HttpResult<ArrayList<ScreenPlantBean>>>

    @GET("app/screen/inverter")
    fun getInverterScreen(
        @Query("customerAdminId") customerAdminId: String?,
        @Query("customerId") customerId: String?
    ): Call<HttpResult<ArrayList<ScreenPlantBean>>>

    @GET("app/screen/user")
    fun getUserScreen(
        @Query("customerAdminId") customerAdminId: String?,
        @Query("customerId") customerId: String?
    ): Call<HttpResult<ArrayList<ScreenPlantBean>>>

    /**
     * status, model and version travel as strings; every filter but page is optional.
     */
    @GET("app/gateway/center")
    fun getGatewayCenter(
        @Query("page") page: Long,
        @Query("key") key: String?,
        @Query("status") status: String?,
        @Query("customerAdminId") customerAdminId: String?,
        @Query("customerId") customerId: String?,
        @Query("endUserId") endUserId: String?,
        @Query("model") model: String?,
        @Query("version") version: String?
    ): Call<HttpResult<GatewayCenterBean>>

    /**
     * type is a required Int; what each value selects is set by the server.
     */
    @GET("app/site/statistics")
    fun getSiteStaticData(@Query("type") type: Int): Call<HttpResult<PowerCenterBean>>

    @GET("app/inverter/statistics")
    fun getInverterStaticData(): Call<HttpResult<InvertercenterBean>>

    @GET("app/site/{id}/detail")
    fun getSingleSite(@Path("id") id: String): Call<HttpResult<PowerDetailBean>>

    @GET("app/asset/{id}")
    fun getSingleAsset(@Path("id") id: String): Call<HttpResult<GatewayDetailBean>>

    /**
     * Fully qualified names are needed because the gatewaycenter GatewayDetailBean is imported for
     * getSingleAsset; the request and reply types here are distinct ones from the smart_link
     * package.
     */
    @POST("app/gateway/details")
    fun getGatewayDetailData(
        @Body body: com.dordatia.operator.mvp.smart_link.gateway_details.GatewayDetailRequest
    ): Call<HttpResult<ArrayList<com.dordatia.operator.mvp.smart_link.gateway_details.GatewayDetailBean>>>

    @GET("app/user/profile")
    fun getUserProfile(): Call<HttpResult<PersonalCenterBean>>

    /**
     * page and errorReasonType are Strings here, whereas getAllEvent takes Int for both; checked
     * is written as true or false.
     */
    @GET("app/site/{id}/events")
    fun getEventList(
        @Path("id") id: String,
        @Query("page") page: String,
        @Query("key") key: String?,
        @Query("errorType") errorType: String?,
        @Query("checked") checked: Boolean?,
        @Query("begin") begin: String?,
        @Query("end") end: String?,
        @Query("errorReasonType") errorReasonType: String?
    ): Call<HttpResult<EventAlarmlBean>>

    /**
     * A POST with the id in the query string and no body, as with removeDevice, upDataReport and
     * reset.
     */
    @POST("app/site/remove")
    fun removeSite(@Query("id") id: String): Call<HttpResult<Any>>

    @POST("app/device/remove")
    fun removeDevice(@Query("id") id: String): Call<HttpResult<Any>>

    /**
     * Renames go as JSON bodies, RenameRequest for sites and RenameDeviceRq for devices.
     */
    @POST("app/site/rename")
    fun renameSite(@Body body: RenameRequest): Call<HttpResult<Any>>

    @POST("app/device/rename")
    fun renameDevice(@Body body: RenameDeviceRq): Call<HttpResult<Any>>

    @GET("app/site/{id}/country-zone")
    fun getSiteCountryZoneList(@Path("id") id: String): Call<HttpResult<ArrayList<MySiteSettingCountryZoneBean>>>

    @GET("app/currency")
    fun getCurrency(): Call<HttpResult<CurrencyBean>>

    /**
     * Unlike most edits here, the reply data is typed String.
     */
    @POST("app/site/setting")
    fun onEditSiteDetail(@Body body: SiteSetting): Call<HttpResult<String>>

    /**
     * All ids go in one query value; the caller must join them in the form the server expects.
     */
    @POST("app/event/check")
    fun evenCheck(@Query("ids") ids: String): Call<HttpResult<Any>>

    // ---- reports and subscriptions
    @POST("app/report/{id}/email")
    fun sendReportToEmail(@Path("id") id: String): Call<HttpResult<Any>>

    /**
     * page and limit are both required, so the caller always sets the page size itself.
     */
    @GET("app/report/list")
    fun reportList(
        @Query("siteId") siteId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Call<HttpResult<ReportListBean>>

    /**
     * Same paging as reportList, but over subscriptions.
     */
    @GET("app/subscribe/list")
    fun notification(
        @Query("siteId") siteId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Call<HttpResult<SubscribeListBean>>

    @POST("app/report/update")
    fun upDataReport(@Query("id") id: String, @Query("type") type: Int): Call<HttpResult<Any>>

    /**
     * Removal takes a DeleteReport body, whereas deleteSub sends its ids as a query value.
     */
    @POST("app/report/remove")
    fun removeReport(@Body body: DeleteReport): Call<HttpResult<Any>>

    @POST("app/report/create")
    fun creatReport(@Body body: CreatReport): Call<HttpResult<Any>>

    @POST("app/site/move")
    fun siteMove(@Body body: SiteMove): Call<HttpResult<Any>>

    // ---- management toolbox
    @GET("app/asset/summary")
    fun AssetGet(@Query("type") type: Int): Call<HttpResult<AssetBean>>

    @GET("app/home")
    fun getHome(): Call<HttpResult<HomeBean>>

    /**
     * siteType and page are required; the other seven filters, limit included, may be null.
     */
    @GET("app/site/page")
    fun siteList(
        @Query("siteType") siteType: Int,
        @Query("page") page: Int,
        @Query("status") status: Int?,
        @Query("key") key: String?,
        @Query("thirdParty") thirdParty: Int?,
        @Query("customerAdminId") customerAdminId: String?,
        @Query("customerId") customerId: String?,
        @Query("endUserId") endUserId: String?,
        @Query("limit") limit: Int?
    ): Call<HttpResult<SetListBean>>

    /**
     * getSite and getESSSite share paging parameters but decode into SiteDetails and
     * ESSDetailBean; getSiteDetails further down also yields SiteDetails, from the profile path.
     */
    @GET("app/site/{id}")
    fun getSite(
        @Path("id") id: String,
        @Query("page") page: Int,
        @Query("key") key: String?,
        @Query("limit") limit: Int?
    ): Call<HttpResult<SiteDetails>>

    @GET("app/ess/site/{sid}")
    fun getESSSite(
        @Path("sid") sid: String,
        @Query("page") page: Int,
        @Query("key") key: String?,
        @Query("limit") limit: Int?
    ): Call<HttpResult<ESSDetailBean>>

    /**
     * siteType is required and key optional; the list decodes into AllSiteBean2, not the
     * AllSiteBean of getAllSites.
     */
    @GET("app/site/names")
    fun getAllSiteName(@Query("siteType") siteType: Int, @Query("key") key: String?): Call<HttpResult<ArrayList<AllSiteBean2>>>

    /**
     * Filters are typed Int here where getEventList uses Strings, so values cannot pass between
     * the two event calls without conversion.
     */
    @GET("app/event/list")
    fun getAllEvent(
        @Query("siteType") siteType: Int?,
        @Query("page") page: Int,
        @Query("limit") limit: Int?,
        @Query("key") key: String?,
        @Query("siteId") siteId: String?,
        @Query("eventType") eventType: Int?,
        @Query("checked") checked: Boolean?,
        @Query("begin") begin: String?,
        @Query("end") end: String?,
        @Query("errorReasonType") errorReasonType: Int?
    ): Call<HttpResult<EventAlarmlBean>>

    @GET("app/gateway/{id}/setting")
    fun gatewayGet(@Path("id") id: String): Call<HttpResult<MySiteSettingDetailBean>>

    /**
     * The data is a map from string keys to flags, decoded directly by the converter.
     */
    @GET("app/site/types")
    fun getMySiteType(): Call<HttpResult<Map<String, Boolean>>>

    /**
     * lang, app and email are required; the reply data is Any, so success is read from the
     * envelope code only.
     */
    @POST("app/event/download")
    fun eventDownload(
        @Query("lang") lang: String,
        @Query("siteId") siteId: String?,
        @Query("errorType") errorType: Int?,
        @Query("errorReasonType") errorReasonType: Int?,
        @Query("checked") checked: Boolean?,
        @Query("begin") begin: String?,
        @Query("end") end: String?,
        @Query("locationId") locationId: String?,
        @Query("modbusId") modbusId: String?,
        @Query("lifetime") lifetime: Int?,
        @Query("app") app: Int,
        @Query("email") email: String
    ): Call<HttpResult<Any>>

    /**
     * assetType is required, narrowing the device list to one kind.
     */
    @GET("app/site/{siteId}/devices")
    fun deviceList(@Path("siteId") siteId: String, @Query("assetType") assetType: Int): Call<HttpResult<ArrayList<DeviceBean>>>

    @GET("app/inverter/list")
    fun inverterList(
        @Query("page") page: Int,
        @Query("key") key: String?,
        @Query("status") status: String?,
        @Query("customerAdminId") customerAdminId: String?,
        @Query("customerId") customerId: String?,
        @Query("endUserId") endUserId: String?,
        @Query("model") model: String?,
        @Query("thirdParty") thirdParty: Int?
    ): Call<HttpResult<InverterBean>>

    /**
     * key is a non-null String, so it is always sent, even when empty.
     */
    @GET("app/site/all")
    fun getAllSites(@Query("key") key: String): Call<HttpResult<ArrayList<AllSiteBean>>>

    @POST("app/asset/move")
    fun assetMove(@Body body: AssetMoveRq): Call<HttpResult<Any>>

    /**
     * All five parameters are required, paging included.
     */
    @GET("app/site/{siteId}/subscribe/devices")
    fun subDeviceList(
        @Path("siteId") siteId: String,
        @Query("nid") nid: String,
        @Query("limit") limit: Int,
        @Query("page") page: Int,
        @Query("assetType") assetType: Int
    ): Call<HttpResult<DeviceSubBean>>

    @GET("app/subscribe/{id}")
    fun subGet(@Path("id") id: String): Call<HttpResult<SubGetBean>>

    @POST("app/subscribe/create")
    fun creatSuber(@Body body: CreatSub): Call<HttpResult<Any>>

    @POST("app/subscribe/remove")
    fun deleteSub(@Query("ids") ids: String): Call<HttpResult<Any>>

    /**
     * The chart query goes as a ChartGetBean body on a POST.
     */
    @POST("app/ess/chart")
    fun getChart(@Body body: ChartGetBean): Call<HttpResult<ChartBean>>

    /**
     * The reply data is a raw JsonObject, left for the caller to read.
     */
    @POST("app/gateway/baudrate")
    fun onEditBaudRate(@Body body: EditBaudRateBean): Call<HttpResult<JsonObject>>

    // ---- remote registers
    @POST("app/register/read")
    fun readASetOfRegisters(@Body params: RemoteReadRegisterRequest): Call<HttpResult<List<RemoteReadRegisterResponse>>>

    /**
     * modbusId is an Int while groupId and locationId are strings; the group's values come back as
     * a raw JsonObject.
     */
    @GET("app/register/group")
    fun readRegisterGroup(
        @Query("groupId") groupId: String,
        @Query("locationId") locationId: String,
        @Query("modbusId") modbusId: Int
    ): Call<HttpResult<JsonObject>>

    /**
     * Data is Any, so only the envelope code tells whether the server took the write.
     */
    @POST("app/register/write")
    fun writeRegister(@Body body: WriteRegisterPost): Call<HttpResult<Any>>

    // ---- site profile (management toolbox)
    @GET("app/site/{id}/profile")
    fun getSiteDetails(@Path("id") id: String): Call<HttpResult<SiteDetails>>

    /**
     * The body is a free-form JsonObject, so the caller decides which profile fields to send.
     */
    @POST("app/site/profile")
    fun updateSiteProfile(@Body json: JsonObject): Call<HttpResult<Any>>

    /** Multipart upload to a full URL; the reply is plain JSON ({"success":true}). */
    @Multipart
    @POST
    fun uploadFile(
        @Url url: String,
        @PartMap partMap: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part file: MultipartBody.Part
    ): Call<JsonObject>

    /**
     * The summary and the chart below take the same required type filter.
     */
    @GET("app/site/summary")
    fun getSiteSummary(@Query("type") type: Int): Call<HttpResult<MySiteSummary>>

    @GET("app/site/chart")
    fun getSiteChart(@Query("type") type: Int): Call<HttpResult<MySiteChart>>

    // ---- FlexGateway (smart link)
    @POST("app/gateway/log")
    fun uploadFgLog(@Body body: FgLog): Call<HttpResult<Any>>

    @GET("app/user/email/check")
    fun checkEmail(@Query("email") email: String): Call<HttpResult<CheckEmailResult>>

    /**
     * The token argument is sent as the whole Authorization header value; page is required, key
     * and limit optional.
     */
    @GET("app/g2/site/list")
    fun g2SiteList(
        @Query("page") page: Int,
        @Query("key") key: String?,
        @Query("limit") limit: Int?,
        @Header("Authorization") token: String
    ): Call<HttpResult<SiteInfo>>

    /**
     * Carries the same per-call Authorization header as g2SiteList.
     */
    @POST("app/g2/activation")
    fun activation(@Body body: ActivationBody, @Header("Authorization") token: String): Call<HttpResult<Any>>

    /**
     * Both sn and agentId are required query values on a POST without a body.
     */
    @POST("app/gateway/reset")
    fun reset(@Query("sn") sn: String, @Query("agentId") agentId: String): Call<HttpResult<Any>>
}
