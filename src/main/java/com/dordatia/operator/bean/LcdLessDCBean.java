/*
 * A row has three fixed slots, and name N pairs with value N for N from 0 to 2. A row with fewer
 * pairs leaves its unused slots null, and nothing here checks that a name has a matching value.
 */
package com.dordatia.operator.bean;

/** One row of the PV-string table of a no-LCD inverter: three name/value pairs. */
public class LcdLessDCBean {
    private String name0;
    private String name1;
    private String name2;
    private String value0;
    private String value1;
    private String value2;

    public String getName0() {
        return name0;
    }

    public void setName0(String name0) {
        this.name0 = name0;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getValue0() {
        return value0;
    }

    public void setValue0(String value0) {
        this.value0 = value0;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }
}
