/*
 * Caches two gateway descriptions, each fetched by sending a command code through LinkRepository
 * and parsing the reply bytes as UTF-8 JSON with Gson. Each getter returns the cached value unless
 * that value is null or fromHardwareGet is true. Only getGwInfo serialises its refresh with the
 * mutex. When the gateway info lists exactly one module, getGwInfo also copies that module's id
 * into InvRepository as modbusId.
 */
package com.dordatia.operator.smart_link.ui.dg

import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.dg.model.DgGwInfo
import com.dordatia.operator.smart_link.ui.dg.model.DgGwProtocolArray
import com.google.gson.Gson
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.text.Charsets

object DgInfo {
    //网关信息
    var dgGwInfo: DgGwInfo? = null

    //网关支持的协议
    var gwProtocolArray: DgGwProtocolArray? = null

    private val mutex = Mutex()

    suspend fun getGwProtocolArray(fromHardwareGet: Boolean = false): DgGwProtocolArray? {
        return runCatching {
            // A failed send, a missing repository or unparseable JSON stores null here, so the
            // next call fetches again.
            if (fromHardwareGet || gwProtocolArray == null) {
                // 0x20
                gwProtocolArray =
                    LinkRepository.repository?.send(0x20)
                        ?.let {
                            runCatching {
                                Gson().fromJson(
                                    it.toString(Charsets.UTF_8),
                                    DgGwProtocolArray::class.java
                                )
                            }.getOrNull()
                        }
            }
            gwProtocolArray
        }.getOrNull()
    }

    suspend fun getGwInfo(fromHardwareGet: Boolean = false): DgGwInfo? {
        mutex.withLock {
            return runCatching {
                if (fromHardwareGet || dgGwInfo == null) {
                    // 0x02
                    dgGwInfo = LinkRepository.repository?.send(0x02, null, 2000, 1)
                        ?.let {
                            runCatching {
                                Gson().fromJson(
                                    it.toString(Charsets.UTF_8),
                                    DgGwInfo::class.java
                                )
                            }.getOrNull()
                        }
                }
                dgGwInfo
            }.getOrNull()?.also { info ->
                info.modSta.takeIf { i -> i?.size == 1 }?.get(0)?.id?.let {
                    InvRepository.repository?.modbusId = it
                }
            }
        }
    }

}
