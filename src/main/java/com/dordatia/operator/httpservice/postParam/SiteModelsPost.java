package com.dordatia.operator.httpservice.postParam;

import java.util.List;

/** The inverter models whose Modbus register groups are wanted. */
public class SiteModelsPost {
    private List<String> modelIds;

    public SiteModelsPost() {
    }

    public SiteModelsPost(List<String> modelIds) {
        this.modelIds = modelIds;
    }

    public List<String> getModelIds() { return modelIds; }
    public void setModelIds(List<String> modelIds) { this.modelIds = modelIds; }
}
