/*
 * Stores a chosen option's name and value, a checked flag and a location; clear() restores the
 * defaults, empty text and location -1, and check() sets all four at once.
 */
package com.dordatia.operator.mvp.assets_management.powercenter

data class TwoDimensionBean(var name: String = "", var value: String = "", var haveChecked: Boolean = false, var location: Int = -1) {
    fun clear() {
        name = ""
        value = ""
        haveChecked = false
        location = -1
    }

    fun check(name: String, value: String, haveChecked: Boolean, location: Int) {
        this.name = name
        this.value = value
        this.haveChecked = haveChecked
        this.location = location
    }
}
