/*
 * Request body for a device chart, which Gson serializes under its field names. Fields left null
 * are omitted from the JSON.
 */
package com.dordatia.operator.httpservice.postParam;

import java.util.List;

/** A device chart request: time range, chart type and the attributes (series) wanted. */
public class DeviceChartPost {
    private String begin;
    private String end;
    private String type;
    /**
     * attrs lists the names of the series wanted and is sent as a JSON array.
     */
    private List<String> attrs;

    public String getBegin() { return begin; }
    public void setBegin(String begin) { this.begin = begin; }
    public String getEnd() { return end; }
    public void setEnd(String end) { this.end = end; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public List<String> getAttrs() { return attrs; }
    public void setAttrs(List<String> attrs) { this.attrs = attrs; }
}
