/*
 * Describes one device register: its id and names, access mode, data type, unit and current value
 * as strings, plus lists of maps for enum labels, writable choices and allowed ranges. It is
 * Serializable so a register can be passed whole between components. The lists and maps are typed
 * only as List and Map, so serialization succeeds only if the concrete collections stored are
 * serializable too.
 */
package com.dordatia.g3.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** A register: rw holds "r"/"w"; enumValues/writeValues are name/enName/value maps, valueRange minValue/maxValue maps. */
public class NewRegisterBean implements Serializable {

    private String id;
    private String name;
    private String cnName;
    /**
     * A string such as "r" or "w"; no other value is rejected here.
     */
    private String rw;
    private String type;
    private String units;
    private String value;
    /**
     * Null until set, unlike the lists in the other beans, which start empty, so callers must
     * check it before iterating.
     */
    private List<Map<String, String>> enumValues;
    private List<Map<String, String>> writeValues;
    /**
     * Values are Object, unlike the other two lists, so minValue and maxValue may be any type, for
     * example a Double or a String, and must be converted before comparing.
     */
    private List<Map<String, Object>> valueRange;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCnName() {
        return cnName;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public String getRw() {
        return rw;
    }

    public void setRw(String rw) {
        this.rw = rw;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<Map<String, String>> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(List<Map<String, String>> enumValues) {
        this.enumValues = enumValues;
    }

    public List<Map<String, String>> getWriteValues() {
        return writeValues;
    }

    public void setWriteValues(List<Map<String, String>> writeValues) {
        this.writeValues = writeValues;
    }

    public List<Map<String, Object>> getValueRange() {
        return valueRange;
    }

    public void setValueRange(List<Map<String, Object>> valueRange) {
        this.valueRange = valueRange;
    }
}
