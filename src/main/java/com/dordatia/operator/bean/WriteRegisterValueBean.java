package com.dordatia.operator.bean;

import com.dordatia.operator.bean.protocol.RegisterBean;

/** A value written to a register, as shown back to the user with the register's unit. */
public class WriteRegisterValueBean {
    private String value;
    private String unit = "";
    private boolean needShowSettingValue;

    public WriteRegisterValueBean(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    /** Takes the unit of the register written (empty when it has none). */
    public void setUnit(RegisterBean registerBean) {
        String units = registerBean == null ? null : registerBean.getUnits();
        this.unit = units == null ? "" : units;
    }

    public boolean isNeedShowSettingValue() {
        return needShowSettingValue;
    }

    public void setNeedShowSettingValue(boolean needShowSettingValue) {
        this.needShowSettingValue = needShowSettingValue;
    }

    /** The value with its unit, e.g. "50 Hz". */
    public String getShowValue() {
        return unit.isEmpty() ? value : value + " " + unit;
    }
}
