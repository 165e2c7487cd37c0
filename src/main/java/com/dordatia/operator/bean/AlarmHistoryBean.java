package com.dordatia.operator.bean;

/** One alarm of a no-LCD inverter's history: when it happened, its code and text. */
public class AlarmHistoryBean {
    private String time;
    private String code;
    private String name;

    public AlarmHistoryBean() {
    }

    public AlarmHistoryBean(String time, String code, String name) {
        this.time = time;
        this.code = code;
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Shown as the current warning and compared to tell a new alarm from the last one. */
    @Override
    public String toString() {
        return (time == null ? "" : time) + " " + (code == null ? "" : code) + " " + (name == null ? "" : name);
    }
}
