/*
 * Lists the gateways installed on plants, one InstalledListEntity per installation, each with its
 * agent id and plant name.
 */
package com.dordatia.operator.bean;

import java.io.Serializable;
import java.util.List;

/** Installation tasks: the gateways (agents) installed on plants. */
public class TaskListBean {
    /**
     * No default; stays null until setInstalledList is called.
     */
    private List<InstalledListEntity> installedList;

    public List<InstalledListEntity> getInstalledList() {
        return installedList;
    }

    public void setInstalledList(List<InstalledListEntity> installedList) {
        this.installedList = installedList;
    }

    /**
     * Serializable while the outer TaskListBean is not, so single entries can be serialized but
     * the whole list bean cannot be Java-serialized.
     */
    public static class InstalledListEntity implements Serializable {
        private String agentId;
        private String plantName;

        public InstalledListEntity() {
        }

        public InstalledListEntity(String agentId, String plantName) {
            this.agentId = agentId;
            this.plantName = plantName;
        }

        public String getAgentId() {
            return agentId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public String getPlantName() {
            return plantName;
        }

        public void setPlantName(String plantName) {
            this.plantName = plantName;
        }
    }
}
