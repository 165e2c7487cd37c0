package com.dordatia.operator.smart_link.data.handle

import com.dordatia.operator.bean.protocol.RegisterBean

/**
 * 寄存器值的转换：十六进制原始值与显示值、用户输入值之间
 */
interface IHandleRegister {

    /** 用户输入值是否在寄存器的取值范围内 */
    fun isCorrectValue(value: String?, registerBean: RegisterBean): Boolean

    /** 将连续读取的十六进制文本按顺序拆分给各寄存器并格式化 */
    fun valueStrToRegisterArray(value: String?, registerArray: List<RegisterBean>): List<RegisterBean>?

    /** 将要写入的值转成寄存器的十六进制文本 */
    fun <T> formatValueByRegister(register: RegisterBean, value: T): String

    /** 由 originalValue 计算出显示值 value，失败返回 false */
    fun formatRegister(register: RegisterBean): Boolean

    /** 按地址连续、功能码相同分组，以便批量读取 */
    fun getRegisterGroupList(registerArray: List<RegisterBean>): List<List<RegisterBean>>
}
