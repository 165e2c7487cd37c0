/*
 * Integer device-type codes with an UNKNOWN sentinel, two string keys and a maximum MTU value.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

const val FOM_LINK_AND_FG = 0
const val FOM_LINK_AND_INV = 1
const val DG = 2

const val UNKNOWN = Int.MIN_VALUE

private const val IS_LINKIT = "IS_FOM_LINK"

private const val IS_DG = "IS_DG"

private const val FOM_LINK_MAX_MTU = 185
