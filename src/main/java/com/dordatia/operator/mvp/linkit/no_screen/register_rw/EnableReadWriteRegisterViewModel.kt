/*
 * Builds one list per template group from the template keys, skipping any group whose keys are
 * null and dropping null entries.
 */
package com.dordatia.operator.mvp.linkit.no_screen.register_rw

import com.dordatia.operator.bean.protocol.RegisterBean

class EnableReadWriteRegisterViewModel(groupId: String) : ReadWriteRegisterViewModel(groupId) {

    override fun getRecycleListData(): List<List<RegisterBean>> {
        val recycleListData: MutableList<List<RegisterBean>> = mutableListOf()

        registerGroup?.groupTemplateList?.forEach {
            val group = it.keys?.filterNotNull() ?: return@forEach

            recycleListData.add(group)
        }

        return recycleListData
    }
}
