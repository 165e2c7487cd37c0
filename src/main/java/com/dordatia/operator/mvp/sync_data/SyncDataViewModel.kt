/*
 * Runs the data sync, which first fetches the firmware and protocol lists at the same time and
 * sets totalOfTasks from their sizes. It then starts firmware, protocol, grid, country/time-zone
 * and old-protocol jobs inside one coroutineScope. The producer and downloader classes share this
 * model's alreadyDownloadTask and totalOfTasks and post percentages to _process. A network failure
 * anywhere cancels downloadJob and posts netFailed, so downloadEnd is never posted. Separately, it
 * checks for a new app version before syncing and reports DownloadManager progress for an APK
 * download.
 */
package com.dordatia.operator.mvp.sync_data

import android.app.DownloadManager
import android.content.ContentResolver
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.ZipUtils
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.httpclient.error.GetHttpErrorInfo
import com.dordatia.operator.httpclient.error.GetHttpErrorInfoDelegate
import com.dordatia.operator.httpclient.error.NetError
import com.dordatia.operator.httpclient.result.HttpResult
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.model.FirmwareInfoBean
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.data.repository.local_repository.PowerGridRegulationsRepository
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.mvp.data.repository.remote_repository.RemoteRepository
import com.dordatia.operator.mvp.spalash.CheckAppVerData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn

/**
 * 同步固件、协议、电网要求以及国家和时区数据
 */
class SyncDataViewModel : BaseViewModel(), GetHttpErrorInfo{

    /**
     * Classifies throwables for getHttpErrorInfo. A NetError result is what triggers cancelling
     * the sync.
     */
    private val delegate = GetHttpErrorInfoDelegate()

    /**
     * Holds downloaded and total size in whole megabytes, posted by startGetDownloadProgress.
     */
    internal val _apkDownloadProcess = MutableLiveData<Pair<Int, Int>>()
    val apkDownloadProcess: LiveData<Pair<Int, Int>> = _apkDownloadProcess

    /**
     * A percentage string such as "37%", written with postValue from IO coroutines.
     */
    internal val _process = MutableLiveData<String>()
    val process: LiveData<String> = _process

    private val _downloadEnd = MutableLiveData<Unit>()
    val downloadEnd: LiveData<Unit> = _downloadEnd

    internal val _netFailed = MutableLiveData<Unit>()
    val netFailed: LiveData<Unit> = _netFailed

    private val _newVerLiveData = MutableLiveData<CheckAppVerData>()
    var newVerLiveData = _newVerLiveData as LiveData<CheckAppVerData>

    /**
     * Holds the current sync run. Cancelling it stops every child coroutine started under its
     * coroutineScope.
     */
    internal var downloadJob: Job? = null
    /**
     * Atomic because many downloader coroutines increment it concurrently.
     */
    internal val alreadyDownloadTask = AtomicInteger()
    /**
     * Assigned once both lists have arrived and before any producer starts, so every percentage
     * uses the final value.
     */
    internal var totalOfTasks = 0

    /**
     * Kept so a later registration or onCleared can unregister the previous observer.
     */
    private var progressObserver: ContentObserver? = null
    private var progressResolver: ContentResolver? = null

    fun startSyncData() {
        _process.postValue("0%")
        downloadJob = launch(Dispatchers.IO) {
            // Bundled protocols are loaded before the remote lists are compared against local
            // data.
            defaultProtocol()
            // coroutineScope returns only after every child launched below has finished, so the
            // completion check runs after all downloads.
            coroutineScope {
                // The two requests run in parallel. Each one yields null on failure, and a null
                // counts as 0 tasks.
                val deferredSession = getFirmwareInfoAsync(this)
                val deferredProtocolList = getProtocolsAsync(this)
                val sessionRestoreResponse = deferredSession.await()
                val listProtocols = deferredProtocolList.await()
                // For example, 5 firmware entries and 3 protocols give totalOfTasks = 8.
                totalOfTasks = (sessionRestoreResponse?.firmwareInfo?.size ?: 0) + (listProtocols?.size
                    ?: 0)
                // Stale firmware is removed before new downloads start. A null response deletes
                // nothing.
                deleteNotLastFirmware(sessionRestoreResponse)
                downloadFirmware(this, sessionRestoreResponse)
                downloadProtocol(this, listProtocols)
                downloadGridInfo(this)
                getCountryDataAndTimeZoneData(this)
                deleteOldProtocol(this)
            }
            // isActive is false after a network failure cancelled downloadJob, so neither "100%"
            // nor downloadEnd is posted.
            if (isActive) {
                _process.postValue("100%")
                _downloadEnd.postValue(null)
            }
        }
    }

    /**
     * Only when no protocol is stored does it copy the bundled zip from assets into the cache and
     * unzip it. It then reads p/list.json as an HttpResult and saves each protocol, plus a content
     * file named by its protocolNumber. Failures are swallowed.
     */
    private suspend fun defaultProtocol() {
        if (!ProtocolRepository.haveProtocolData()) {
            runCatching {
                // 复制默认协议资源到缓存目录
                ResourceUtils.copyFileFromAssets(
                    "p.zip",
                    "${PathUtils.getInternalAppCachePath()}/p.zip"
                )
                ZipUtils.unzipFile(
                    "${PathUtils.getInternalAppCachePath()}/p.zip",
                    PathUtils.getInternalAppCachePath()
                )
                val listProtocolString =
                    File("${PathUtils.getInternalAppCachePath()}/p", "list.json").readText()
                val result: HttpResult<List<Protocols?>>? =
                    Gson().fromJson(
                        listProtocolString,
                        object : TypeToken<HttpResult<List<Protocols?>>>() {}.type
                    ) //Protocol列表信息
                val protocols: List<Protocols?>? = result?.data
                protocols?.takeIf {
                    it.isNotEmpty()
                }?.forEach { protocol ->
                    if (protocol == null) return@forEach
                    ProtocolRepository.saveProtocol(protocol)
                    // The protocol record is already saved, but its content can only be found
                    // through protocolNumber.
                    if (protocol.protocolNumber == null) return@forEach
                    // A separate runCatching for each protocol keeps one missing content file from
                    // stopping the rest.
                    runCatching {
                        val protocolString = File(
                            "${PathUtils.getInternalAppCachePath()}/p",
                            protocol.protocolNumber!!
                        ).readText()
                        ProtocolRepository.saveProtocolContent(protocol, protocolString)
                    }
                }
            }
        }
    }

    /**
     * 将多余的固件删除
     * deleteNotLastFirmware()
     */
    internal fun deleteNotLastFirmware(sessionRestoreResponse: FirmwareInfoBean?) {
        sessionRestoreResponse?.run {
            FirmwareRepository.deleteNotLastFirmwares(firmwareInfo?.mapNotNull { it?._id })
        }
    }

    /**
     * Producer/consumer pipeline: FirmwareProducer sends entries into a rendezvous channel, and
     * each received entry gets its own FirmwareDownloader coroutine.
     */
    internal fun downloadFirmware(
        scope: CoroutineScope,
        sessionRestoreResponse: FirmwareInfoBean?
    ) = scope.launch {
        // The producer is launched as a child of this job, so cancelling the sync also stops it.
        val channel: ReceiveChannel<FirmwareInfo> = produce {
            launch {
                FirmwareProducer(
                    sessionRestoreResponse?.firmwareInfo ?: listOf(),
                    it,
                    this@SyncDataViewModel
                ).produce()
            }
        }
        channel.consume(5) {
            launch {
                FirmwareDownloader(it, this@SyncDataViewModel).download()
            }
        }
    }
    /**
     * 获取固件信息列表
     */
    internal fun getFirmwareInfoAsync(scope: CoroutineScope) = scope.async {
        // Any failure yields null, but only a NetError cancels the sync.
        runCatching {
            RemoteRepository.getFirmwareInfo()
        }.onFailure {
            if (getHttpErrorInfo(it) is NetError) {
                downloadJob?.cancel()
                _netFailed.postValue(null)
            }
        }.getOrNull()
    }

    /**
     * 下载电网要求
     */
    internal fun downloadGridInfo(scope: CoroutineScope) = scope.launch {
        // A null or blank response is not saved.
        runCatching {
            val content = RemoteRepository.downloadGridInfo()
            if (!content.isNullOrBlank()) {
                PowerGridRegulationsRepository.save(content)
            }
        }.onFailure {
            if (getHttpErrorInfo(it) is NetError) {
                downloadJob?.cancel()
                _netFailed.postValue(null)
            }
        }
    }

    /**
     * 获取时区和国家数据
     */
    internal fun getCountryDataAndTimeZoneData(scope: CoroutineScope) = scope.launch {
        runCatching {
            // collect() without a collector runs the flow only for its side effects, and flowOn
            // moves the upstream work to IO.
            RemoteRepository.getCountryInfo()
                .flowOn(Dispatchers.IO)
                .collect()
        }.onFailure {
            if (getHttpErrorInfo(it) is NetError) {
                downloadJob?.cancel()
                _netFailed.postValue(null)
            }
        }
    }

    /**
     * The default capacity is 0 (rendezvous). The action is not suspending, so it launches the
     * producer coroutine and the channel is returned at once for consuming.
     */
    private fun <T> CoroutineScope.produce(
        channel: Channel<T> = Channel<T>(0),
        action: CoroutineScope.(Channel<T>) -> Unit
    ): ReceiveChannel<T> = channel.apply {
        action(channel)
    }

    /**
     * The first repetition iterates until the channel is closed, calling action for each element.
     * Later repetitions find the channel closed and end immediately.
     */
    internal suspend fun <E> ReceiveChannel<E>.consume(count: Int = 1, action: (E) -> Unit) {
        repeat(count) {
            for (e in this) {
                action(e)
            }
        }
    }

    /**
     * 下载协议
     */
    internal fun downloadProtocol(
        scope: CoroutineScope,
        listProtocols: List<Protocols>?
    ) = scope.launch {
        val channel: ReceiveChannel<Protocols> = produce {
            launch {
                ProtocolProducer(
                    listProtocols ?: listOf(),
                    it,
                    this@SyncDataViewModel
                ).produce()
            }
        }
        channel.consume(3) {
            launch {
                ProtocolDownloader(it, this@SyncDataViewModel).download()
            }
        }
    }

    /**
     * 获取协议列表
     */
    internal fun getProtocolsAsync(scope: CoroutineScope) = scope.async {
        // Unlike the firmware list, any failure here cancels the sync and posts netFailed, not
        // just a NetError.
        runCatching {
            RemoteRepository.getProtocolList()
        }.onFailure {
            downloadJob?.cancel()
            _netFailed.postValue(null)
        }.getOrNull()
    }

    /**
     * A non-null version result is posted for the UI and no sync starts. A null result or any
     * failure starts the sync directly.
     */
    fun checkAppNewVersion() = launch(Dispatchers.IO) {
        runCatching {
            val updateVersionInfoBean = RemoteRepository.checkAppNewVersion()
            val checkAppVerData = updateVersionInfoBean?.checkAppVerData
            if (checkAppVerData != null) {
                _newVerLiveData.postValue(checkAppVerData)
            } else {
                startSyncData()
            }
        }.onFailure {
            startSyncData()
        }
    }

    fun obsoleteLocalProtocolAndSyncData() = launch(Dispatchers.IO) {
        // This completes before startSyncData runs, so the sync sees all protocols already marked
        // obsolete.
        ProtocolRepository.makeAllProtocolObsolete()
        startSyncData()
    }

    internal fun deleteOldProtocol(scope: CoroutineScope) = scope.launch {
        deleteOldProtocolTasks()
    }

    /**
     * Stops any running sync and detaches the download observer so it no longer holds the
     * resolver.
     */
    override fun onCleared() {
        super.onCleared()
        downloadJob?.cancel()
        progressObserver?.let { progressResolver?.unregisterContentObserver(it) }
        progressObserver = null
    }

    /**
     * Replaces any earlier observer and listens for changes under the downloads URI, including
     * descendants. Each change queries the given download id and posts its sizes.
     */
    fun startGetDownloadProgress(
        id: Long,
        contentResolver: ContentResolver,
        downloadManager: DownloadManager
    ) {
        val downloadsUri = Uri.parse("content://downloads/my_downloads")
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one.
        val handler = Handler()
        progressObserver?.let { progressResolver?.unregisterContentObserver(it) }
        progressResolver = contentResolver
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                var task: Cursor? = null
                val query = DownloadManager.Query()
                query.setFilterById(id)
                task = downloadManager.query(query)
                try {
                    // An unknown id gives an empty cursor and nothing is posted.
                    if (task != null && task.moveToFirst()) {
                        val totalSizeIndex =
                            task.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        val downloadedSizeIndex =
                            task.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalSize = task.getInt(totalSizeIndex)
                        val downloadedSize = task.getInt(downloadedSizeIndex)
                        // Integer division truncates: 15,728,640 bytes gives 15 MB, and anything
                        // under 1 MB shows as 0.
                        _apkDownloadProcess.postValue(
                            Pair(
                                downloadedSize / 1024 / 1024,
                                totalSize / 1024 / 1024
                            )
                        )
                    }
                } finally {
                    // The cursor is closed even if reading a column throws.
                    task?.close()
                }
            }
        }
        progressObserver = observer
        contentResolver.registerContentObserver(downloadsUri, true, observer)
    }

    override fun getHttpErrorInfo(throwable: Throwable) = delegate.getHttpErrorInfo(throwable)
}
