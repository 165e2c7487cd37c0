/*
 * Request body for the site chart sent by OperatorHttpClient.getModeChart. Gson writes the four
 * fields by name.
 */
package com.dordatia.operator.httpservice.postParam;

/** A site power chart request: site id, time range and chart mode. */
public class ModeChartPost {
    private String sid;
    private String begin;
    private String end;
    /**
     * Integer rather than int, so an unset mode stays null and is left out of the JSON.
     */
    private Integer mode;

    public String getSid() { return sid; }
    public void setSid(String sid) { this.sid = sid; }
    public String getBegin() { return begin; }
    public void setBegin(String begin) { this.begin = begin; }
    public String getEnd() { return end; }
    public void setEnd(String end) { this.end = end; }
    public Integer getMode() { return mode; }
    public void setMode(Integer mode) { this.mode = mode; }
}
