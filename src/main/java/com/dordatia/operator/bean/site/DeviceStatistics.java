/*
 * Holds one inverter's statistics over a time window. The fields have getters but no setters or
 * constructor, so only code that writes fields directly, such as a JSON parser, can fill them.
 */
package com.dordatia.operator.bean.site;

/** Statistics of one inverter over a time window: power, energy and status. */
public class DeviceStatistics {
    private String id;
    private String sn;
    private Double activePower;
    private Double etoday;
    private Double etotal;
    private String start;
    private String end;
    /**
     * Every field is a boxed or reference type, so any getter returns null for a value that was
     * never set.
     */
    private Integer status;

    public String getId() {
        return id;
    }

    public String getSn() {
        return sn;
    }

    public Double getActivePower() {
        return activePower;
    }

    public Double getEtoday() {
        return etoday;
    }

    public Double getEtotal() {
        return etotal;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public Integer getStatus() {
        return status;
    }
}
