package com.dordatia.operator.mvp.linkit.no_screen.register_rw

import com.dordatia.operator.bean.protocol.RegisterBean

/**
 * Registers of one group as a single list (EnableReadWriteRegisterViewModel splits a group into
 * its templates instead).
 */
class CommonReadWriteRegisterViewModel(groupId: String?) : ReadWriteRegisterViewModel(groupId) {

    override fun getRecycleListData(): List<List<RegisterBean>> {
        val list = registerGroup?.templateList?.filterNotNull() ?: return emptyList()
        return listOf(list)
    }
}
