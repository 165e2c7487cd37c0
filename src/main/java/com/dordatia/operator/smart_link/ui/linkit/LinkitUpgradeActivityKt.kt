/*
 * Intent extra keys, and the values of the FROM extra, used by LinkitUpgradeActivity.
 */
package com.dordatia.operator.smart_link.ui.linkit

const val FIRMWARE_ID = "FIRMWARE_ID"
const val PROMPT_TO_UPGRADE = "PROMPT_TO_UPGRADE"
const val PROACTIVE_UPGRADE = "PROACTIVE_UPGRADE"
const val UPGRADE_RESULT = "UPGRADE_RESULT"
