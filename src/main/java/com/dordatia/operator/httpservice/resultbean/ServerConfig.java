/*
 * Payload of the server config call, filled by Gson from the JSON keys of the reply.
 */
package com.dordatia.operator.httpservice.resultbean;

/**
 * The servers a gateway reports to: the MQTT host and the SunSpec upload (URL, user, password,
 * interval in seconds, enabled).
 */
public class ServerConfig {
    private String host;
    private String sunsURL;
    private String sunsUser;
    private String sunsPwd;
    /**
     * Wrapper types keep a missing key as null, so the getters below can supply the default.
     */
    private Integer sunsIntv;
    private Boolean sunsEn;

    public ServerConfig() {
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getSunsURL() { return sunsURL; }
    public void setSunsURL(String sunsURL) { this.sunsURL = sunsURL; }
    public String getSunsUser() { return sunsUser; }
    public void setSunsUser(String sunsUser) { this.sunsUser = sunsUser; }
    public String getSunsPwd() { return sunsPwd; }
    public void setSunsPwd(String sunsPwd) { this.sunsPwd = sunsPwd; }
    /**
     * A missing interval reads as 0 instead of failing on unboxing.
     */
    public int getSunsIntv() { return sunsIntv == null ? 0 : sunsIntv; }
    public void setSunsIntv(Integer sunsIntv) { this.sunsIntv = sunsIntv; }
    /**
     * Only an explicit true enables upload. Null and false both give false, as does the empty
     * ServerConfig that OperatorHttpClient emits when data is absent.
     */
    public boolean isSunsEn() { return sunsEn != null && sunsEn; }
    public void setSunsEn(Boolean sunsEn) { this.sunsEn = sunsEn; }
}
