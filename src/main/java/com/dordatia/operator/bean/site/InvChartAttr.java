package com.dordatia.operator.bean.site;

/** An attribute of an inverter that can be charted: id, name, unit and the attribute key. */
public class InvChartAttr {
    private String id;
    private String name;
    private String units;
    private String attr;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUnits() {
        return units;
    }

    public String getAttr() {
        return attr;
    }
}
