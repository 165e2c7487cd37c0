package com.dordatia.operator.mvp.smart_link.gatewaylist.util

/**
 * One choice of a filter tab; filterStr is its label.
 */
interface FilterBean {
    val filterStr: String
}

/** An event type choice; a null id means all. */
data class PlaceBean(override val filterStr: String, val id: String?) : FilterBean

/** A confirmed / unconfirmed choice; a null checked means all. */
data class TypeBean(override val filterStr: String, val checked: Boolean?) : FilterBean

/** An event category choice; a null timeEvent means all. */
data class TimeBean(override val filterStr: String, val timeEvent: String?) : FilterBean
