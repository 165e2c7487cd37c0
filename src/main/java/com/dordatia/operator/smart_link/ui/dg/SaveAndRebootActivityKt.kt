@file:JvmName("SaveAndRebootActivityKt")

package com.dordatia.operator.smart_link.ui.dg

/***
 *  The main content that needs to be displayed
 *  (String)
 */
internal const val SHOW_CONTENT = "SHOW_CONTENT"
/***
 * The operation code (0xFF: no operation)
 * (Byte)
 */
internal const val CMD_FCODE = "CMD_FCODE"
/***
 * The parameter content of the operation command can be empty
 * (String)
 */
internal const val CMD_CONTENT = "CMD_CONTENT"
/***
 *  Whether to send a restart command after executing the operation
 *  (Boolean)
 */
internal const val NEED_SEND_REBOOT = "NEED_SEND_REBOOT"
