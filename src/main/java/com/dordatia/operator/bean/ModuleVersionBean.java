package com.dordatia.operator.bean;

import java.io.Serializable;

/**
 * The version of one firmware module of a device, e.g. module "LCD" with value "1.2.3".
 */
public class ModuleVersionBean implements Serializable {
    private String module;
    private String value;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
