/*
 * Holds one chart series as a Gson JsonObject keyed by time, together with the series' display
 * name and unit.
 */
package com.dordatia.g3.bean;

import com.google.gson.JsonObject;

/** One series of getSiteChartData: time to value, with its name and unit. */
public class MySiteInfoChartParamsItemBean {

    /**
     * A raw JsonObject can take keys that are not known in advance, such as time points; the
     * caller reads and converts each value itself.
     */
    private JsonObject data;
    private String showName;
    private String unit;

    public JsonObject getData() {
        return data;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
