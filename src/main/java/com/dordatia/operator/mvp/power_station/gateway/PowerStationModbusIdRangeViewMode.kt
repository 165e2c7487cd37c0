package com.dordatia.operator.mvp.power_station.gateway

import com.dordatia.g3.bean.EditModbusBean
import com.dordatia.g3.bean.MySiteSettingDetailModbusBean
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.mvp.linkit.gateway.modbus_id_range.AbstractModbusIdRangeViewModel

/**
 * Modbus ID ranges of a gateway in a power station, edited from the cloud's copy of its config
 * table and saved back to the cloud (the gateway fetches it from there). Failures go to the
 * error_2 set, an expired login to notLoggedIn.
 */
class PowerStationModbusIdRangeViewMode : AbstractModbusIdRangeViewModel() {

    override var configTable: MutableList<ConfigTableBean?>? = null

    private var locationId: String? = null
    private var gatewayModel: String? = null

    /** The product types offered for the gateway's model, read once the model is known. */
    private var protocols: List<Protocols>? = null

    override val productTypeList: List<Protocols?>?
        get() = protocols ?: ProtocolRepository.getProtocolListByModelAndDefaultVersion(gatewayModel)
            .also { protocols = it }

    fun setConfigTable(table: ArrayList<ConfigTableBean>?) {
        configTable = table?.toMutableList<ConfigTableBean?>() ?: ArrayList()
    }

    fun setGatewayLocationId(gatewayLocationId: String?) {
        locationId = gatewayLocationId
    }

    fun setModel(model: String?) {
        gatewayModel = model
        protocols = null
    }

    /** Falls back to "UnKnow" when no protocol matches the number. */
    override fun getNameByProtocolId(protocolNumber: String): String =
        ProtocolRepository.takeProtocol(protocolNumber)?.displayName ?: "UnKnow"

    override fun saveConfig() {
        val id = locationId ?: return
        // The cloud keeps only each protocol's ID ranges.
        val list = ArrayList<MySiteSettingDetailModbusBean>()
        configTable?.forEach { config ->
            config ?: return@forEach
            list.add(MySiteSettingDetailModbusBean().apply {
                pId = config.getpId()
                idL = ArrayList(config.idL.orEmpty().filterNotNull().map { idl ->
                    MySiteSettingDetailModbusBean.IdL().apply {
                        s = idl.s
                        e = idl.e
                    }
                })
            })
        }
        request({ _: Any? ->
            isChange = false
            saveSuccessLiveData.postValue(true)
        }) {
            RemoteDataSource.saveModbusConfig(EditModbusBean(id, list))
        }
    }

    companion object {
        /** The cloud's config list as config table entries (ID ranges only). */
        @JvmStatic
        fun toConfigTable(list: List<MySiteSettingDetailModbusBean?>?): ArrayList<ConfigTableBean> {
            val table = ArrayList<ConfigTableBean>()
            list?.forEach { bean ->
                bean ?: return@forEach
                table.add(ConfigTableBean().apply {
                    setpId(bean.getpId())
                    idL = bean.idL.orEmpty().filterNotNull().map { ConfigTableBean.IDL(it.s, it.e) }
                })
            }
            return table
        }
    }
}
