/*
 * Turns raw Modbus replies into RegisterBean updates for the inverter parameter screen.
 * receiveModbus is given the last sent command and the reply. It finds the register definition by
 * the command's address, then sorts the reply by function code. Read replies fill the bean's value
 * and go out on the read LiveData. Write replies go out on the write LiveData only for certain
 * addresses.
 */
package com.dordatia.operator.mvp.linkit.no_screen.inverter_parameters

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InverterParametersViewModel : BaseViewModel(), LinKitDataHandle by LinKitDataHandleDelegate() {

    /**
     * Built once at construction from the protocol number current at that time, so a later
     * protocol change is not reflected here.
     */
    private val registerBeanMap = ProtocolRepository.getRegisterMap(ModbusAnalysis.getInstance().protocolNumber)

    fun getReadRegisterResult(): LiveData<RegisterBean> {
        return readRegisterResult
    }

    fun getWriteRegisterResult(): LiveData<RegisterBean> {
        return writeRegisterResult
    }

    private val readRegisterResult = MutableLiveData<RegisterBean>()
    private val writeRegisterResult = MutableLiveData<RegisterBean>()

    /**
     * Runs the block on the IO dispatcher after the wait and returns the Job so the caller can
     * cancel it before it fires.
     */
    fun delay(timeMillis: Long, run: () -> Unit): Job = launch(Dispatchers.IO) {
        kotlinx.coroutines.delay(timeMillis)

        run.invoke()
    }


    /**
     * A missing command address, an unmapped register or an unreadable reply makes this return
     * silently without publishing anything.
     */
    fun receiveModbus(lastSendCommand: ByteArray?, retData: ByteArray?) {
        val addressBean = getSendCmdAddress(lastSendCommand) ?: return
        val registerBean = registerBeanMap[addressBean.toInt()] ?: return
        val strDataContent = getStrDataContent(retData) ?: return
        val retContent = strDataContent.toCharArray()
        val type = ModbusProtocol.getType(retContent)

        // function codes 0x06 and 0x10 are write responses, anything else is a read response
        if (type != 16 &&
            type != 6
        ) {
            setValue2RegisterBean(retData, registerBean)
            // LiveData.value may only be set on the main thread, so receiveModbus must be called
            // there.
            readRegisterResult.value = registerBean
        } else if (type == 16 || type == 6) {
            val curAddr = ModbusProtocol.charArr2Int(ModbusProtocol.getAddrStartChars(retContent))

            // A write is confirmed only for address 11022 or addresses the analyser treats as
            // setting commands; other write echoes are dropped.
            if (curAddr == 11022 || ModbusAnalysis.getInstance().isSettingCommand(
                    null, ModbusProtocol.getAddrStartChars(retContent)
                )
            ) {
                writeRegisterResult.value = registerBean
            }
        }
    }

}
