/*
 * Parcels one tab of a menu page (both titles, its register list, the hidden flag and the
 * selection state) so it can travel in a Bundle or Intent.
 */
package com.dordatia.operator.smart_link.ui.inv

import android.os.Parcel
import android.os.Parcelable

/**
 * 二级菜单（页面内的一个标签页），由菜单 JSON 生成。[hidden] 为 InvMainViewModel.HIDDEN_ENABLE 时该页隐藏信息栏
 */
class SubMenu(
    val menuTitleCh: String? = null,
    val menuTitleEn: String? = null,
    val registers: List<String>? = null,
    val hidden: Int? = null
) : Parcelable {

    var isSelected: Boolean = false

    /**
     * The write order here is the read order in createFromParcel, so a new field must be added at
     * the same place in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(menuTitleCh)
        parcel.writeString(menuTitleEn)
        parcel.writeStringList(registers)
        // writeValue keeps a null hidden as null when read back, which writeInt could not do.
        parcel.writeValue(hidden)
        // isSelected is not a constructor argument, so it is written last and set in apply after
        // construction.
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SubMenu> {
        override fun createFromParcel(parcel: Parcel): SubMenu =
            SubMenu(
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readValue(Int::class.java.classLoader) as Int?
            ).apply { isSelected = parcel.readInt() == 1 }

        override fun newArray(size: Int): Array<SubMenu?> = arrayOfNulls(size)
    }
}
