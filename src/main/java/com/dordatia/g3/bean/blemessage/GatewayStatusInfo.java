/*
 * Mutable snapshot of a gateway's settings and status: SSID and password, addressing fields, a
 * list of ModbusStatus entries, a firmware version and a Baudrate holder. Address strings start
 * with fixed defaults, while other strings start null and ints start at zero. The ten-argument
 * constructor fills only some of the fields, and the nested classes are plain int holders reached
 * through getModSta and getBd.
 */
package com.dordatia.g3.bean.blemessage;

import java.util.List;

/**
 * Gateway current status
 */

public class GatewayStatusInfo {
    private String sn;
    private int autoDNS;
    /**
     * Keeps this default even through the ten-argument constructor, which does not set it; only
     * setsDns replaces it.
     */
    private String sDns="192.168.1.1";
    private String mdl;
    private String adv;
    private Baudrate bd;
    private String ssid;
    private String pwd;
    private int apSta;
    private int enDHCP;
    /**
     * This field and the gateway and mask fields below keep their defaults only with the
     * no-argument constructor; the ten-argument one overwrites all three, even with null.
     */
    private String sIp="192.168.1.100";
    private String sGw="192.168.1.1";
    private String sMask="255.255.255.0";
    /**
     * Held by reference, so adding to or clearing the list passed in, or the one returned by
     * getModSta, changes this object; null until a constructor or setter supplies it.
     */
    private List<ModbusStatus> modSta;
    private int mqSta;
    private String fwVer;

    public GatewayStatusInfo(){}
    /**
     * Sets only ssid through fwVer; sn, autoDNS, sDns, mdl, adv and bd keep their initial values,
     * so a caller that needs them must call the setters afterwards.
     */
    public GatewayStatusInfo(String ssid, String pwd, int apSta, int enDHCP, String sIp
            , String sGw, String sMask, List<ModbusStatus> modSta, int mqSta,String fwVer){
        this.ssid=ssid;
        this.pwd=pwd;
        this.apSta=apSta;
        this.enDHCP=enDHCP;
        this.sIp=sIp;
        this.sGw=sGw;
        this.sMask=sMask;
        this.modSta=modSta;
        this.mqSta=mqSta;
        this.fwVer=fwVer;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getAutoDNS() {
        return autoDNS;
    }

    public void setAutoDNS(int autoDNS) {
        this.autoDNS = autoDNS;
    }

    public String getsDns() {
        return sDns;
    }

    public void setsDns(String sDns) {
        this.sDns = sDns;
    }

    public String getMdl() {
        return mdl;
    }

    public void setMdl(String mdl) {
        this.mdl = mdl;
    }

    public String getAdv() {
        return adv;
    }

    public void setAdv(String adv) {
        this.adv = adv;
    }

    public Baudrate getBd() {
        return bd;
    }

    public void setBd(Baudrate bd) {
        this.bd = bd;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getApSta() {
        return apSta;
    }

    public void setApSta(int apSta) {
        this.apSta = apSta;
    }

    public int getEnDHCP() {
        return enDHCP;
    }

    public void setEnDHCP(int enDHCP) {
        this.enDHCP = enDHCP;
    }

    public String getsIp() {
        return sIp;
    }

    public void setsIp(String sIp) {
        this.sIp = sIp;
    }

    public String getsGw() {
        return sGw;
    }

    public void setsGw(String sGw) {
        this.sGw = sGw;
    }

    public String getsMask() {
        return sMask;
    }

    public void setsMask(String sMask) {
        this.sMask = sMask;
    }

    public List<ModbusStatus> getModSta() {
        return modSta;
    }

    public void setModSta(List<ModbusStatus> modSta) {
        this.modSta = modSta;
    }

    public int getMqSta() {
        return mqSta;
    }

    public void setMqSta(int mqSta) {
        this.mqSta = mqSta;
    }

    public String getFwVer() {
        return fwVer;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    /**
     * Pairs an id with a sta value; the no-argument constructor leaves both at zero for the
     * setters to fill.
     */
    public static class ModbusStatus{
        private int id,sta;
        public ModbusStatus(int id,int sta){
            this.id=id;
            this.sta=sta;
        }
        public ModbusStatus(){

        }
        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getSta() {
            return sta;
        }

        public void setSta(int sta) {
            this.sta = sta;
        }
    }
    /**
     * Groups three int fields that the three-argument constructor sets together; with the
     * no-argument constructor all three start at zero.
     */
    public static class Baudrate{
        private int b,p,s;
        public Baudrate(int b,int p,int s){
            this.b=b;
            this.p=p;
            this.s=s;
        }
        public Baudrate(){
        }
        public int getB() {
            return b;
        }

        public void setB(int b) {
            this.b = b;
        }

        public int getP() {
            return p;
        }

        public void setP(int p) {
            this.p = p;
        }

        public int getS() {
            return s;
        }

        public void setS(int s) {
            this.s = s;
        }
    }
}
