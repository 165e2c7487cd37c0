package com.dordatia.operator.bean.site;

/** Power flow of a site: PV, grid, load and battery power and the battery charge. */
public class DiagramInfo {
    private String siteId;
    private Double pvPower;
    private Double gridPower;
    private Double loadPower;
    private Double batteryPower;
    private Double soc;

    public String getSiteId() {
        return siteId;
    }

    public Double getPvPower() {
        return pvPower;
    }

    public Double getGridPower() {
        return gridPower;
    }

    public Double getLoadPower() {
        return loadPower;
    }

    public Double getBatteryPower() {
        return batteryPower;
    }

    public Double getSoc() {
        return soc;
    }
}
