/*
 * Holds chart data as nested lists: the outer bean has the series list plus mode and type tags.
 * Each DataBean series holds its points and display attributes such as name, color and line type,
 * and each PointBean is a time and value pair kept as text.
 */
package com.dordatia.g3.bean.site;

import java.util.ArrayList;

/**
 * Chart series handed to the chart page as JSON (Gson): one DataBean per line, its points as
 * time/value text. tMode is the chart mode, tType the chart type.
 */
public class NewSiteChartBean {

    private ArrayList<DataBean> list = new ArrayList<>();
    /**
     * Gson writes fields by name, so renaming tMode or tType changes the JSON keys the chart page
     * reads; both are public as well as having accessors.
     */
    public String tMode;
    public String tType;

    public ArrayList<DataBean> getList() {
        return list;
    }

    public void setList(ArrayList<DataBean> list) {
        this.list = list;
    }

    public String gettMode() {
        return tMode;
    }

    public void settMode(String tMode) {
        this.tMode = tMode;
    }

    public String gettType() {
        return tType;
    }

    public void settType(String tType) {
        this.tType = tType;
    }

    public static class DataBean {
        /**
         * Starts empty, so a new series serializes with an empty data array rather than leaving
         * the field out.
         */
        private ArrayList<PointBean> data = new ArrayList<>();
        private String symbolName;
        private String name;
        private String lineType;
        private String description;
        private String color;

        public ArrayList<PointBean> getData() {
            return data;
        }

        public void setData(ArrayList<PointBean> data) {
            this.data = data;
        }

        public String getSymbolName() {
            return symbolName;
        }

        public void setSymbolName(String symbolName) {
            this.symbolName = symbolName;
        }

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

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }

    public static class PointBean {
        /**
         * Time and value are strings, so whatever format the producer chose reaches the chart
         * unchanged; nothing here parses them or checks the numbers.
         */
        private String time;
        private String value;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
