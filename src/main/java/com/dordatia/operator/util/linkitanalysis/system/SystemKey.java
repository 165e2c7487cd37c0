package com.dordatia.operator.util.linkitanalysis.system;

import java.util.List;

/**
 * The gateway's "sys" settings as Analysis keeps them: the protocol types its data-acquisition
 * ports (dp) and its report ports (rp) can take.
 */
public class SystemKey {
    private List<String> dplist;
    private List<String> rplist;

    public SystemKey() {
    }

    public SystemKey(List<String> dplist, List<String> rplist) {
        this.dplist = dplist;
        this.rplist = rplist;
    }

    public List<String> getDplist() {
        return dplist;
    }

    public void setDplist(List<String> dplist) {
        this.dplist = dplist;
    }

    public List<String> getRplist() {
        return rplist;
    }

    public void setRplist(List<String> rplist) {
        this.rplist = rplist;
    }
}
