package com.dordatia.operator.bean;

import java.io.Serializable;

/**
 * One row of the FlexGateway configuration screens: a name and its value, with an optional second
 * value (valueTwo). type colours the value (0 normal, 1 warning, 2 good); nameType 1 marks a
 * device-id row. Rows from a Modbus-id scan have scan set, the id scanned and the model found as
 * title. key names a row that is looked up again later (e.g. the status row).
 */
public class NewConfigFlexGatewayIndexBean implements Serializable {
    private String key;
    private String name;
    private String value;
    private CharSequence valueTwo;
    private int type;
    private int nameType;
    private String title;
    private int id;
    private boolean scan;
    private boolean indexScan;
    private boolean show;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public CharSequence getValueTwo() {
        return valueTwo;
    }

    public void setValueTwo(CharSequence valueTwo) {
        this.valueTwo = valueTwo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNameType() {
        return nameType;
    }

    public void setNameType(int nameType) {
        this.nameType = nameType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getScan() {
        return scan;
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }

    public boolean isIndexScan() {
        return indexScan;
    }

    public void setIndexScan(boolean indexScan) {
        this.indexScan = indexScan;
    }

    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
