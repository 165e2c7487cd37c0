/*
 * Wraps the Retrofit HttpService in a process-wide singleton and unwraps each reply's HttpResult
 * envelope. Every method forwards to the same-named HttpService call, then passes through one of
 * two private extensions. envelope keeps the whole HttpResult for calls whose data is not read,
 * and payload emits only the data. Both consult check, which decides success from code or, when
 * code is null, from status. Anything else becomes an error, and a not-logged-in code also posts
 * UserTokenErrorEventBus on the EventBus.
 */
package com.dordatia.operator.httpclient

import android.content.Context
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
import com.dordatia.operator.BuildConfig
import com.dordatia.operator.Event.UserTokenErrorEventBus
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
import com.dordatia.operator.httpclient.postparam.ModeChartPost
import com.dordatia.operator.httpclient.postparam.WriteRegisterPost
import com.dordatia.operator.httpclient.reslutbean.EventListResult
import com.dordatia.operator.httpclient.reslutbean.ExpertResult
import com.dordatia.operator.httpclient.reslutbean.LoginError
import com.dordatia.operator.httpclient.reslutbean.SiteChartDataResult
import com.dordatia.operator.httpclient.result.HttpResult
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.NoLoginException
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.ServerKnownErrorException
import com.google.gson.JsonObject
import de.greenrobot.event.EventBus
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The Rx client of the cloud platform used by the presenters. Every call returns the payload of
 * the HttpResult envelope, or fails with NoLoginException (code 1002) or
 * ServerKnownErrorException (any other code, with the server's message).
 */
class MyHttpClient private constructor() {

    /**
     * Built once in init. Calls made on it directly get the raw envelope, with no check applied.
     */
    val httpService: HttpService

    /**
     * OkHttp retries a failed connection and allows 15 s to connect and 45 s for each read or
     * write.
     */
    init {
        val client = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .build()
        // CloudConfig.baseUrl returns the system-property override or BuildConfig.URL_BASE, always
        // ending in "/", which Retrofit requires of a base URL. It is read once, so a property set
        // after the singleton exists has no effect.
        httpService = Retrofit.Builder()
            .baseUrl(CloudConfig.baseUrl(BuildConfig.URL_BASE))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(HttpService::class.java)
    }

    // ---- account
    fun onRegister(bean: NewRegisterBean): Observable<HttpResult<Any>> = httpService.onRegister(bean).envelope(true)

    /**
     * account=true: any failing reply, including one with the not-logged-in code, becomes
     * LoginError, and no expired-session event is posted.
     */
    fun onSendEmailCode(bean: SendEmailCodeBean): Observable<HttpResult<Any>> = httpService.onSendEmailCode(bean).envelope(true)

    /**
     * Account call like onSendEmailCode: every failure surfaces as LoginError.
     */
    fun onChangePassword(bean: ChangePasswordBean): Observable<HttpResult<Any>> = httpService.onChangePassword(bean).envelope(true)

    // ---- gateways
    fun onPostEditLog(bean: SendHandleLogBean, token: String): Observable<HttpResult<Any>> =
        httpService.onPostEditLog(bean, token).envelope()

    /**
     * An error code becomes ServerKnownErrorException, or NoLoginException plus the
     * expired-session event.
     */
    fun onChangeGateway(oldSN: String, newSN: String, token: String): Observable<HttpResult<Any>> =
        httpService.onChangeGateway(oldSN, newSN, token).envelope()

    /**
     * A successful reply without data emits a fresh empty JsonObject instead of failing.
     */
    fun getScanInfo(sn: String, token: String): Observable<JsonObject> = httpService.getScanInfo(sn, token).payload { JsonObject() }

    /**
     * No empty default here: a successful reply without data fails with ServerKnownErrorException
     * carrying the message, or "empty reply" when that is null.
     */
    fun onSiteSettingDetailInfo(id: String, token: String): Observable<MySiteSettingDetailBean> =
        httpService.onSiteSettingDetailInfo(id, token).payload()

    fun onSiteSettingReboot(id: String, token: String): Observable<HttpResult<Any>> =
        httpService.onSiteSettingReboot(id, token).envelope()

    fun onEditBaudRate(bean: EditBaudRateBean, token: String): Observable<HttpResult<Any>> =
        httpService.onEditBaudRate(bean, token).envelope()

    fun onEditHttps(bean: EditBaudHttpsBean, token: String): Observable<HttpResult<Any>> =
        httpService.onEditHttps(bean, token).envelope()

    // ---- sites
    fun getNewSiteList(token: String, page: Int, limit: Int, status: String?, siteName: String?): Observable<NewSiteListBean> =
        httpService.getNewSiteList(token, page, limit, status, siteName).payload()

    /**
     * No default, so a missing site info payload is an error.
     */
    fun getNewSiteInfo(siteId: String, begin: String, end: String, token: String): Observable<MySiteInfoBean> =
        httpService.getNewSiteInfo(siteId, begin, end, token).payload()

    /**
     * A missing chart payload becomes an empty JsonObject.
     */
    fun getNewModeChart(post: ModeChartPost, token: String): Observable<JsonObject> =
        httpService.getNewModeChart(post, token).payload { JsonObject() }

    fun onMySiteChartSelectTime(bean: MySiteChartSelectTimeBean, token: String): Observable<JsonObject> =
        httpService.onMySiteChartSelectTime(bean, token).payload { JsonObject() }

    fun getAllNewSiteInfo(bean: AllChartBean, token: String): Observable<MySiteInfoAllDataBean> =
        httpService.getAllNewSiteInfo(bean, token).payload()

    /**
     * A missing payload becomes a new SiteChartDataResult.
     */
    fun getSiteChartData(bean: SiteChartDataBean, token: String): Observable<SiteChartDataResult> =
        httpService.getSiteChartData(bean, token).payload { SiteChartDataResult() }

    /**
     * A missing list becomes an empty ArrayList, so subscribers never see an error for no data.
     */
    fun getGatewayList(siteId: String, model: String?, token: String): Observable<ArrayList<MySiteInfoGatewayBean>> =
        httpService.getGatewayList(siteId, model, token).payload { arrayListOf() }

    /**
     * No default: a missing models payload fails the Observable.
     */
    fun getModelsList(bean: ModelsListBean, token: String): Observable<MySiteInfoModelsBean> =
        httpService.getModelsList(bean, token).payload()

    fun getSiteCountryZoneList(id: String, token: String): Observable<ArrayList<MySiteSettingCountryZoneBean>> =
        httpService.getSiteCountryZoneList(id, token).payload { arrayListOf() }

    fun onEditSiteDetail(bean: EditSiteDetailBean, token: String): Observable<HttpResult<Any>> =
        httpService.onEditSiteDetail(bean, token).envelope()

    // ---- events
    fun getEventList(
        siteId: String?, begin: String?, end: String?, model: String?, page: Int, limit: Int,
        errorType: String?, key: String?, token: String
    ): Observable<EventListResult> =
        httpService.getEventList(siteId, begin, end, model, page, limit, errorType, key, token).payload { EventListResult() }

    /**
     * A missing site list becomes an empty ArrayList.
     */
    fun getEventSiteList(token: String): Observable<ArrayList<EventSiteBean>> =
        httpService.getEventSiteList(token).payload { arrayListOf() }

    // ---- registers
    fun getNewAppRegisterSetting(protocolNumber: String?, deviceId: String?, token: String): Observable<ArrayList<NewRegisterGroupBean>> =
        httpService.getNewAppRegisterSetting(protocolNumber, deviceId, token).payload { arrayListOf() }

    /** True when the cloud wrote the value. */
    fun writeRegister(post: WriteRegisterPost, token: String): Observable<Boolean> =
        httpService.writeRegister(post, token).payload { false }

    /** Register name → value of one register group. */
    fun newReadGroupRegister(id: String?, gatewayLocationId: String?, modbusId: Int?, token: String): Observable<HashMap<String, String>> =
        httpService.newReadGroupRegister(id, gatewayLocationId, modbusId, token).payload { hashMapOf() }

    /**
     * A missing payload becomes a new ExpertResult.
     */
    fun onExpertRead(bean: NewMySiteInfoExpertReadRagisterReadBean, token: String): Observable<ExpertResult> =
        httpService.onExpertRead(bean, token).payload { ExpertResult() }

    fun onExpertWrite(bean: NewMySiteInfoExpertWriteRagisterReadBean, token: String): Observable<ExpertResult> =
        httpService.onExpertWrite(bean, token).payload { ExpertResult() }

    /**
     * Keeps the whole envelope (RxJava emits no null, and these calls carry no payload). Account
     * calls fail with LoginError so the screens can tell a refused login from a network error.
     */
    private fun <T> Observable<HttpResult<T>>.envelope(account: Boolean = false): Observable<HttpResult<T>> =
        flatMap { result ->
            check(result, account)?.let { Observable.error<HttpResult<T>>(it) } ?: Observable.just(result)
        }

    /**
     * The payload; an absent payload of a successful reply becomes [empty], or an error when
     * there is none.
     */
    private fun <T : Any> Observable<HttpResult<T>>.payload(empty: (() -> T)? = null): Observable<T> =
        flatMap { result ->
            val error = check(result, false)
            // Order matters. An error reply fails even when it carries data; only after that does
            // data, then the default, get a turn. For example, a not-logged-in code with data
            // still emits NoLoginException.
            when {
                error != null -> Observable.error(error)
                result.data != null -> Observable.just(result.data!!)
                // empty is called once per reply, so each missing payload gets a new default
                // object rather than a shared one.
                empty != null -> Observable.just(empty())
                else -> Observable.error(ServerKnownErrorException(result.message ?: "empty reply"))
            }
        }

    /**
     * Returns null for success, otherwise the Throwable to emit. Account calls map every failure
     * to LoginError before the not-logged-in case is reached.
     */
    private fun check(result: HttpResult<*>, account: Boolean): Throwable? = when {
        result.code == HttpResult.CODE_OK -> null
        // A reply with no code passes only when status is "success". With code null and status
        // "fail", an account call gets LoginError and any other call gets
        // ServerKnownErrorException.
        result.code == null && result.status == "success" -> null
        account -> LoginError(result.message)
        // BaseActivity answers with the session-expired prompt
        result.code == HttpResult.CODE_NOT_LOGGED_IN -> NoLoginException(result.message).also { EventBus.getDefault().post(UserTokenErrorEventBus()) }
        else -> ServerKnownErrorException(result.message)
    }

    companion object {
        @Volatile
        private var instance: MyHttpClient? = null

        /**
         * Double-checked locking: the second null test inside synchronized stops two racing
         * threads from each building a client.
         */
        @JvmStatic
        fun getInstance(): MyHttpClient =
            instance ?: synchronized(this) { instance ?: MyHttpClient().also { instance = it } }

        /**
         * The context argument is not used; both overloads return the same instance.
         */
        @JvmStatic
        fun getInstance(context: Context?): MyHttpClient = getInstance()
    }
}
