/*
 * Holds chart data as a list of DataBean series, each with a name, line and symbol style and a
 * list of PointBean samples. Both lists start empty, not null, but their setters accept any list,
 * null included.
 */
package com.dordatia.operator.bean.site;

import java.util.ArrayList;
import java.util.List;

/** Chart data of a site or device: series (DataBean) of time/value points. */
public class SiteChartBean {
    private List<DataBean> list = new ArrayList<>();

    public List<DataBean> getList() {
        return list;
    }

    /**
     * Stores the given list itself, so getList is null after setList(null) and later changes to
     * the passed list show here.
     */
    public void setList(List<DataBean> list) {
        this.list = list;
    }

    public static class DataBean {
        private String name;
        private String lineType;
        private String symbolName;
        private List<PointBean> data = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLineType() {
            return lineType;
        }

        public void setLineType(String lineType) {
            this.lineType = lineType;
        }

        public String getSymbolName() {
            return symbolName;
        }

        public void setSymbolName(String symbolName) {
            this.symbolName = symbolName;
        }

        public List<PointBean> getData() {
            return data;
        }

        /**
         * Keeps the caller's list rather than a copy, so the series and the caller share it.
         */
        public void setData(List<PointBean> data) {
            this.data = data;
        }
    }

    public static class PointBean {
        /**
         * time and value are primitives, so a point that was never set reads 0 for both rather
         * than null.
         */
        private long time;
        private double value;

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }
    }
}
