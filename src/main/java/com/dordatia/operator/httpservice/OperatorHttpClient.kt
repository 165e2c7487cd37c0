/*
 * Wraps one Retrofit OperatorHttpService in a lazily created shared instance and exposes each
 * endpoint as an Observable of its bare payload. Each public method calls the matching service
 * method and passes the envelope through payload. payload turns code 1002 into a
 * UserTokenErrorEventBus event plus NoLoginException, and any other refused code into
 * ServerKnownErrorException. A missing payload becomes the caller's default or an error. Nullable
 * tokens are sent as an empty string because the Authorization header parameters are non-null.
 */
package com.dordatia.operator.httpservice

import android.content.Context
import com.dordatia.operator.BuildConfig
import com.dordatia.operator.Event.UserTokenErrorEventBus
import com.dordatia.operator.bean.AgentListBean
import com.dordatia.operator.bean.ModelBean
import com.dordatia.operator.bean.site.DeviceStatistics
import com.dordatia.operator.bean.site.DiagramInfo
import com.dordatia.operator.bean.site.InvChartAttr
import com.dordatia.operator.bean.site.InvEvent
import com.dordatia.operator.bean.site.SiteDeviceBean
import com.dordatia.operator.httpclient.CloudConfig
import com.dordatia.operator.httpclient.result.HttpResult
import com.dordatia.operator.httpservice.error.UserProfileError
import com.dordatia.operator.httpservice.postParam.DeviceChartPost
import com.dordatia.operator.httpservice.postParam.ModeChartPost
import com.dordatia.operator.httpservice.postParam.SendGroupRegPost
import com.dordatia.operator.httpservice.postParam.SiteModelsPost
import com.dordatia.operator.httpservice.postParam.UserRegisterPost
import com.dordatia.operator.httpservice.resultbean.ServerConfig
import com.dordatia.operator.httpservice.resultbean.SiteOwnerInfo
import com.dordatia.operator.httpservice.resultbean.UserProfileResult
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.NoLoginException
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.ServerKnownErrorException
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import de.greenrobot.event.EventBus
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The Rx client of the installer/site calls. Every method emits the payload of the HttpResult
 * envelope, or fails with NoLoginException (code 1002) or ServerKnownErrorException (other codes,
 * with the server's message).
 */
class OperatorHttpClient private constructor() {

    /**
     * Built once per client. A connection must open within 15 seconds, and each read or write may
     * take 45. The Gson converter parses the HttpResult envelope, and the RxJava2 adapter lets the
     * service return Observables. The base URL comes from CloudConfig applied to the build's
     * URL_BASE.
     */
    private val service: OperatorHttpService = Retrofit.Builder()
        .baseUrl(CloudConfig.baseUrl(BuildConfig.URL_BASE))
        .client(
            OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(OperatorHttpService::class.java)

    /**
     * With no data, the caller gets an empty ServerConfig, whose getters then report 0 for the
     * interval and false for enabled.
     */
    fun getServerConfig(): Observable<ServerConfig> = service.getServerConfig().payload { ServerConfig() }

    /** Uploads one commissioning record; true when the cloud stored it. */
    fun updateInstallConfig(
        siteName: String?, timeZone: String?, agentId: String?, agentName: String?, agentSn: String?,
        configString: String?, token: String?
    ): Observable<Boolean> =
        service.updateInstallConfig(siteName, timeZone, agentId, agentName, agentSn, configString, token ?: "").payload { false }

    /** Reports a factory reset of a gateway; true when the cloud took it. */
    fun resetGateway(sn: String?, gatewayId: String?, token: String?): Observable<Boolean> =
        service.resetGateway(sn, gatewayId, token ?: "").payload { false }

    /**
     * No default is given, so a success envelope without data fails with
     * ServerKnownErrorException.
     */
    fun getSiteOwnerInfo(owner: String?): Observable<SiteOwnerInfo> = service.getSiteOwnerInfo(owner).payload()

    /**
     * Sends a null key, which Retrofit leaves out of the query string, so this lists the page
     * without a search filter. getSearchSiteListAndAgentList is the same call with the key set.
     */
    fun getNewSiteListAndAgentList(token: String?, page: Int): Observable<AgentListBean> =
        service.getSiteListAndAgentList(token ?: "", page, null).payload()

    fun getSearchSiteListAndAgentList(token: String?, page: Int, key: String?): Observable<AgentListBean> =
        service.getSiteListAndAgentList(token ?: "", page, key).payload()

    fun getInvStatistics(id: String?, start: String?, end: String?): Observable<DeviceStatistics> =
        service.getInvStatistics(id, start, end).payload()

    fun getInvAttrs(id: String?, type: Int, chartType: String?): Observable<List<InvChartAttr>> =
        service.getInvAttrs(id, type, chartType).payload { listOf() }

    fun getDeviceChart(post: DeviceChartPost, id: String?): Observable<JsonArray> =
        service.getDeviceChart(post, id).payload { JsonArray() }

    fun getModeChart(post: ModeChartPost, token: String?): Observable<JsonObject> =
        service.getModeChart(post, token ?: "").payload { JsonObject() }

    fun getSiteDevices(token: String?, siteId: String?): Observable<HashMap<String, List<SiteDeviceBean>>> =
        service.getSiteDevices(token ?: "", siteId).payload { hashMapOf() }

    fun getDiagramInfo(siteId: String?, token: String?): Observable<DiagramInfo> =
        service.getDiagramInfo(siteId, token ?: "").payload()

    /**
     * The parameter named service hides the property, so the Retrofit service must be reached as
     * this.service here.
     */
    fun getInvEvents(
        siteId: String?, startTime: String?, endTime: String?, deviceId: String?, page: Int, pageSize: Int,
        status: String?, service: String?, warnLevel: String?
    ): Observable<InvEvent> =
        this.service.getInvEvents(siteId, startTime, endTime, deviceId, page, pageSize, status, service, warnLevel).payload()

    fun getDeviceModbusGroupBySite(deviceId: String?, modelIds: SiteModelsPost): Observable<List<ModelBean>> =
        service.getDeviceModbusGroupBySite(deviceId, modelIds).payload { listOf() }

    fun readGroupRegValues(
        siteId: String?, groupId: String?, registerType: String?, functionType: Int?, startAddress: String?, count: String?
    ): Observable<HashMap<String, String>> =
        service.readGroupRegValues(siteId, groupId, registerType, functionType, startAddress, count).payload { hashMapOf() }

    /**
     * A success envelope without data is emitted as false, the same as a server that answers
     * false.
     */
    fun sendGroupRegValues(siteId: String?, post: SendGroupRegPost): Observable<Boolean> =
        service.sendGroupRegValues(siteId, post).payload { false }

    /** True when an account with this e-mail (and role) already exists. */
    fun checkUserExit(userName: String?, phone: String?, email: String?, role: String?): Observable<Boolean> =
        service.checkUserExit(userName, phone, email, role).payload { false }

    /**
     * Unlike the other Boolean calls, a success envelope without data is emitted as true.
     */
    fun getMailCode(email: String?, type: Int, role: String?): Observable<Boolean> =
        service.getMailCode(email, type, role).payload { true }

    /** Emits the new account's token. */
    fun register(post: UserRegisterPost): Observable<String> = service.register(post).payload()

    /**
     * Only ServerKnownErrorException is renamed to UserProfileError, keeping its message.
     * NoLoginException, network errors and parse errors pass through unchanged.
     */
    fun getUserProfile(token: String?): Observable<UserProfileResult> =
        service.getUserProfile(token ?: "").payload().onErrorResumeNext { t: Throwable ->
            Observable.error(if (t is ServerKnownErrorException) UserProfileError(t.message) else t)
        }

    /**
     * Unwraps an envelope by checking, in this order, the not-logged-in code, any other
     * non-success, then the payload and finally the caller's default. For example, {code: null,
     * status: "success", data: null} with empty = { false } emits false. The same reply with no
     * default fails with ServerKnownErrorException("empty reply").
     */
    private fun <T : Any> Observable<HttpResult<T>>.payload(empty: (() -> T)? = null): Observable<T> =
        flatMap { result ->
            val data = result.data
            when {
                // Checked before the general code test, so 1002 also raises the session event. The
                // event is posted for each such reply, so parallel calls post it several times.
                result.code == HttpResult.CODE_NOT_LOGGED_IN -> {
                    // BaseActivity answers with the session-expired prompt
                    EventBus.getDefault().post(UserTokenErrorEventBus())
                    Observable.error(NoLoginException(result.message))
                }
                // A reply without a code still counts as success when its status is "success". A
                // 200 code passes whatever the status.
                result.code != HttpResult.CODE_OK && !(result.code == null && result.status == "success") ->
                    Observable.error(ServerKnownErrorException(result.message))
                data != null -> Observable.just(data)
                empty != null -> Observable.just(empty())
                else -> Observable.error(ServerKnownErrorException(result.message ?: "empty reply"))
            }
        }

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to the unlocked first read
         * in getInstance.
         */
        @Volatile
        private var instance: OperatorHttpClient? = null

        /**
         * Double-checked locking: once the client exists, the fast path skips the lock. The second
         * check inside the lock stops two threads from each building a client.
         */
        @JvmStatic
        fun getInstance(context: Context?): OperatorHttpClient =
            instance ?: synchronized(this) { instance ?: OperatorHttpClient().also { instance = it } }
    }
}
