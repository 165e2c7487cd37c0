package com.dordatia.operator.bean;

/** Body of the site chart request for a time window: site id, begin and end. */
public class MySiteChartSelectTimeBean {
    private String sid;
    private String begin;
    private String end;

    public MySiteChartSelectTimeBean(String sid, String begin, String end) {
        this.sid = sid;
        this.begin = begin;
        this.end = end;
    }

    public String getSid() {
        return sid;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }
}
