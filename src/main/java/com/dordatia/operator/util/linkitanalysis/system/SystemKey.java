package com.dordatia.operator.util.linkitanalysis.system;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateway's "sys" settings: which report (dp) and acquisition (rp) protocols it offers and
 * its device types (Dtlist), from the "sys.dplist", "sys.rplist" and "sys.Dtlist" lines of mget all.
 */
public class SystemKey {
    private List<String> dplist = new ArrayList<>();
    private List<String> rplist = new ArrayList<>();
    private List<String> dtlist = new ArrayList<>();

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

    public List<String> getDtlist() {
        return dtlist;
    }

    public void setDtlist(List<String> dtlist) {
        this.dtlist = dtlist;
    }
}
