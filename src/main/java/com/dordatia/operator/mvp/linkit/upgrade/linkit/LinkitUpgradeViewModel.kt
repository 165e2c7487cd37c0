/*
 * Runs a firmware upgrade over a LinKIT link. It loads the stored firmware file, announces its
 * size with "ugE", streams it in 256-byte CRC-tagged frames, then sends "ugD" to finish. Every
 * step goes through send, which wraps the payload in a LinKITPacket, gives it to connecter and
 * suspends until dataResult delivers the device reply or the timeout expires. A reply counts as
 * success only if it contains "OK"; any other outcome posts upgrade_failed and stops the sequence.
 * Progress and completion go out through LiveData, and replies reach send only if the host
 * forwards them to dataResult.
 */
package com.dordatia.operator.mvp.linkit.upgrade.linkit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.common.Crc16Until
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.my_livedata.SingleLiveEvent
import com.dordatia.operator.smart_link.data.data_packet.LinKITPacket
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class LinkitUpgradeViewModel(firmwareId: String) : BaseViewModel() {
    private val _fileUpdateProgressLiveData = MutableLiveData<Float>()
    val fileUpdateProgressLiveData: LiveData<Float> = _fileUpdateProgressLiveData
    //所有包都更新完成
    private val _allUpgradeFinishedLiveData = SingleLiveEvent<Boolean>()
    val allUpgradeFinishedLiveData: LiveData<Boolean> = _allUpgradeFinishedLiveData

    private val _basicInfoLiveData = MutableLiveData<FirmwareInfo>()
    /**
     * Posts the current firmwareInfo on every call, which is null when the id was not found.
     */
    fun showBasicInfo() : LiveData<FirmwareInfo> {_basicInfoLiveData.postValue(firmwareInfo); return _basicInfoLiveData}

    var connecter: Connecter? = null
    /**
     * One-shot reply callback installed by send and cleared on first use, so only one request can
     * be waiting at a time.
     */
    var dataResult :((ByteArray)->Unit)? = null

    /**
     * Looked up once, when the view model is built.
     */
    private val firmwareInfo : FirmwareInfo? = FirmwareRepository.takeFirmwareInfoById(firmwareId)

    /**
     * Reads the whole file on first access; it stays null when the info or its localPath is null.
     */
    private val firmware : ByteArray? by lazy {firmwareInfo?.localPath?.let{File(it)}?.readBytes()}

    fun startUpgrade() = launch(Dispatchers.IO) {
        if(firmware == null){
            errorStringRes.postValue(R.string.upgrade_failed)
            return@launch
        }
        // Announces the total byte count with a 10 s timeout; a thrown exception or timeout
        // becomes null and counts as failure.
        val data = try {send(0x81.toByte(), "ugE ${firmware?.size ?: 0}\r\n".toByteArray(), 10000)}catch (t:Throwable){null}
        if(data != null && String(data).contains("OK")){
            sendFirmwareFile()
        }else{
            errorStringRes.postValue(R.string.upgrade_failed)
        }
    }

    private suspend fun sendFirmwareFile(){
        if(firmware == null){
            errorStringRes.postValue(R.string.upgrade_failed)
            return
        }
        var len = 256
        // Frames run from i = 0 to packages inclusive. For example, 600 bytes gives packages = 2
        // and frames of 256, 256 and 88 bytes; 512 bytes gives two full frames.
        val packages = (firmware!!.size - 1) / len
        var i = 0
        while (true){
            val end = (i+1) * len
            val byte = firmware!!.copyOfRange(i * len, min(firmware!!.size,end))
            // The CRC16 of the chunk is sent as four uppercase hex digits.
            val crc = String.format("%04x", Crc16Until.calcCrc16(byte, 0, byte.size)).uppercase(Locale.ROOT)
            // The header is "bin <chunk length> <1-based frame number> <crc> ", with the raw chunk
            // bytes right after it.
            val frameHeader= "bin ${byte.size} ${i+1} $crc ".toByteArray()
            var send = frameHeader.plus(byte)
            val data = try { send(0x81.toByte(), send, 10000) }catch (t:Throwable){null}
            if(data == null || !String(data).contains("OK")){
                errorStringRes.postValue(R.string.upgrade_failed)
                return
            }
            // Reports the bytes sent up to and including this chunk. The loop end posts 100.
            _fileUpdateProgressLiveData.postValue(min(end, firmware!!.size).toFloat() / firmware!!.size * 100f )
            if(i == packages)break
            i += 1
        }
        _fileUpdateProgressLiveData.postValue(100f)
        sendEnd()
    }

    private suspend fun sendEnd(){
        val data = try{send(0x81.toByte(), "ugD\r\n".toByteArray(), 35000)}catch (t:Throwable){null}
        if(data == null || !String(data).contains("OK")){
            // If the finish command gets no "OK", a dropped connection is still reported as
            // finished, while a live connection reports false.
            val isConnected = connecter?.isConnected() == true
            _allUpgradeFinishedLiveData.postValue(!isConnected)
        }else{
            _allUpgradeFinishedLiveData.postValue(true)
        }
    }

    private suspend fun send(type: Byte, byteArray: ByteArray, timeout:Long) : ByteArray{
        // A null packet from Create becomes an exception, which the callers turn into a failure.
        val packet = LinKITPacket.Create(type, byteArray) ?: throw IllegalArgumentException("LinKIT frame")
        // Waits for the device reply delivered through dataResult, bounded by the timeout
        val result = async {
            // On expiry withTimeout throws, and result.await() then rethrows to the caller.
            withTimeout(timeout) {
                suspendCancellableCoroutine<ByteArray> {continuation->
                    dataResult = {
                        dataResult = null
                        continuation.resume(it)
                    }
                }
            }
        }
        System.out.println("result$result")
        val command = LinkitCommand(packet.packet())
        command.setTimeOut(timeout)
        connecter?.sendCommand(command)
        return result.await()
    }

    /**
     * lastSendData is ignored; the reply goes to the waiting request, or is dropped if none is
     * waiting.
     */
    fun dataResult(lastSendData: ByteArray, resultData: ByteArray) {
        dataResult?.invoke(resultData)
    }

    fun timeOut(lastSendData: ByteArray) {}
}
