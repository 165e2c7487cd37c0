package com.dordatia.operator.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of a gateway's config table: the protocol (pId) polled on the Modbus ids in idL,
 * with the info and business register blocks to read (AFC).
 */
public class ConfigTableBean implements Serializable {
    private int pId;
    private List<IDL> idL;
    private List<AFC> info;
    private List<AFC> biz;

    /** A range of Modbus ids, s to e inclusive. */
    public static class IDL implements Serializable {
        private int s;
        private int e;

        public IDL() {
        }

        public IDL(int s, int e) {
            this.s = s;
            this.e = e;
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
    }

    /** A register block: start address a, count c, function code f. */
    public static class AFC implements Serializable {
        private int a;
        private int f;
        private int c;

        public int getA() {
            return a;
        }

        public void setA(int a) {
            this.a = a;
        }

        public int getF() {
            return f;
        }

        public void setF(int f) {
            this.f = f;
        }

        public int getC() {
            return c;
        }

        public void setC(int c) {
            this.c = c;
        }
    }

    public int getpId() {
        return pId;
    }

    public void setpId(int pId) {
        this.pId = pId;
    }

    /** Same as getpId; Kotlin reads it as the property pId. */
    public int getPId() {
        return pId;
    }

    public void setPId(int pId) {
        this.pId = pId;
    }

    public List<IDL> getIdL() {
        return idL;
    }

    public void setIdL(List<IDL> idL) {
        this.idL = idL;
    }

    public List<AFC> getInfo() {
        return info;
    }

    public void setInfo(List<AFC> info) {
        this.info = info;
    }

    public List<AFC> getBiz() {
        return biz;
    }

    public void setBiz(List<AFC> biz) {
        this.biz = biz;
    }
}
