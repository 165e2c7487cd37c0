/*
 * Context extensions branch on a register's type string ("1" to "7", "8", any other) and do
 * nothing for a null register; the private helper builds a NewEditRegisterDialog from the context
 * and register.
 */
package com.dordatia.operator.util.lin_kit

import android.content.Context
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.dialog.NewEditRegisterDialog

class ModifyRegisterDelegate : ModifyRegister {
    override fun Context.showModifyRegisterView(register: RegisterBean?) {
        register?.apply {
            when (type) {
                "1", "2", "3", "4", "5", "6", "7" -> {
                }
                "8" -> {

                }
                else ->{

                }
            }
        }
    }

    private fun Context.showUdecEditDialog(register: RegisterBean?) {
        NewEditRegisterDialog(NewEditRegisterDialog.NewEditRegisterDialogBuilder(this, register) {

        })
    }
}
