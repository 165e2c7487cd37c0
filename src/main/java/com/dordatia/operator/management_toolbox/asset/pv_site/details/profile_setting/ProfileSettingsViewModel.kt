/*
 * Loads a site's details and its country and time-zone list, and saves profile fields, all through
 * RemoteDataSource via request. Each call returns a fresh LiveData for its answer. The country
 * list is kept in countryInfo after its first successful fetch, and every save also posts to the
 * shared completion stream.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import com.dordatia.operator.mvp.data.model.CountryAndTimezoneInfo
import com.google.gson.JsonObject

/**
 * Reads and saves a site's profile; completion fires after each saved field.
 */
class ProfileSettingsViewModel : BaseViewModel() {
    private val _completion = MutableLiveData<Any?>()
    val completion: LiveData<Any?> = _completion

    /**
     * Null until a fetch succeeds; two calls made before then each start their own fetch.
     */
    private var countryInfo: CountryAndTimezoneInfo? = null

    /** Countries and time zones, fetched once and then kept. */
    fun getCountryInfo(): LiveData<CountryAndTimezoneInfo?>? {
        val live = MutableLiveData<CountryAndTimezoneInfo?>()
        val cached = countryInfo
        if (cached != null) {
            // A cached answer is set at once rather than posted, so this path must run on the main
            // thread, as LiveData.setValue requires.
            live.value = cached
        } else {
            request({ it: CountryAndTimezoneInfo? ->
                countryInfo = it
                live.postValue(it)
            }) { RemoteDataSource.getCountryInfo() }
        }
        return live
    }

    /** Saves one field: the body is {"id": siteId, <key>: value}. */
    fun updateSiteProfile(json: JsonObject): LiveData<Any?> = MutableLiveData<Any?>().also { live ->
        request({ it: Any? ->
            live.postValue(it ?: Unit)
            // Posted after the call's own LiveData, which gets Unit in place of a null reply so
            // its observers still see a value.
            _completion.postValue(Unit)
        }) { RemoteDataSource.updateSiteProfile(json) }
    }

    fun getSiteDetails(id: String): LiveData<SiteDetails?> = MutableLiveData<SiteDetails?>().also { live ->
        request({ it: SiteDetails? -> live.postValue(it) }) { RemoteDataSource.getSiteDetails(id) }
    }
}
