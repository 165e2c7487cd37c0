/*
 * Holds one protocol's content: its register groups, its config-table entry and its alarm and
 * status lists. Gson's SerializedName lets three of the lists be read under either of two JSON
 * keys, while serialising writes only the first key. Any key missing from the input leaves its
 * field null.
 */
package com.dordatia.operator.bean;

import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.mvp.data.model.AlarmHistory;
import com.dordatia.operator.mvp.data.model.AlarmStatus;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The content of a device protocol: its register groups, its default config-table entry, and for
 * the alarm records the alarm groups by type (alarmHistoryList), the bank's states and its PCS and
 * BMS alarm groups.
 */
public class LcdLessRegisterConfig implements Serializable {
    /**
     * The register groups, null when the key is absent.
     */
    private List<RegisterGroup> list;
    private ConfigTableBean config;
    /**
     * Gson fills this from "alarmHistoryList" or "alarmHistory"; if both appear, the one read last
     * wins.
     */
    @SerializedName(value = "alarmHistoryList", alternate = {"alarmHistory"})
    private List<AlarmHistory> alarmHistoryList;
    /**
     * Has no alternate name, so only the key "statusLanguageSet" fills it.
     */
    private List<AlarmStatus> statusLanguageSet;
    /**
     * Read from "pcs" or "PCS" and written back as "pcs".
     */
    @SerializedName(value = "pcs", alternate = {"PCS"})
    private List<AlarmHistory> pcs;
    /**
     * Read from "bms" or "BMS" and written back as "bms".
     */
    @SerializedName(value = "bms", alternate = {"BMS"})
    private List<AlarmHistory> bms;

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

    public List<AlarmHistory> getAlarmHistoryList() {
        return alarmHistoryList;
    }

    public void setAlarmHistoryList(List<AlarmHistory> alarmHistoryList) {
        this.alarmHistoryList = alarmHistoryList;
    }

    public List<AlarmStatus> getStatusLanguageSet() {
        return statusLanguageSet;
    }

    public void setStatusLanguageSet(List<AlarmStatus> statusLanguageSet) {
        this.statusLanguageSet = statusLanguageSet;
    }

    public List<AlarmHistory> getPcs() {
        return pcs;
    }

    public void setPcs(List<AlarmHistory> pcs) {
        this.pcs = pcs;
    }

    public List<AlarmHistory> getBms() {
        return bms;
    }

    public void setBms(List<AlarmHistory> bms) {
        this.bms = bms;
    }
}
