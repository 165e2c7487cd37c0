package com.dordatia.operator.smart_link.ui.fg

import com.dordatia.operator.smart_link.data.repository.FlexGwRepository

/**
 * FlexGateway 文本命令仓库，经当前的连接仓库收发
 */
internal fun newFlexGwRepository(): FlexGwRepository = FlexGwRepository()
