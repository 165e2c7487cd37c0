/*
 * Holds the list of model names installed on one site.
 */
package com.dordatia.operator.bean;

import java.util.ArrayList;

/** The device models installed on a site. */
public class MySiteInfoModelsBean {
    private String siteId;
    private ArrayList<String> models = new ArrayList<>();

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    /**
     * Replaces a null list with a new empty one and keeps it, so after setModels(null) the getter
     * still returns a list that callers can add to.
     */
    public ArrayList<String> getModels() {
        if (models == null) {
            models = new ArrayList<>();
        }
        return models;
    }

    public void setModels(ArrayList<String> models) {
        this.models = models;
    }
}
