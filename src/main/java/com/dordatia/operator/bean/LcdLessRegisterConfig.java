package com.dordatia.operator.bean;

import com.dordatia.operator.bean.protocol.RegisterGroup;

import java.io.Serializable;
import java.util.List;

/**
 * The content of a device protocol: its register groups and its default config-table entry.
 */
public class LcdLessRegisterConfig implements Serializable {
    private List<RegisterGroup> list;
    private ConfigTableBean config;

    public List<RegisterGroup> getList() {
        return list;
    }

    public void setList(List<RegisterGroup> list) {
        this.list = list;
    }

    public ConfigTableBean getConfig() {
        return config;
    }

    public void setConfig(ConfigTableBean config) {
        this.config = config;
    }
}
