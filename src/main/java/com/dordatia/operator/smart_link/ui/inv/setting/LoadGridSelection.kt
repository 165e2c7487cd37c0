/*
 * Matches a register's stored value to a grid option, then passes the list and result to
 * applyGridSelection on the main thread.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.ui.inv.AuthorityManagement
import com.dordatia.operator.smart_link.ui.item.OptionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun InvParamSettingViewModel.loadGridSelection(
    address: Int,
    activity: InvParamSettingActivity,
    item: OptionItem<Any>,
    position: Int
) {
    val registerBean = ProtocolManager.currentProtocolRegisterMap?.get(address)
    // Super-administrator status picks which grid list is read; a null status counts as false.
    val gridList = readGridList(AuthorityManagement.isSuperAdministrator() == true)
    // Index of the grid whose value matches the register's hex-encoded raw value, or -1
    val checkedItem = Ref.IntRef().apply {
        element = gridList.indexOfFirst {
            // The raw value is parsed as hex, so "1A" gives 26; a null or non-hex raw value
            // matches nothing and the index stays -1.
            it.gridValue == ProtocolManager.currentProtocolRegisterMap?.get(
                address
            )?.originalValue?.toIntOrNull(16)
        }
    }

    // Reading happens on the caller's dispatcher; only applyGridSelection is moved to Main.
    withContext(Dispatchers.Main) {
        applyGridSelection(
            activity,
            item,
            gridList,
            checkedItem,
            registerBean,
            this@loadGridSelection,
            position
        )
    }
}
