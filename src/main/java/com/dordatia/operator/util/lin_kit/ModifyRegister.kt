package com.dordatia.operator.util.lin_kit

import android.content.Context
import com.dordatia.operator.bean.protocol.RegisterBean

/**
 * Opens the editor of a register's value.
 */
interface ModifyRegister {
    fun Context.showModifyRegisterView(register: RegisterBean?)
}
