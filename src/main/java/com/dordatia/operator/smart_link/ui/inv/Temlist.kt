/*
 * Parcels a first-level menu together with its tabs, so the whole menu tree can be passed between
 * screens.
 */
package com.dordatia.operator.smart_link.ui.inv

import android.os.Parcel
import android.os.Parcelable

/**
 * 一级菜单及其下的二级菜单
 */
class Temlist(
    val firstMenuTitleCh: String? = null,
    val firstMenuTitleEn: String? = null,
    val subMenu: List<SubMenu>? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstMenuTitleCh)
        parcel.writeString(firstMenuTitleEn)
        // Each SubMenu is written by its own writeToParcel, and a null list stays null when read
        // back with createTypedArrayList.
        parcel.writeTypedList(subMenu)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Temlist> {
        /**
         * Reads mirror writeToParcel: the two titles first, then the tab list rebuilt with
         * SubMenu.CREATOR.
         */
        override fun createFromParcel(parcel: Parcel): Temlist =
            Temlist(parcel.readString(), parcel.readString(), parcel.createTypedArrayList(SubMenu.CREATOR))

        override fun newArray(size: Int): Array<Temlist?> = arrayOfNulls(size)
    }
}
