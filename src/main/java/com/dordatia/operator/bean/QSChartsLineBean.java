/*
 * Describes one chart series that MyChartBean bundles into the JSON for the web chart. Two getter
 * and setter pairs share the xType field, so either spelling reads or writes the same value.
 */
package com.dordatia.operator.bean;

import java.util.ArrayList;

/** One series of the web chart: chart type, y unit, x axis type, points and category labels. */
public class QSChartsLineBean {
    private String lineType;
    private String line_YType;
    private String xType;
    /**
     * Typed Object, so each point is kept in whatever form the caller added it; both lists start
     * empty rather than null.
     */
    private ArrayList<Object> lineData = new ArrayList<>();
    private ArrayList<String> categoryXArray = new ArrayList<>();
    /**
     * Series name; null until set.
     */
    private String name;

    public String getLineType() {
        return lineType;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }

    public String getLine_YType() {
        return line_YType;
    }

    public void setLine_YType(String line_YType) {
        this.line_YType = line_YType;
    }

    public String getxType() {
        return xType;
    }

    public void setxType(String xType) {
        this.xType = xType;
    }

    /** Same as getxType; Kotlin reads it as the property xType. */
    public String getXType() {
        return xType;
    }

    /**
     * Writes the same field as setxType, so whichever of the two is called last wins.
     */
    public void setXType(String xType) {
        this.xType = xType;
    }

    public ArrayList<Object> getLineData() {
        return lineData;
    }

    public void setLineData(ArrayList<Object> lineData) {
        this.lineData = lineData;
    }

    public ArrayList<String> getCategoryXArray() {
        return categoryXArray;
    }

    public void setCategoryXArray(ArrayList<String> categoryXArray) {
        this.categoryXArray = categoryXArray;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
