/*
 * Serializable holder for a list of installed-list entries that is passed around as one object.
 * Both the constructor and the setter keep the given list reference itself.
 */
package com.dordatia.operator.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TotalInstallListBean implements Serializable {
   private List<TaskListBean.InstalledListEntity>  totalInstalledList = new ArrayList<>();

    public TotalInstallListBean(List<TaskListBean.InstalledListEntity> totalInstalledList) {
        // Replaces the initial empty ArrayList, so a null argument makes getTotalInstalledList
        // return null.
        this.totalInstalledList = totalInstalledList;
    }

    public List<TaskListBean.InstalledListEntity> getTotalInstalledList() {
        return totalInstalledList;
    }

    public void setTotalInstalledList(List<TaskListBean.InstalledListEntity> totalInstalledList) {
        this.totalInstalledList = totalInstalledList;
    }
}
