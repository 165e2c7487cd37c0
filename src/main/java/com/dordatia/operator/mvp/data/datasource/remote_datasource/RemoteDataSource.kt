/*
 * Serves as the app's single remote data source for many back-end endpoints. The object's init
 * block builds one OkHttp client and one Retrofit ApiService, and almost every method then runs
 * its request synchronously with execute(). Results are unwrapped through handle, taken from the
 * HandleResponse delegate, or through the private call helper near the end, which wraps the ext
 * call extension. Four methods (getBroadcastUpgradeFirmwareInfo, addBroadcastUpgradeTask,
 * getUpgradeTaskProgress, getProtocols) go a different way: they use RxJava streams from
 * MyHttpClient and report through success and error callbacks. Those callbacks turn a failing
 * Throwable into an HttpError with getHttpErrorInfo from the GetHttpErrorInfoDelegate.
 */
package com.dordatia.operator.mvp.data.datasource.remote_datasource

import com.dordatia.MyApplication
import com.dordatia.g3.bean.EditBaudRateBean
import com.dordatia.g3.bean.EditModbusBean
import com.dordatia.g3.bean.MySiteSettingDetailBean
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteSettingCountryZoneBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.ext.call
import com.dordatia.operator.httpclient.CloudConfig
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.httpclient.error.GeneralError
import com.dordatia.operator.httpclient.error.GetHttpErrorInfo
import com.dordatia.operator.httpclient.error.GetHttpErrorInfoDelegate
import com.dordatia.operator.httpclient.error.HttpError
import com.dordatia.operator.httpclient.error.ServerKnownError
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
import com.dordatia.operator.mvp.data.datasource.DataSource
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.ApiService
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.HandleResponse
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.IHandleResponse
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.NoLoginException
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.ProgressRequestBody
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.ServerKnownErrorException
import com.dordatia.operator.mvp.data.model.CountryAndTimezoneInfo
import com.dordatia.operator.mvp.data.model.FirmwareInfoBean
import com.dordatia.operator.mvp.data.model.UserFirmwareInfo
import com.dordatia.operator.mvp.data.model.UserFirmwareListInfo
import com.dordatia.operator.mvp.firmware_online_upgrade.bean.OnlineUpgradeTaskBean
import com.dordatia.operator.mvp.firmware_online_upgrade.bean.UpgradeTaskProgressBean
import com.dordatia.operator.mvp.smart_link.gateway_details.GatewayDetailBean
import com.dordatia.operator.mvp.smart_link.gateway_details.GatewayDetailRequest
import com.dordatia.operator.mvp.spalash.CheckAppVerBean
import com.dordatia.operator.smart_link.data.model.RemoteReadRegisterRequest
import com.dordatia.operator.smart_link.data.model.RemoteReadRegisterResponse
import com.dordatia.operator.smart_link.ui.fg.fg_g2_activation.ActivationBody
import com.dordatia.operator.smart_link.ui.fg.fg_g2_activation.CheckEmailResult
import com.dordatia.operator.smart_link.ui.fg.fg_g2_activation.SiteInfo
import com.dordatia.operator.smart_link.ui.fg.send_log.FgLog
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.google.gson.JsonObject
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

//remote data source
object RemoteDataSource : DataSource, IHandleResponse by HandleResponse(), GetHttpErrorInfo by GetHttpErrorInfoDelegate() {

    /**
     * Assigned exactly once in init and shared by every suspend method; the four callback-style
     * methods do not use it and go through MyHttpClient instead.
     */
    private val apiService: ApiService

    /**
     * Runs once, on first access to the object, so the interceptor chain, default timeouts and
     * converters are fixed for the life of the process; only per-request values read inside the
     * interceptors can change later.
     */
    init {

        // Runs on every request, so a language change saved in SharedPrefUtil takes effect on the
        // next call without rebuilding the client.
        val appInterceptor = Interceptor { chain ->
            /**
             * 获取用户选中的语言.
             */
            var lang = SharedPrefUtil.with(MyApplication.getInstance())
                .getStringEntity(Constants.APP_LANGUAGE)

            /**
             * 如果lang为空，说明用户没有选择,需要使用系统语言.
             */
            if (lang.isNullOrBlank()) {
                // Maps the system language to a locale tag when no language was saved: for example
                // "pt" becomes "pt-PT" and "zh" becomes "zh-CN", while "fr" or any other value
                // falls through to "en-US".
                lang = when (CommonUtil.getLanguage()) {
                    //如果系统语言是葡语，使用葡语
                    "pt" -> "pt-PT"
                    //如果系统语言是中文，使用中文
                    "zh" -> "zh-CN"
                    //其他情况使用英语
                    else -> "en-US"
                }
            }

            // The request as ApiService built it; its own headers are read here before the copy is
            // changed.
            val request = chain.request()
            // A caller-supplied Authorization header is detected here so that it is not
            // overwritten by the stored token below.
            val token = request.header("Authorization")

            // header() replaces any Accept-Language already on the request, so the language
            // resolved above always wins over one set on the call itself.
            val newBuilder = request.newBuilder()
                .header("Accept-Language", if (lang.isNullOrBlank()) "en-US" else lang)

            // The stored token is added only when the request carries no Authorization value or a
            // blank one; a request that already has its own Authorization header keeps it
            // unchanged.
            if (token.isNullOrBlank()) {
                newBuilder.header("Authorization", CommonUtil.getStringToken())
            }

            // Passes the rebuilt request on to the next interceptor, which is mInterceptor,
            // because it was added second.
            chain.proceed(newBuilder.build())
        }
        // Lets one request override the client timeouts through the custom headers
        // CONNECT_TIMEOUT, READ_TIMEOUT and WRITE_TIMEOUT, each given in whole seconds; the
        // request is forwarded with those headers still on it.
        val mInterceptor = Interceptor { chain ->
            val request = chain.request()
            // The chain reports milliseconds, so dividing by 1000 yields seconds and truncates any
            // remainder; with the client defaults this gives 15, 45 and 45.
            var connectTimeout = chain.connectTimeoutMillis() / 1000
            var readTimeout = chain.readTimeoutMillis() / 1000
            var writeTimeout = chain.writeTimeoutMillis() / 1000
            // Header values are optional strings; a missing header leaves the matching timeout at
            // the client value.
            val connectTimeSet: String? = request.header("CONNECT_TIMEOUT")
            val readTimeSet: String? = request.header("READ_TIMEOUT")
            val writeTimeSet: String? = request.header("WRITE_TIMEOUT")

            // toIntOrNull guards the later toInt, so a non-numeric value such as "abc" is ignored
            // instead of throwing; for example READ_TIMEOUT "120" raises the read timeout from 45
            // to 120 seconds for this request only.
            if (connectTimeSet?.toIntOrNull() != null)
                connectTimeout = connectTimeSet.toInt()
            if (readTimeSet?.toIntOrNull() != null)
                readTimeout = readTimeSet.toInt()
            if (writeTimeSet?.toIntOrNull() != null)
                writeTimeout = writeTimeSet.toInt()
            // The with* calls return a chain copy carrying the new timeouts, so the change applies
            // to this request and leaves the shared client untouched.
            chain.withConnectTimeout(connectTimeout, TimeUnit.SECONDS)
                .withReadTimeout(readTimeout, TimeUnit.SECONDS)
                .withWriteTimeout(writeTimeout, TimeUnit.SECONDS)
                .proceed(request)
        }
        // Both are application interceptors and run in the order added, so appInterceptor's
        // language and token headers are already in place when mInterceptor reads the timeout
        // headers.
        val builder = OkHttpClient.Builder()
        // 添加拦截器
        builder.addInterceptor(appInterceptor)
        builder.addInterceptor(mInterceptor)
        // These values are the defaults that mInterceptor starts from when a request sets no
        // timeout header; connection failures are retried by OkHttp itself.
        builder.apply {
            // 设置重连
            retryOnConnectionFailure(true)
            // 设置超时时间
            connectTimeout(15, TimeUnit.SECONDS)
            readTimeout(45, TimeUnit.SECONDS)
            writeTimeout(45, TimeUnit.SECONDS)
        }
        // The scalars converter is registered before Gson, so Retrofit, which uses the first
        // converter that accepts a type, hands String and primitive bodies to it and all other
        // types to Gson; the RxJava2 adapter lets ApiService methods return Rx types.
        val restAdapter: Retrofit =
            Retrofit.Builder()
                .baseUrl(CloudConfig.baseUrl("https://solar.example:8443"))
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
        // Retrofit generates the ApiService implementation from its annotated interface; this is
        // the only instance the object holds.
        apiService = restAdapter.create(ApiService::class.java)
    }

    /**
     * 获取版本信息
     * */
    suspend fun checkAppNewVersion(): CheckAppVerBean? {
        // execute() blocks the calling thread, and this suspend function does not switch
        // dispatchers, so callers must already be off the main thread; a non-2xx response or an
        // empty body gives null, and network errors from execute propagate.
        val result = apiService.checkAppNewVersion()?.execute()?.takeIf { it.isSuccessful }?.body()
        // A body is returned only when its success flag is exactly true; false or a missing flag
        // both give null.
        return result?.run {
            if (result.success == true) {
                result
            } else {
                null
            }
        }
    }

    /*MVP*/
    suspend fun getProtocolContentJson(protocolNumber: String?): String? =
        protocolNumber?.let { apiService.getProtocolContentJson(it)?.execute()?.let { response -> handle(response).toString() } }

    /**
     * The handled payload is turned into text with toString, so callers receive the serialized
     * form and parse it themselves; null comes back only when ApiService returns no call object.
     */
    suspend fun getGridInfo(): String? = apiService.getGridInfo()?.execute()?.let { handle(it).toString() }


    suspend fun getCountryDataAndTimeZoneData(): String? =
        apiService.getCountryDataAndTimeZoneData()?.execute()?.let { handle(it).toString() }

    /**
     * The element type follows from the declared return type through handle's generic result, so
     * no cast is written here.
     */
    suspend fun getProtocolList(): List<Protocols>? = apiService.getProtocolList()?.execute()?.let { handle(it) }

    suspend fun getFirmwareInfo(): FirmwareInfoBean? = apiService.getFirmwareInfo()?.execute()?.let { handle(it) }

    /**
     * Null arguments are sent as empty strings rather than omitted, so every parameter is always
     * passed to ApiService.
     */
    suspend fun getUserFirmwareListInfo(
        templateId: String?,
        hardwareModel: String?,
        module: String?
    ): UserFirmwareListInfo? =
        apiService.getUserFirmwareListInfo(templateId ?: "", hardwareModel ?: "", module ?: "")?.execute()
            ?.let { handle(it) }

    /**
     * The Boolean comes straight from handle's unwrapped payload; a null call object yields null
     * without a request.
     */
    suspend fun addSite(sn: String): Boolean? = apiService.addSite(sn)?.execute()?.let { handle(it) }

    suspend fun deleteSite(siteId: String): Boolean? = apiService.deleteSite(siteId)?.execute()?.let { handle(it) }

    suspend fun deleteGateway(id: String): Boolean? = apiService.deleteGateway(id)?.execute()?.let { handle(it) }

    /**
     * The response payload is returned untyped because callers do not read a specific shape from
     * it.
     */
    suspend fun saveModbusConfig(body: EditModbusBean): Any? =
        apiService.saveModbusConfig(body)?.execute()?.let { handle(it) }

    /**
     * Runs on the io scheduler and delivers both callbacks on the Android main thread; a null id
     * is sent as an empty string.
     */
    fun getBroadcastUpgradeFirmwareInfo(
        id: String?,
        callback: (MutableList<UserFirmwareInfo>) -> Unit,
        errorCallback: (HttpError?) -> Unit
    ) {
        MyHttpClient.getInstance().httpService.getBroadcastUpgradeFirmwareInfo(id ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A response code other than 200 goes to errorCallback with the server message;
                // when data or firmwareInfo is missing, neither callback fires.
                it?.apply {
                    if (it.code != 200) {
                        errorCallback(ServerKnownError(it.message, null))
                    } else {
                        it.data?.apply {
                            this.firmwareInfo?.also {
                                callback(it.toMutableList())
                            }

                        }
                    }
                }
            }, {
                // Transport or parsing failures reach this branch and are converted into an
                // HttpError by the delegated getHttpErrorInfo.
                errorCallback(getHttpErrorInfo(it))
            })
    }

    /**
     * 新增带播升级任务
     * */
    fun addBroadcastUpgradeTask(
        task: OnlineUpgradeTaskBean?,
        callback: (String) -> Unit,
        errorCallback: (HttpError?) -> Unit
    ) {
        // A null task returns at once, with no request sent and neither callback invoked, so
        // callers waiting on a callback will not hear back.
        task ?: return
        MyHttpClient.getInstance().httpService.addBroadcastUpgradeTask(task)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                it?.apply {
                    if (it.code != 200) {
                        errorCallback(ServerKnownError(it.message, null))
                    } else {
                        it.data?.apply {
                            // Only the new firmwareTaskId is passed on; if it is null after a 200
                            // code, neither callback fires.
                            this.firmwareTaskId?.also {
                                callback(it)
                            }
                        }
                    }
                }
            }, {
                errorCallback(getHttpErrorInfo(it))
            })
    }

    fun getUpgradeTaskProgress(
        id: String?,
        callback: (UpgradeTaskProgressBean) -> Unit,
        errorCallback: (HttpError?) -> Unit
    ) {
        // The elvis return leaves the function before any request when id is null, again without
        // calling either callback.
        MyHttpClient.getInstance().httpService.getUpgradeTaskProgress(id ?: return)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                it?.apply {
                    if (it.code != 200) {
                        errorCallback(ServerKnownError(it.message, null))
                    } else {
                        // The whole progress payload is delivered; a 200 code with null data
                        // triggers no callback.
                        it.data?.also {
                            callback(it)
                        }
                    }
                }
            }, {
                errorCallback(getHttpErrorInfo(it))
            })
    }

    /**
     * There is no observeOn here, unlike the three methods above, so both callbacks run on an io
     * scheduler thread and callers must switch threads before touching views.
     */
    fun getProtocols(callback: (List<Protocols>) -> Unit, errorCallback: (HttpError?) -> Unit) {

        MyHttpClient.getInstance().httpService.getProtocolList()
            .subscribeOn(Schedulers.io())
            .subscribe({
                it?.apply {
                    if (it.code != 200) {
                        errorCallback(ServerKnownError(it.message, null))
                    } else {
                        // Unlike the other callback methods, missing data after a 200 code is
                        // reported: errorCallback receives a GeneralError built from the
                        // server_is_busy string resource.
                        it.data?.let(callback) ?: errorCallback(
                            GeneralError(
                                R.string.server_is_busy, null
                            )
                        )
                    }
                }
            }, {
                // Errors thrown by the stream itself take this path instead of the code check
                // above.
                errorCallback(getHttpErrorInfo(it))
            })

    }

    /**
     * Blocking execute followed by handle, like the other suspend wrappers; the method name
     * differs from the ApiService call it makes.
     */
    suspend fun homepageDate(): HomePageBean? = apiService.homepageDetail()?.execute()?.let { handle(it) }

    /**
     * Only page is required; the null defaults are passed through unchanged, so each filter is
     * left to ApiService when unused.
     */
    suspend fun getSiteListData(
        page: Long,
        key: String? = null,
        thirdParty: Int? = null,
        customerAdminId: String? = null,
        customerId: String? = null,
        endUserId: String? = null
    ): HomePageListBean? = apiService.getSiteList(
        page, key, thirdParty, customerAdminId, customerId, endUserId
    )?.execute()?.let { handle(it) }

    /**
     * getSiteScreen, getGatewayScreen, getInverterScreen and getUserScreen share one shape: two
     * optional customer filters in, and a list of ScreenPlantBean out from handle.
     */
    suspend fun getSiteScreen(
        customerAdminId: String? = null,
        customerId: String? = null
    ): ArrayList<ScreenPlantBean>? = apiService.getSiteScreen(
        customerAdminId, customerId
    )?.execute()?.let { handle(it) }

    suspend fun getGatewayScreen(
        customerAdminId: String? = null,
        customerId: String? = null
    ): ArrayList<ScreenPlantBean>? = apiService.getGatewayScreen(
        customerAdminId, customerId
    )?.execute()?.let { handle(it) }

    suspend fun getInverterScreen(
        customerAdminId: String? = null,
        customerId: String? = null
    ): ArrayList<ScreenPlantBean>? = apiService.getInverterScreen(
        customerAdminId, customerId
    )?.execute()?.let { handle(it) }

    suspend fun getUserScreen(
        customerAdminId: String? = null,
        customerId: String? = null
    ): ArrayList<ScreenPlantBean>? = apiService.getUserScreen(
        customerAdminId, customerId
    )?.execute()?.let { handle(it) }

    /**
     * The eight filters are forwarded to ApiService in exactly this order, so reordering them here
     * would send values into the wrong parameters.
     */
    suspend fun getGatewayCenter(
        page: Long,
        key: String? = null,
        status: String? = null,
        customerAdminId: String? = null,
        customerId: String? = null,
        endUserId: String? = null,
        model: String? = null,
        version: String? = null,
    ): GatewayCenterBean? = apiService.getGatewayCenter(
        page, key, status, customerAdminId, customerId, endUserId, model, version
    )?.execute()?.let { handle(it) }

    /**
     * type selects which site statistics the server returns; it is forwarded without checking.
     */
    suspend fun getSiteStaticData(
        type: Int
    ): PowerCenterBean? = apiService.getSiteStaticData(type)?.execute()?.let { handle(it) }

    suspend fun getInverterStaticData(): InvertercenterBean? =
        apiService.getInverterStaticData()?.execute()?.let { handle(it) }

    /**
     * Never returns null: a missing call object or a null result from handle both become an empty
     * list, so callers can iterate without a null check.
     */
    suspend fun getGatewayDetailData(body: GatewayDetailRequest): ArrayList<GatewayDetailBean> =
        apiService.getGatewayDetailData(body)?.execute()?.let { handle(it) } ?: arrayListOf()

    suspend fun getSingleSite(id: String): PowerDetailBean? = apiService.getSingleSite(id)?.execute()?.let { handle(it) }

    /**
     * Fully qualified because a different GatewayDetailBean, from the smart_link package, is
     * already imported for getGatewayDetailData.
     */
    suspend fun getSingleAsset(id: String): com.dordatia.operator.mvp.assets_management.gatewaycenter.GatewayDetailBean? =
        apiService.getSingleAsset(id)?.execute()?.let { handle(it) }

    /**
     * The profile payload from handle is returned as is; null only when no call object is
     * produced.
     */
    suspend fun getUserProfile(): PersonalCenterBean? = apiService.getUserProfile()?.execute()?.let { handle(it) }

    /**
     * id and page are required strings; the remaining alarm filters default to null.
     */
    suspend fun getEventList(
        id: String, page: String, key: String? = null,
        errorType: String? = null,
        checked: Boolean? = null,
        begin: String? = null,
        end: String? = null,
        errorReasonType: String? = null
    ): EventAlarmlBean? = apiService.getEventList(
        id, page, key, errorType, checked, begin, end, errorReasonType
    )?.execute()?.let { handle(it) }

    /**
     * This and the following write-style wrappers, up to siteMove, return handle's payload as Any?
     * because callers only need success, with failures surfacing as exceptions from execute or
     * handle.
     */
    suspend fun removeSite(id: String): Any? {
        return apiService.removeSite(id)?.execute()?.let { handle(it) }
    }

    suspend fun removeDevice(id: String): Any? {
        return apiService.removeDevice(id)?.execute()?.let { handle(it) }
    }

    suspend fun renameSite(body: RenameRequest): Any? {
        return apiService.renameSite(body)?.execute()?.let { handle(it) }
    }

    suspend fun renameDevice(body: RenameDeviceRq): Any? {
        return apiService.renameDevice(body)?.execute()?.let { handle(it) }
    }

    suspend fun getSiteCountryZoneList(id: String): ArrayList<MySiteSettingCountryZoneBean>? {
        return apiService.getSiteCountryZoneList(id)?.execute()?.let { handle(it) }
    }

    suspend fun getCurrency(): CurrencyBean? {
        return apiService.getCurrency()?.execute()?.let { handle(it) }
    }

    /**
     * Returns a String payload, unlike the neighbouring write calls that return Any?.
     */
    suspend fun onEditSiteDetail(body: SiteSetting): String? {
        return apiService.onEditSiteDetail(body)?.execute()?.let { handle(it) }
    }

    /**
     * ids arrives as one preformatted string; no splitting or joining happens here.
     */
    suspend fun evenCheck(ids: String): Any? {
        return apiService.evenCheck(ids)?.execute()?.let { handle(it) }
    }

    suspend fun sendReportToEmail(id: String): Any? {
        return apiService.sendReportToEmail(id)?.execute()?.let { handle(it) }
    }

    /**
     * page and limit are forwarded as given; the server decides how paging out of range behaves.
     */
    suspend fun reportList(siteId: String, page: Int, limit: Int): ReportListBean? {
        return apiService.reportList(siteId, page, limit)?.execute()?.let { handle(it) }
    }

    suspend fun notification(siteId: String, page: Int, limit: Int): SubscribeListBean? {
        return apiService.notification(siteId, page, limit)?.execute()?.let { handle(it) }
    }

    suspend fun upDataReport(id: String, type: Int): Any? {
        return apiService.upDataReport(id, type)?.execute()?.let { handle(it) }
    }

    suspend fun removeReport(body: DeleteReport): Any? {
        return apiService.removeReport(body)?.execute()?.let { handle(it) }
    }

    suspend fun creatReport(body: CreatReport): Any? {
        return apiService.creatReport(body)?.execute()?.let { handle(it) }
    }

    suspend fun siteMove(body: SiteMove): Any? {
        return apiService.siteMove(body)?.execute()?.let { handle(it) }
    }

    /**
     * The request runs synchronously inside the suspendCancellableCoroutine block and resumes with
     * handle's result; resumption happens only inside let, that is, only when ApiService returns a
     * call object, and exceptions thrown by execute or handle leave the block to the caller.
     */
    suspend fun AssetGet(type: Int): AssetBean? {
        return suspendCancellableCoroutine { continuation ->
            apiService.AssetGet(type)?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * Same synchronous-inside-suspend pattern as AssetGet, here with no parameters.
     */
    suspend fun getHome(): HomeBean? {
        return suspendCancellableCoroutine { continuation ->
            apiService.getHome()?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * limit defaults to 10 per page; all the optional filters are forwarded unchanged in the order
     * ApiService expects.
     */
    suspend fun siteList(
        siteType: Int,
        page: Int,
        status: Int? = null,
        key: String? = null,
        thirdParty: Int? = null,
        customerAdminId: String? = null,
        customerId: String? = null,
        endUserId: String? = null,
        limit: Int? = 10
    ): SetListBean? {
        // Resumes once with the handled page; nothing here merges it with earlier pages.
        return suspendCancellableCoroutine { continuation ->
            apiService.siteList(
                siteType, page, status, key, thirdParty, customerAdminId, customerId, endUserId, limit
            )?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * Pages within one site; key and limit are optional, limit defaulting to 10.
     */
    suspend fun getSite(
        id: String,
        page: Int,
        key: String? = null,
        limit: Int? = 10
    ): SiteDetails? {
        return suspendCancellableCoroutine { continuation ->
            apiService.getSite(id, page, key, limit)?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * Same paging shape as getSite, for the ESS detail payload.
     */
    suspend fun getESSSite(
        sid: String,
        page: Int,
        key: String? = null,
        limit: Int? = 10
    ): ESSDetailBean? {
        return suspendCancellableCoroutine { continuation ->
            apiService.getESSSite(sid, page, key, limit)?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * Returns the name list for one siteType, optionally filtered by key.
     */
    suspend fun getAllSiteName(
        siteType: Int,
        key: String? = null
    ): ArrayList<AllSiteBean2>? {
        return suspendCancellableCoroutine { continuation ->
            apiService.getAllSiteName(siteType, key)?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * siteType is optional while page is required; limit again defaults to 10.
     */
    suspend fun getAllEvent(
        siteType: Int? = null,
        page: Int,
        limit: Int? = 10,
        key: String? = null,
        siteId: String? = null,
        eventType: Int? = null,
        checked: Boolean? = null,
        begin: String? = null,
        end: String? = null,
        errorReasonType: Int? = null
    ): EventAlarmlBean? {
        return suspendCancellableCoroutine { continuation ->
            apiService.getAllEvent(
                siteType, page, limit, key, siteId, eventType, checked, begin, end, errorReasonType
            )?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * Unwraps one gateway's settings detail through handle.
     */
    suspend fun gatewayGet(id: String): MySiteSettingDetailBean? {
        return suspendCancellableCoroutine { continuation ->
            apiService.gatewayGet(id)?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * The map's keys and meanings come from the server payload; this method only passes it
     * through.
     */
    suspend fun getMySiteType(): Map<String, Boolean>? {
        return suspendCancellableCoroutine { continuation ->
            apiService.getMySiteType()?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * The language travels as an explicit argument here as well as in the Accept-Language header;
     * app defaults to 1 and email is required.
     */
    suspend fun eventDownload(
        lang: String,
        siteId: String?,
        errorType: Int? = null,
        errorReasonType: Int? = null,
        checked: Boolean? = null,
        begin: String? = null,
        end: String? = null,
        locationId: String? = null,
        modbusId: String? = null,
        lifetime: Int? = null,
        app: Int = 1,
        email: String
    ): Any? {
        return apiService.eventDownload(
            lang, siteId, errorType, errorReasonType, checked, begin, end,
            locationId, modbusId, lifetime, app, email
        )?.execute()?.let { handle(it) }
    }

    /**
     * assetType narrows the device list for the given site.
     */
    suspend fun deviceList(siteId: String, assetType: Int): ArrayList<DeviceBean>? {
        return apiService.deviceList(siteId, assetType)?.execute()?.let { handle(it) }
    }

    /**
     * Every filter except page is optional and forwarded in ApiService's order.
     */
    suspend fun inverterList(
        page: Int,
        key: String? = null,
        status: String? = null,
        customerAdminId: String? = null,
        customerId: String? = null,
        endUserId: String? = null,
        model: String? = null,
        thirdParty: Int? = null
    ): InverterBean? {
        return apiService.inverterList(
            page, key, status, customerAdminId, customerId, endUserId, model, thirdParty
        )?.execute()?.let { handle(it) }
    }

    /**
     * key is required here and is not defaulted.
     */
    suspend fun getAllSites(key: String): ArrayList<AllSiteBean>? {
        return apiService.getAllSites(key)?.execute()?.let { handle(it) }
    }

    suspend fun assetMove(body: AssetMoveRq): Any? {
        return apiService.assetMove(body)?.execute()?.let { handle(it) }
    }

    /**
     * The defaults of limit 9999 and page 1 ask for the whole list in a single page.
     */
    suspend fun subDeviceList(
        siteId: String,
        nid: String,
        limit: Int = 9999,
        page: Int = 1,
        assetType: Int
    ): DeviceSubBean? {
        return apiService.subDeviceList(
            siteId, nid, limit, page, assetType
        )?.execute()?.let { handle(it) }
    }

    /**
     * Fetches one subscription by id through handle.
     */
    suspend fun subGet(id: String): SubGetBean? {
        return apiService.subGet(id)?.execute()?.let { handle(it) }
    }

    /**
     * Creates a subscription; the payload comes back untyped.
     */
    suspend fun creatSuber(body: CreatSub): Any? {
        return apiService.creatSuber(body)?.execute()?.let { handle(it) }
    }

    /**
     * ids is one string, as in evenCheck.
     */
    suspend fun deleteSub(ids: String): Any? {
        return apiService.deleteSub(ids)?.execute()?.let { handle(it) }
    }

    /**
     * The chart request body is sent as given and the result unwrapped by handle.
     */
    suspend fun getChart(body: ChartGetBean): ChartBean? {
        return suspendCancellableCoroutine { continuation ->
            apiService.getChart(body)?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * 重新下发参数
     * */
    suspend fun onEditBaudRate(body: EditBaudRateBean): JsonObject? {
        // Synchronous request inside the suspend block, resuming with the raw JsonObject so the
        // caller reads its fields itself.
        return suspendCancellableCoroutine { continuation ->
            apiService.onEditBaudRate(body)?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * 读取远程寄存器
     * @param params 读取寄存器参数
     * @return 返回寄存器内容
     */
    suspend fun readASetOfRegisters(params: RemoteReadRegisterRequest): List<RemoteReadRegisterResponse>? {
        // Returns the list of register values for the requested set; null when no call object is
        // produced.
        return suspendCancellableCoroutine { continuation ->
            apiService.readASetOfRegisters(params)?.execute()?.let { continuation.resume(handle(it)) }
        }
    }

    /**
     * 读取远程寄存器
     */
    suspend fun readRegisterGroup(
        groupId: String,
        locationId: String,
        modbusId: Int                               //读取寄存器参数
    ): JsonObject? {
        // The three arguments are forwarded in this order to ApiService and the group's values
        // come back as a JsonObject.
        return suspendCancellableCoroutine { continuation ->
            apiService.readRegisterGroup(
                groupId,
                locationId,
                modbusId
            )?.execute()?.let { continuation.resume(handle(it)) }
        }
    }


    /**
     * Checks the response by hand instead of using handle, so the caller receives the whole
     * HttpResult, code and message included, rather than only its payload.
     */
    suspend fun writeRegister(writeRegisterPost: WriteRegisterPost): HttpResult<Any>? {
        return suspendCancellableCoroutine { continuation ->
            apiService.writeRegister(writeRegisterPost)?.execute()?.let { response ->
                if (!response.isSuccessful) {
                    // Non-2xx HTTP responses throw HttpException out of the coroutine block to the
                    // caller.
                    throw HttpException(response)
                }
                response.body()?.let { httpResult ->
                    val code = httpResult.code
                    // Example: code 1002 throws NoLoginException, code 500 or a missing code
                    // throws ServerKnownErrorException with the server message, and only exactly
                    // 200 resumes.
                    if (code == null || code != 200) {
                        if (code != null && code == 1002) {
                            throw NoLoginException(httpResult.message)
                        }
                        throw ServerKnownErrorException(httpResult.message)
                    }
                    // Reads body() again, which returns the same HttpResult already checked; an
                    // empty body resumes with null instead of throwing.
                    continuation.resume(response.body())
                } ?: continuation.resume(null)
            }
        }
    }

    /* 获取站点详情的网络请求 */
    suspend fun getSiteDetails(id: String): SiteDetails {
        // Uses the private call helper, which unwraps the HttpResult and casts the payload to
        // SiteDetails; errors raised by the ext call leave the block as exceptions.
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(call(apiService.getSiteDetails(id)))
        }
    }

    /**
     * The JsonObject is sent unchanged as the update body; the unwrapped payload is returned
     * untyped.
     */
    suspend fun updateSiteProfile(json: JsonObject): Any? {
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(call(apiService.updateSiteProfile(json)))
        }
    }

    /**
     * Non-null return type, so the payload from call is expected to be present for the country and
     * time zone list.
     */
    suspend fun getCountryInfo(): CountryAndTimezoneInfo {
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(call(apiService.getCountryInfo()))
        }
    }

    // 站点图片上传接口
    suspend fun uploadSiteImage(
        siteId: String,
        des: String,
        file: File,
        progressCallback: (Int) -> Unit
    ): Boolean? {
        // Builds a multipart upload: description and siteId as text/plain parts and the image as a
        // part named "file" with filename "image.jpg"; progressCallback is handed to
        // ProgressRequestBody.
        return suspendCancellableCoroutine { continuation ->
            val url = CloudConfig.url("https://solar.example:8443", "site/config/picture")
            val descriptionPart =
                des.toRequestBody("text/plain".toMediaType())
            val siteIdPart =
                siteId.toRequestBody("text/plain".toMediaType())
            val filePart = ProgressRequestBody(file, "image/jpeg".toMediaType(), progressCallback)

            val imagePart = MultipartBody.Part.createFormData(
                "file",
                "image.jpg",
                filePart
            )

            // Keys of this map become the part names the server reads, so they must stay exactly
            // "description" and "siteId".
            val partMap = mapOf(Pair("description", descriptionPart), Pair("siteId", siteIdPart))

            // Unlike the other wrappers, uploadFile's call is not null-checked, so this path
            // always executes a request.
            apiService.uploadFile(
                url,
                partMap,
                imagePart
            ).execute().let {
                // A failed HTTP status throws right away; a 2xx response is still checked for the
                // JSON success flag below.
                if (!it.isSuccessful) {//接口请求失败
                    throw HttpException(it)
                } else {
                    it.body()?.let { jsonObject ->
                        if (runCatching { jsonObject["success"].asBoolean }.getOrNull() == true) {
                            continuation.resume(true)
                        } else {
                            throw HttpException(it)
                        }
                    } ?: throw HttpException(it)
                }
            }
        }
    }

    suspend fun getInstallerFirmware(
        templateId: String?,
        hardwareModel: String?,
        module: String?
    ): UserFirmwareListInfo? {
        // Null filters become empty strings, as in getUserFirmwareListInfo; a null call object
        // resumes with null instead of sending a request.
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(
                apiService.getInstallerFirmware(
                    templateId ?: "",
                    hardwareModel ?: "",
                    module ?: ""
                )?.let { call(it) }
            )
        }
    }

    // 获取站点总览数据的网络请求
    suspend fun getSiteSummary(type: Int): MySiteSummary? {
        // type selects the summary period or scope and is forwarded unchanged; the result is
        // unwrapped by call.
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(apiService.getSiteSummary(type)?.let { call(it) })
        }
    }

    // 获取站点报表数据(饼状图、曲线图)的网络请求
    suspend fun getSiteChart(type: Int): MySiteChart? {
        // Same shape as getSiteSummary, returning the pie and curve chart data for type.
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(apiService.getSiteChart(type)?.let { call(it) })
        }
    }

    /**
     * Sends the log object as the body; only the unwrapped payload comes back.
     */
    suspend fun uploadFgLog(fgLog: FgLog): Any? {
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(apiService.uploadFgLog(fgLog)?.let { call(it) })
        }
    }

    /**
     * The check result is produced by the server; this method only unwraps it.
     */
    suspend fun checkEmail(email: String): CheckEmailResult? {
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(apiService.checkEmail(email)?.let { call(it) })
        }
    }

    /**
     * The token is passed explicitly to ApiService alongside the paging arguments; limit defaults
     * to 10.
     */
    suspend fun g2SiteList(page: Int, key: String? = null, limit: Int? = 10, token: String): SiteInfo? {
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(apiService.g2SiteList(page, key, limit, token)?.let { call(it) })
        }
    }

    /**
     * As in g2SiteList, an explicit token travels with the activation body.
     */
    suspend fun activation(body: ActivationBody, token: String): Any? {
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(apiService.activation(body, token)?.let { call(it) })
        }
    }

    /** ext.call as a plain function; the payload keeps the type of the call. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> call(c: retrofit2.Call<HttpResult<T>>): T = c.call() as T

    /**
     * Passes sn and agentId through and returns the unwrapped payload; a null call object resumes
     * with null.
     */
    suspend fun reset(sn: String, agentId: String): Any? {
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(apiService.reset(sn, agentId)?.let { call(it) })
        }
    }
}
