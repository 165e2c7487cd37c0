/*
 * Holds the chosen sub-item of a menu entry: its name, value, checked flag and position. clear
 * returns it to its defaults of empty strings, false and location -1.
 */
package com.dordatia.operator.mvp.assets_management.homepage

data class TwoDimensionBean(
    var name:String = "",
    var value:String = "",
    var haveChecked:Boolean = false,
    var location:Int = -1
){
    fun clear(){
        name = ""
        value = ""
        haveChecked = false
        location = -1
    }
    /**
     * Overwrites all four fields in place, so any FlexListBean that holds this instance sees the
     * new choice without being rebuilt.
     */
    fun check(name:String,value:String,haveChecked:Boolean,location:Int){
        this.name = name
        this.value = value
        this.haveChecked = haveChecked
        this.location = location
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TwoDimensionBean

        if (name != other.name) return false
        if (value != other.value) return false
        if (haveChecked != other.haveChecked) return false
        return location == other.location
    }

    /**
     * Combines the fields with the usual factor of 31, adding location as its raw Int, so the
     * default -1 contributes -1.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + haveChecked.hashCode()
        result = 31 * result + location
        return result
    }
}
