package com.dordatia.operator.util.bleanalysis;

/**
 * The dongle gateway's status as its status reply (JSON, keys = field names) gives it: identity,
 * cloud link and the cellular module (its APN settings are edited here before they are sent). Missing keys keep
 * their defaults (0 or null).
 */
public class GatewayStatusInfo {
    /** Gateway serial number. */
    private String sn;
    /** Model. */
    private String mdl;
    /** Advertised BLE name. */
    private String adv;
    /** Firmware version. */
    private String fwVer;
    /** Cloud (MQTT) link: 1 online. */
    private int mqSta;
    /** Cellular module state: 0 init, 1 on, 2 registering, 3 opening data, 4 ready. */
    private int cus;
    /** Cellular module version. */
    private String cgmr;
    private String imei;
    private String iccid;
    private String imsi;
    /** SIM: 0 none, 1 soft SIM, 2 external SIM. */
    private int simt;
    /** Access technology. */
    private String act;
    private String band;
    /** Operator. */
    private String oper;
    private String ip;
    /** Signal in dBm, as text. */
    private String rssi;
    /** Bit error rate class 0..7 (99 unknown). */
    private int ber;
    /** Circuit-switched registration: 0 not registered, 1 registered, 2 registering, 3 denied, 4 unknown, 5 roaming. */
    private int css;
    /** GPRS registration, coded as css. */
    private int psgs;
    /** EPS registration, coded as css. */
    private int pses;
    /** APN mode: 1 automatic, 0 custom, 2 automatic only. */
    private Integer autoApn;
    /** Custom APN name. */
    private String sApnn;
    /** Custom APN user. */
    private String sApnu;
    /** Custom APN password. */
    private String sApnp;
    /** Custom APN authentication: 0 none, 1 PAP, 2 CHAP, 3 PAP or CHAP. */
    private Integer sApna;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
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

    public String getFwVer() {
        return fwVer;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    public int getMqSta() {
        return mqSta;
    }

    public void setMqSta(int mqSta) {
        this.mqSta = mqSta;
    }

    public int getCus() {
        return cus;
    }

    public void setCus(int cus) {
        this.cus = cus;
    }

    public String getCgmr() {
        return cgmr;
    }

    public void setCgmr(String cgmr) {
        this.cgmr = cgmr;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public int getSimt() {
        return simt;
    }

    public void setSimt(int simt) {
        this.simt = simt;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public int getBer() {
        return ber;
    }

    public void setBer(int ber) {
        this.ber = ber;
    }

    public int getCss() {
        return css;
    }

    public void setCss(int css) {
        this.css = css;
    }

    public int getPsgs() {
        return psgs;
    }

    public void setPsgs(int psgs) {
        this.psgs = psgs;
    }

    public int getPses() {
        return pses;
    }

    public void setPses(int pses) {
        this.pses = pses;
    }

    public Integer getAutoApn() {
        return autoApn;
    }

    public void setAutoApn(Integer autoApn) {
        this.autoApn = autoApn;
    }

    public String getSApnn() {
        return sApnn;
    }

    public void setSApnn(String sApnn) {
        this.sApnn = sApnn;
    }

    public String getSApnu() {
        return sApnu;
    }

    public void setSApnu(String sApnu) {
        this.sApnu = sApnu;
    }

    public String getSApnp() {
        return sApnp;
    }

    public void setSApnp(String sApnp) {
        this.sApnp = sApnp;
    }

    public Integer getSApna() {
        return sApna;
    }

    public void setSApna(Integer sApna) {
        this.sApna = sApna;
    }
}
