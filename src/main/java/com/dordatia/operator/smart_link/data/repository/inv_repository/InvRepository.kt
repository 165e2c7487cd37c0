package com.dordatia.operator.smart_link.data.repository.inv_repository

import com.dordatia.operator.bean.protocol.RegisterBean
import java.io.IOException
import java.text.ParseException

/**
 * Each call's default timeout and modbusId are read from the properties below at call time, and
 * retryTimes defaults to 2.
 */
interface InvRepository {
    var modbusId: Int
    /**
     * Changing timeout or modbusId changes the default for every later call that does not pass its
     * own value.
     */
    var timeout: Long

    /**
     * 读取一组寄存器
     * @param registerArray List<RegisterBean> 入参寄存器集合
     * @param timeout Long 超时时间
     * @return List<RegisterBean> 出参寄存器集合
     */
    @Throws(IOException::class)
    suspend fun readASetOfRegisters(
        registerArray: List<RegisterBean>,
        timeout: Long = this.timeout,
        retryTimes: Int = 2,
        modbusId: Int = this.modbusId
    ): List<RegisterBean>

    /**
     * 读取一个寄存器
     * @param register RegisterBean 寄存器
     * @param timeout Long 超时时间
     * @return RegisterBean 出参寄存器
     */
    @Throws(IOException::class)
    suspend fun readRegister(
        register: RegisterBean,
        timeout: Long = this.timeout,
        retryTimes: Int = 2,
        modbusId: Int = this.modbusId
    ): RegisterBean

    /**
     * 读取寄存器
     * @param fCode Int 功能码
     * @param rAddress Int 寄存器地址
     * @param registerCount Int 寄存器数量
     * @param timeout Long 超时时间
     */
    @Throws(IOException::class)
    suspend fun readRegister(
        fCode: Int,
        rAddress:Int,
        registerCount: Int,
        timeout: Long = this.timeout,
        retryTimes: Int = 2,
        modbusId: Int = this.modbusId
    ): String

    /**
     * 根据组Id读取寄存器
     * @param groupId String
     */
    @Throws(IOException::class)
    suspend fun readRegistersByGroupId (
        groupId: String,
        timeout: Long = this.timeout,
        retryTimes: Int = 2,
        modbusId: Int = this.modbusId
    ): List<RegisterBean>

    /**
     * 写入寄存器
     * @param register RegisterBean 寄存器
     * @param timeout Long 超时时间
     * @param value T 想要写入的值
     * @param readValidation Boolean 写入前是否读取寄存器做校验
     * @return Boolean 是否写入成功
     */
    @Throws(IOException::class, ParseException::class)
    suspend fun <T> writeRegister(
        register: RegisterBean,
        value: T,
        readValidation: Boolean = false,
        timeout: Long = this.timeout,
        retryTimes: Int = 2,
        modbusId: Int = this.modbusId
    ): Boolean

    companion object {
        /**
         * Shared nullable instance. Callers must assign it before use, and any later assignment
         * replaces it for every caller.
         */
        var repository: InvRepository? = null
    }
}
