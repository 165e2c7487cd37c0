/*
 * Uploads a locally stored firmware image to a connected device through LinkRepository and reports
 * progress and outcome through LiveData. startUpgrade stops the heartbeat and announces the image
 * size with a "ugE" command. If the reply contains OK, sendFirmwareFile streams the image in
 * 256-byte chunks, and each chunk must get an OK reply. sendEnd then sends "ugD", resumes the
 * heartbeat and posts true or false to the one-shot finished event. A missing image or a reply
 * without OK before the end step posts upgrade_failed to errorStringRes.
 */
package com.dordatia.operator.smart_link.ui.linkit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.common.Crc16Until
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.my_livedata.SingleLiveEvent
import com.dordatia.operator.smart_link.data.data_packet.LinKITPacket
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import java.io.File
import kotlin.io.readBytes
import kotlin.math.min
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LinkitUpgradeViewModel(firmwareId: String) : BaseViewModel() {

    private val _fileUpdateProgressLiveData = MutableLiveData<Float>()
    val fileUpdateProgressLiveData: LiveData<Float> = _fileUpdateProgressLiveData

    private val _allUpgradeFinishedLiveData = SingleLiveEvent<Boolean>()
    val allUpgradeFinishedLiveData: LiveData<Boolean> = _allUpgradeFinishedLiveData

    /**
     * Looked up once at construction; if it or its localPath is null, firmware stays null and the
     * upgrade fails.
     */
    private val firmwareInfo: FirmwareInfo? =
        FirmwareRepository.takeFirmwareInfoById(firmwareId)

    /**
     * Reads the whole file into memory on first access, which happens inside startUpgrade on the
     * IO dispatcher.
     */
    private val firmware: ByteArray? by lazy {
        firmwareInfo?.localPath?.let { File(it).readBytes() }
    }

    private val _basicInfoLiveData = MutableLiveData<FirmwareInfo>()
    /**
     * Posts the current info on every call and returns the same LiveData each time.
     */
    fun showBasicInfo(): LiveData<FirmwareInfo> {
        _basicInfoLiveData.postValue(firmwareInfo)
        return _basicInfoLiveData
    }

    /**
     * The heartbeat is stopped before any command and is resumed only in sendEnd.
     */
    fun startUpgrade(): Job = launch(Dispatchers.IO) {
        HardwareDataSource.stopHeartbeat()

        if (firmware == null) {
            errorStringRes.postValue(R.string.upgrade_failed)
            return@launch
        }

        // A thrown exception or a null repository both become null here, which the check below
        // treats as failure.
        val startBriefByteArray = runCatching {
            LinkRepository.repository?.send(
                0x81.toByte(),
                "ugE ${firmware?.size ?: 0}\r\n".toByteArray(),
                10000L,
                1
            )
        }.getOrNull()

        if (startBriefByteArray?.toString(Charsets.UTF_8)
                ?.contains("OK") == true
        ) {
            sendFirmwareFile()
        } else {
            errorStringRes.postValue(R.string.upgrade_failed)
        }
    }

    private suspend fun sendFirmwareFile() {
        if (firmware == null) {
            errorStringRes.postValue(R.string.upgrade_failed)
            return
        }

        // each 256-byte chunk is prefixed with its size, 1-based index and CRC16
        for (cursor in 0 until firmware!!.size step 256) {
            // This is the end index of the chunk, not its length: for a 600-byte image, cursor 512
            // gives min(600, 768) = 600, so the last chunk is 88 bytes with index 3.
            val length = min(firmware!!.size, cursor + 256)
            val buffer = firmware!!.copyOfRange(cursor, length)

            val crc = Crc16Until.calcCrc16(buffer, 0, buffer.size)
            // Pads to four hex digits, e.g. 0xab1 becomes "0AB1".
            val uppercaseHex = String.format("%04x", crc).uppercase()

            val requestByteArray = "bin ${buffer.size} ${cursor / 256 + 1} $uppercaseHex ".toByteArray()

            val sendByteArray = requestByteArray + buffer

            val responseByteArray = runCatching {
                LinkRepository.repository?.send(
                    0x81.toByte(),
                    sendByteArray,
                    10000L,
                    1
                )
            }.getOrNull()

            val responseString = responseByteArray?.toString(Charsets.UTF_8)

            // download failed
            if (responseString == null ||
                !responseString.contains("OK")
            ) {
                errorStringRes.postValue(R.string.upgrade_failed)
                return
            }

            // Progress uses the chunk's start offset, so a 600-byte image posts 0, 42.67 and
            // 85.33, and the 100 after the loop completes it.
            _fileUpdateProgressLiveData.postValue(cursor.toFloat() / firmware!!.size * 100)
        }

        _fileUpdateProgressLiveData.postValue(100f)
        // download finished
        sendEnd()
        return
    }


    private suspend fun sendEnd() {
        val backupByteArrayResponse = runCatching {
            LinkRepository.repository?.send(
                0x81.toByte(),
                "ugD\r\n".toByteArray(),
                35000L,
                1
            )
        }.getOrNull()

        // The heartbeat resumes whatever the end reply was, even after a timeout or exception.
        HardwareDataSource.needHeartbeat(
            LinKITPacket.Create(33.toByte(), byteArrayOf()),
            12000L
        ) // resume heartbeat

        if (backupByteArrayResponse?.toString(Charsets.UTF_8)
                ?.contains("OK") == true
        ) {
            _allUpgradeFinishedLiveData.postValue(true)
            return
        }

        _allUpgradeFinishedLiveData.postValue(false)
        return
    }
}
