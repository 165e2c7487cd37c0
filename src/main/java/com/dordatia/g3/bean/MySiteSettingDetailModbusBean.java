/*
 * Carries one protocol id and its list of Modbus id ranges, and makes both Parcelable so the
 * ranges can travel to the range screen in an Intent or Bundle. writeToParcel writes pId and then
 * the IdL list, and the Parcel constructor reads them back in that same order. Each IdL likewise
 * writes s before e. Changing the order on one side only would swap or misread the values when
 * they come back.
 */
package com.dordatia.g3.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Modbus id ranges of one protocol (pId) on a gateway; handed to the Modbus id range screen.
 */
public class MySiteSettingDetailModbusBean implements Parcelable {

    /** Protocol (product) id. Public for Kotlin callers that write pId. */
    public int pId;
    /**
     * Starts empty; the Parcel constructor replaces it with the list it reads back.
     */
    private ArrayList<IdL> idL = new ArrayList<>();

    public MySiteSettingDetailModbusBean() {
    }

    protected MySiteSettingDetailModbusBean(Parcel in) {
        pId = in.readInt();
        // Reads with IdL.CREATOR to match writeTypedList on the writing side; a null list written
        // there comes back as null here, not as an empty list.
        idL = in.createTypedArrayList(IdL.CREATOR);
    }

    public int getpId() {
        return pId;
    }

    public void setpId(int pId) {
        this.pId = pId;
    }

    public ArrayList<IdL> getIdL() {
        return idL;
    }

    public void setIdL(ArrayList<IdL> idL) {
        this.idL = idL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pId);
        dest.writeTypedList(idL);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no special contents flags are reported.
        return 0;
    }

    /**
     * Android finds this static field named CREATOR to rebuild the bean from a Parcel, so its name
     * and modifiers must stay as they are.
     */
    public static final Creator<MySiteSettingDetailModbusBean> CREATOR = new Creator<MySiteSettingDetailModbusBean>() {
        @Override
        public MySiteSettingDetailModbusBean createFromParcel(Parcel in) {
            return new MySiteSettingDetailModbusBean(in);
        }

        @Override
        public MySiteSettingDetailModbusBean[] newArray(int size) {
            return new MySiteSettingDetailModbusBean[size];
        }
    };

    /** A range of Modbus ids, start s to end e (equal for a single id). */
    public static class IdL implements Parcelable {
        /**
         * Both bounds default to 0 in a new IdL, which means the single id 0 until they are set.
         */
        private int s;
        private int e;

        public IdL() {
        }

        protected IdL(Parcel in) {
            // Reads s before e, the order writeToParcel writes them.
            s = in.readInt();
            e = in.readInt();
        }

        public int getS() {
            return s;
        }

        public void setS(int s) {
            this.s = s;
        }

        public int getE() {
            return e;
        }

        public void setE(int e) {
            this.e = e;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(s);
            dest.writeInt(e);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<IdL> CREATOR = new Creator<IdL>() {
            @Override
            public IdL createFromParcel(Parcel in) {
                return new IdL(in);
            }

            @Override
            public IdL[] newArray(int size) {
                return new IdL[size];
            }
        };
    }
}
