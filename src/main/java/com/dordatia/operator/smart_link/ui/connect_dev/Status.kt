package com.dordatia.operator.smart_link.ui.connect_dev

/**
 * 步骤列表中的一行：[id] 标识步骤，[status] 为其状态，[description] 为显示文字
 */
data class Status(
    val id: Int,
    var status: Int,
    var description: String
) {
    companion object {
        /** 进行中 */
        const val PROCESSING = 0
        /** 成功 */
        const val SUCCESS = 1
        /** 失败 */
        const val FAILURE = 2
        /** 提示 */
        const val TIPS = 3
        /** 说明文字，无图标 */
        const val INFO = 4
    }
}
