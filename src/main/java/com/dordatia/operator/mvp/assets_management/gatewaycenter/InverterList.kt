/*
 * Carries one inverter entry as deserialized by Gson, keyed by the SerializedName names, and makes
 * it Parcelable so it can be passed between Android components. The Parcel constructor and
 * writeToParcel form one wire format and must visit the fields in the same order. Nullable
 * numbers, the Boolean and the module-version list are each preceded by an int presence flag,
 * while nullable Strings go straight through writeString and readString. CREATOR is the hook
 * Android uses to rebuild instances, and isChecked is the only field that can change after
 * construction.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable except isChecked, which defaults to false and is the only var, so its
 * selection state is parcelled along with the server data.
 */
data class InverterList(
        @SerializedName("activePowerWithUnit")
        val activePowerWithUnit: String?,
        @SerializedName("assetAlias")
        val assetAlias: String?,
        @SerializedName("assetType")
        val assetType: Long?,
        @SerializedName("eTodayWithUnit")
        val eTodayWithUnit: String?,
        @SerializedName("eTotalWithUnit")
        val eTotalWithUnit: String?,
        @SerializedName("modbusId")
        val modbusId: Int?,
        @SerializedName("model")
        val model: String?,
        @SerializedName("moduleVersion")
        val moduleVersion: List<ModuleVersion?>?,
        @SerializedName("status")
        val status: Int?,
        @SerializedName("statusColor")
        val statusColor: String?,
        @SerializedName("statusEn")
        val statusEn: String?,
        @SerializedName("statusDesc")
        val statusDesc: String?,
        @SerializedName("sn")
        val sn: String?,
        @SerializedName("thirdParty")
        val thirdParty: Int?,
        @SerializedName("id")
        val id: String?,
        @SerializedName("gatewayLocationId")
        val gatewayLocationId: String?,
        @SerializedName("createdAt")
        val createdAt: String?,
        @SerializedName("updatedAt")
        val updatedAt: String?,
        @SerializedName("siteId")
        val siteId: String?,
        @SerializedName("siteName")
        val siteName: String?,
        @SerializedName("connected")
        val connected: Boolean?,
        @SerializedName("versionNumber")
        val versionNumber: String?,
        @SerializedName("productBrandType")
        val productBrandType: String?,
        @SerializedName("isChecked")
        var isChecked: Boolean = false,
) : Parcelable {
    // Reads values back in exactly the order writeToParcel wrote them; a flag of 0 yields null,
    // and any other value means the payload follows. Inserting or moving a field on only one side
    // shifts every later read onto the wrong bytes.
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else arrayListOf<ModuleVersion?>().apply {
                // The list is stored as a count followed by a flag per element, so [v, null] reads
                // as 1, then 2, then 1 and v's fields, then 0; each element's contents are read by
                // ModuleVersion.CREATOR.
                repeat(parcel.readInt()) {
                    if (parcel.readInt() == 0) add(null) else add(ModuleVersion.CREATOR.createFromParcel(parcel))
                }
            },
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0)

    // Nullable non-string values are preceded by a 0/1 presence flag
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(activePowerWithUnit)
        parcel.writeString(assetAlias)
        // assetType is a Long, so it is written with writeLong and must be read with readLong to
        // keep the later offsets aligned.
        if (assetType == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(assetType)
        }
        parcel.writeString(eTodayWithUnit)
        parcel.writeString(eTotalWithUnit)
        if (modbusId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(modbusId)
        }
        parcel.writeString(model)
        if (moduleVersion == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(moduleVersion.size)
            moduleVersion.forEach {
                if (it == null) parcel.writeInt(0) else {
                    parcel.writeInt(1)
                    it.writeToParcel(parcel, flags)
                }
            }
        }
        if (status == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(status)
        }
        parcel.writeString(statusColor)
        parcel.writeString(statusEn)
        parcel.writeString(statusDesc)
        parcel.writeString(sn)
        if (thirdParty == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(thirdParty)
        }
        parcel.writeString(id)
        parcel.writeString(gatewayLocationId)
        parcel.writeString(createdAt)
        parcel.writeString(updatedAt)
        parcel.writeString(siteId)
        parcel.writeString(siteName)
        // connected takes two ints, a presence flag and then its value, so null is written as 0,
        // false as 1,0 and true as 1,1.
        if (connected == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(if (connected) 1 else 0)
        }
        parcel.writeString(versionNumber)
        parcel.writeString(productBrandType)
        // isChecked cannot be null, so it gets no flag and is the last int the constructor reads.
        parcel.writeInt(if (isChecked) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<InverterList> {
            override fun createFromParcel(parcel: Parcel): InverterList {
                return InverterList(parcel)
            }

            override fun newArray(size: Int): Array<InverterList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
