package com.dordatia.operator.bean.ble;

import java.util.List;

/** A protocol polled by a BLE gateway: its number (pId) and the Modbus id ranges (idL). */
public class BleProtocolBean {
    private String pId;
    private List<IdLBean> idL;

    public String getpId() {
        return pId;
    }

    public void setpId(String pId) {
        this.pId = pId;
    }

    public List<IdLBean> getIdL() {
        return idL;
    }

    public void setIdL(List<IdLBean> idL) {
        this.idL = idL;
    }

    /** A Modbus id range, s to e inclusive. */
    public static class IdLBean {
        private int s;
        private int e;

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
    }
}
