/*
 * Turns the site form's entries into a device command and reports whether the device accepted it.
 * create maps the shown country and time zone labels back to their codes through StaticCache. It
 * then serializes an MsInfo with Gson, sends it as a "minfo" command through FgInfo, and parses
 * the reply as another MsInfo. Every failure, a bad reply included, goes to postError in catch, so
 * the LiveData emits true only on success and otherwise emits nothing. Both flows run on
 * Dispatchers.IO.
 */
package com.dordatia.operator.smart_link.ui.fg.next

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.blankj.utilcode.util.Utils
import com.dordatia.operator.R
import com.dordatia.operator.StaticCache
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.ServerKnownErrorException
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class FgG3CreateSiteViewModel : BaseViewModel() {
    suspend fun fillValue(): LiveData<MsInfo> =
        flow<MsInfo> {
        }.catch { postError(it) }.flowOn(Dispatchers.IO).asLiveData()


    suspend fun create(siteName: String, assetAlias: String, country: String, timeZone: String): LiveData<Boolean> =
        flow {
            // The incoming strings are display labels, so the Chinese or English column is
            // compared depending on the app language. With no cache or no match, country becomes
            // "1" and the time zone becomes an empty string.
            val countryData = StaticCache.countryAndTimezone?.countryData
            val countryValue = countryData?.firstOrNull {
                if (StaticCache.getAppLanguage() == Locale.SIMPLIFIED_CHINESE.language) {
                    it.countryCN == country
                } else {
                    it.countryEN == country
                }
            }?.countryValue ?: "1"
            val timeZoneData = StaticCache.countryAndTimezone?.timeZoneData
            val timeZoneValue = timeZoneData?.firstOrNull {
                if (StaticCache.getAppLanguage() == Locale.SIMPLIFIED_CHINESE.language) {
                    it.keyCN == timeZone
                } else {
                    it.keyEN == timeZone
                }
            }?.value ?: ""
            val siteInfo = MsInfo(
                assetAlias,
                countryValue.toString(),
                siteName = siteName,
                sn = FgInfo.getOtherInfoByKey<String>("SN") ?: "",
                timeZone = timeZoneValue
            )

            //执行命令行
            val siteInfoJson = Gson().toJson(siteInfo)

            // A send that throws becomes null here, so it ends in the same generic error as a
            // reply Gson cannot parse.
            val statusJson = runCatching { FgInfo.send("minfo $siteInfoJson", 10000L) }
                .getOrNull()

            val statusInfo = statusJson?.runCatching {
                Gson().fromJson(this, MsInfo::class.java)
            }?.getOrNull() ?: throw ServerKnownErrorException(
                Utils.getApp().getString(R.string.dg_r_returnStatus_n1))

            // A missing sta counts as failure just like false, and the device's msg is used when
            // it has one.
            if (statusInfo.sta != true) {
                throw ServerKnownErrorException(
                    statusInfo.msg ?: Utils.getApp().getString(R.string.dg_r_returnStatus_n1)
                )
            }
            emit(true)
        }.catch { postError(it) }.flowOn(Dispatchers.IO).asLiveData()
}
