/*
 * Holds one configuration entry that Gson fills from JSON keys, and passes it between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel work as a pair. Every
 * field, biz through type, is written and read in one fixed order. Each field starts with an int
 * flag: 0 means null, and 1 means a value follows. Nested Biz, Cust, Evt, IdL, Info and Sn values
 * use their own writeToParcel and creators, so their formats must stay in step with this one.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON, or a value parceled as null, stays
 * null. Only idL is a var and can be replaced after construction.
 */
data class FgConfigInfoItem(
    @SerializedName("biz")
    val biz: List<Biz?>?,
    @SerializedName("cust")
    val cust: List<Cust?>?,
    @SerializedName("dIntv")
    val dIntv: Int?,
    @SerializedName("evt")
    val evt: Evt?,
    @SerializedName("idL")
    var idL: List<IdL?>?,
    @SerializedName("info")
    val info: List<Info?>?,
    @SerializedName("jsonUp")
    val jsonUp: Int?,
    @SerializedName("pId")
    val pId: Int?,
    @SerializedName("pTs")
    val pTs: Int?,
    @SerializedName("rspT")
    val rspT: Int?,
    @SerializedName("sIntv")
    val sIntv: Int?,
    @SerializedName("sn")
    val sn: Sn?,
    @SerializedName("type")
    val type: Int?
) : Parcelable {

    /**
     * The parcel holds no field names and is read back purely by position. Any change to the order
     * or number of writes here must be made in createFromParcel too.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (biz == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // A list is written as flag 1, then its size, then for each element either 0 for null
            // or 1 followed by the element's own data. An empty list writes 1 then 0 and reads
            // back as an empty list, not null.
            parcel.writeInt(biz.size)
            for (element in biz) {
                if (element == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    element.writeToParcel(parcel, flags)
                }
            }
        }
        if (cust == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(cust.size)
            for (element in cust) {
                if (element == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    element.writeToParcel(parcel, flags)
                }
            }
        }
        // An Int field takes two ints when present (1, then the value) and one int when null (0).
        // For example, dIntv = 5 writes 1, 5.
        if (dIntv == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(dIntv)
        }
        if (evt == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            evt.writeToParcel(parcel, flags)
        }
        if (idL == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // idL is a var, so Kotlin cannot smart-cast it after the null check, and !! is needed
            // for the size and the loop.
            parcel.writeInt(idL!!.size)
            for (element in idL!!) {
                if (element == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    element.writeToParcel(parcel, flags)
                }
            }
        }
        // For example, info = [null, Info(a=1, c=null, f=3)] writes 1, 2, 0, 1, followed by Info's
        // own 1, 1, 0, 1, 3.
        if (info == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(info.size)
            for (element in info) {
                if (element == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    element.writeToParcel(parcel, flags)
                }
            }
        }
        if (jsonUp == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(jsonUp)
        }
        if (pId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(pId)
        }
        if (pTs == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(pTs)
        }
        if (rspT == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(rspT)
        }
        if (sIntv == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(sIntv)
        }
        if (sn == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            sn.writeToParcel(parcel, flags)
        }
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(type)
        }
    }

    /**
     * 0 means no file descriptors are among the parceled contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FgConfigInfoItem> {
        override fun createFromParcel(parcel: Parcel): FgConfigInfoItem {
            // The arguments are evaluated in order, so they must stay in the same order as the
            // writes. The first readInt of each field decides null. For a list, the next readInt
            // gives the repeat count, and each element has its own flag. Lists come back as
            // ArrayList.
            return FgConfigInfoItem(
                biz = if (parcel.readInt() == 0) null else ArrayList<Biz?>().apply { repeat(parcel.readInt()) { add(if (parcel.readInt() == 0) null else Biz.CREATOR.createFromParcel(parcel)) } },
                cust = if (parcel.readInt() == 0) null else ArrayList<Cust?>().apply { repeat(parcel.readInt()) { add(if (parcel.readInt() == 0) null else Cust.CREATOR.createFromParcel(parcel)) } },
                dIntv = if (parcel.readInt() == 0) null else parcel.readInt(),
                evt = if (parcel.readInt() == 0) null else Evt.CREATOR.createFromParcel(parcel),
                idL = if (parcel.readInt() == 0) null else ArrayList<IdL?>().apply { repeat(parcel.readInt()) { add(if (parcel.readInt() == 0) null else IdL.createFromParcel(parcel)) } },
                info = if (parcel.readInt() == 0) null else ArrayList<Info?>().apply { repeat(parcel.readInt()) { add(if (parcel.readInt() == 0) null else Info.createFromParcel(parcel)) } },
                jsonUp = if (parcel.readInt() == 0) null else parcel.readInt(),
                pId = if (parcel.readInt() == 0) null else parcel.readInt(),
                pTs = if (parcel.readInt() == 0) null else parcel.readInt(),
                rspT = if (parcel.readInt() == 0) null else parcel.readInt(),
                sIntv = if (parcel.readInt() == 0) null else parcel.readInt(),
                sn = if (parcel.readInt() == 0) null else Sn.CREATOR.createFromParcel(parcel),
                type = if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        /**
         * Gives a null-filled array of the requested size, for Parcel's typed-array reads.
         */
        override fun newArray(size: Int): Array<FgConfigInfoItem?> {
            return arrayOfNulls(size)
        }
    }
}
