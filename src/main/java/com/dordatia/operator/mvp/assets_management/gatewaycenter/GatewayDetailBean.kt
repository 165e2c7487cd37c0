/*
 * Carries one gateway's detail record as decoded by Gson, including nested objects and lists, and
 * lets the whole tree pass through a single Android Parcel. writeToParcel and the private parcel
 * constructor walk all eighteen properties in declaration order. Nested values delegate to their
 * own writeToParcel and CREATOR, so each nested class must write exactly what its creator reads.
 * Any change to field order or encoding must be made on both sides at once, or every later field
 * is read from the wrong position.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class GatewayDetailBean(
    @SerializedName("attributes")
    val attributes: Attributes?,
    @SerializedName("gatewayId")
    val gatewayId: String?,
    @SerializedName("inverterList")
    val inverterList: List<InverterList?>?,
    @SerializedName("ipInfo")
    val ipInfo: IpInfo?,
    @SerializedName("model")
    val model: String?,
    @SerializedName("moduleVersion")
    val moduleVersion: List<ModuleVersion?>?,
    @SerializedName("siteId")
    val siteId: String?,
    @SerializedName("siteName")
    val siteName: String?,
    @SerializedName("statusColor")
    val statusColor: String?,
    @SerializedName("baudRate")
    val baudRate: BaudRate?,
    @SerializedName("sn")
    val sn: String?,
    @SerializedName("status")
    val status: Long?,
    @SerializedName("statusEn")
    val statusEn: String?,
    @SerializedName("updatedAt")
    val updatedAt: String?,
    @SerializedName("versionNumber")
    val versionNumber: String?,
    @SerializedName("createdAt")
    val createdAt: String?,
    @SerializedName("createdAtStr")
    val createdAtStr: String?,
    @SerializedName("updatedStr")
    val updatedStr: String?
): Parcelable {
    // Nullable objects and list elements are preceded by a presence flag (0 = null)
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt()==0) null else (Attributes::class.java.getField("CREATOR").get(null) as android.os.Parcelable.Creator<Attributes>).createFromParcel(parcel),
        parcel.readString(),
        if (parcel.readInt()==0) null else
            MutableList(parcel.readInt()) { index ->
                if(parcel.readInt()==0) null
                else
                InverterList.CREATOR.createFromParcel(parcel)
            },

        if (parcel.readInt()==0) null else
        IpInfo.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        if (parcel.readInt()==0) null else
            MutableList(parcel.readInt()) { index ->
                if(parcel.readInt()==0) null
                else
                    ModuleVersion.CREATOR.createFromParcel(parcel)
            },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt()==0) null else
        BaudRate.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        if (parcel.readInt()==0) null else parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    /**
     * Strings are written directly because Parcel.writeString accepts null. Objects, lists and the
     * Long status each get a 0/1 flag first, since their readers could not otherwise tell null
     * from data.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This value is read back through a reflective lookup of the static CREATOR field on
        // Attributes, so Attributes must expose one.
        if (attributes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            attributes.writeToParcel(parcel, flags)
        }
        parcel.writeString(gatewayId)
        // A list is encoded as a flag, then its size, then each element's own flag and body. For
        // two inverters where the second is null, this writes 1, 2, 1, the first inverter's
        // fields, then 0.
        if (inverterList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The size must come before the elements because the constructor builds its
            // MutableList from this count before reading any element.
            parcel.writeInt(inverterList.size)
            inverterList.forEach {
                if (it == null){
                    parcel.writeInt(0)
                }else{
                    parcel.writeInt(1)
                    it.writeToParcel(parcel,flags)
                }
            }}
        if (ipInfo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            ipInfo.writeToParcel(parcel, flags)
        }
        parcel.writeString(model)
        // Uses the same layout as inverterList, and is read back with ModuleVersion.CREATOR.
        if (moduleVersion == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(moduleVersion.size)
            moduleVersion.forEach {
                if (it == null){
                    parcel.writeInt(0)
                }else{
                    parcel.writeInt(1)
                    it.writeToParcel(parcel,flags)
                }
            }}
        parcel.writeString(siteId)
        parcel.writeString(siteName)
        parcel.writeString(statusColor)
        // The flag here only records whether the whole object is present. BaudRate then writes its
        // own flag-prefixed ints.
        if (baudRate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            baudRate.writeToParcel(parcel, flags)
        }
        parcel.writeString(sn)
        // Without this flag, a missing status could not come back as null and would be
        // indistinguishable from a real value.
        if (status == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(status)
        }
        // The constructor reads these six strings back with its last six readString calls, in this
        // exact order.
        parcel.writeString(statusEn)
        parcel.writeString(updatedAt)
        parcel.writeString(versionNumber)
        parcel.writeString(createdAt)
        parcel.writeString(createdAtStr)
        parcel.writeString(updatedStr)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * When unparcelling, the Android framework finds this companion through the static CREATOR
     * field. newArray returns slots filled with null.
     */
    companion object CREATOR : Parcelable.Creator<GatewayDetailBean> {
        override fun createFromParcel(parcel: Parcel): GatewayDetailBean {
            return GatewayDetailBean(parcel)
        }

        override fun newArray(size: Int): Array<GatewayDetailBean?> {
            return arrayOfNulls(size)
        }
    }

}
