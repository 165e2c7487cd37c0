/*
 * Bundle key constants shared by the upgrade fragments in this package.
 */
package com.dordatia.operator.mvp.linkit.upgrade.linkit

const val FIRMWARE_ID = "FIRMWARE_ID"
const val UPGRADE_RESULT = "UPGRADE_RESULT"
