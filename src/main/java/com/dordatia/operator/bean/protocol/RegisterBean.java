package com.dordatia.operator.bean.protocol;

import com.dordatia.operator.common.CommonUtil;

import java.io.Serializable;
import java.util.List;

/**
 * One register of a device protocol, read from the protocol content JSON. type tells how its hex
 * value is shown: "1" unsigned, "2" signed (size 2 or 4), "3" hex string, "4" time, "5" enum,
 * "6" IP, "7" ASCII, "9" hex time fields. rw holds "R", "W" or "RW". offset is the scale factor of
 * numeric values. readOne/readMultiple/writeOne/writeMultiple are the Modbus function codes for
 * one or several registers. value is what the screens show, originalValue the hex read last.
 */
public class RegisterBean implements Serializable {
    private String id;
    private int startAddr;
    private String startAddrHex;
    private Integer size;
    private String name;
    private String type;
    private String rw;
    private String value;
    private String originalValue;
    private String valueOfEnumIndex;
    private String units;
    private String formattedUnit;
    private Double offset;
    private List<EnumValue> enumValues;
    private List<EnumValue> writeValues;
    private List<Range> valueRange;
    private Boolean share;
    private int[] index;
    private String readOne;
    private String readMultiple;
    private String writeOne;
    private String writeMultiple;
    private boolean error;
    private boolean change;
    private String registerId;
    private int rangeType;
    private String appFieldTagName;
    private boolean secondaryAuthority;
    private String secondaryAuthorityRW;
    private List<OptionsBean> options;
    private List<BitValue> bitValue;

    /**
     * The name of one state of one bit of a bit-field register: bit is the bit number and value
     * "0" or "1", both as decimal strings; name is the Chinese name, enName the English one.
     */
    public static class BitValue implements Serializable {
        private String bit;
        private String value;
        private String name;
        private String enName;

        public String getBit() {
            return bit;
        }

        public void setBit(String bit) {
            this.bit = bit;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEnName() {
            return enName;
        }

        public void setEnName(String enName) {
            this.enName = enName;
        }

        /** The Chinese name under a Chinese locale, otherwise the English one when there is one. */
        public String getNameOfCurrentLanguage() {
            if (CommonUtil.languageIsChinese() || enName == null || enName.isEmpty()) {
                return name;
            }
            return enName;
        }
    }

    /** One choice of an enum register: name shown, value as a decimal string. */
    public static class EnumValue implements Serializable {
        private String name;
        private String value;

        public EnumValue() {
        }

        public EnumValue(String name, String value) {
            this.name = name;
            this.value = value;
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
    }

    /**
     * An allowed value range. tempMinValue/tempMaxValue hold a range scaled at run time from a
     * register it depends on (rangeType 1); Float.MIN_VALUE/Float.MAX_VALUE when not set, as the screens test.
     */
    public static class Range implements Serializable {
        private float minValue;
        private float maxValue;
        private Float tempMinValue = Float.MIN_VALUE;
        private Float tempMaxValue = Float.MAX_VALUE;

        public float getMinValue() {
            return minValue;
        }

        public void setMinValue(float minValue) {
            this.minValue = minValue;
        }

        public float getMaxValue() {
            return maxValue;
        }

        public void setMaxValue(float maxValue) {
            this.maxValue = maxValue;
        }

        public Float getTempMinValue() {
            return tempMinValue;
        }

        public void setTempMinValue(Float tempMinValue) {
            this.tempMinValue = tempMinValue;
        }

        public Float getTempMaxValue() {
            return tempMaxValue;
        }

        public void setTempMaxValue(Float tempMaxValue) {
            this.tempMaxValue = tempMaxValue;
        }
    }

    /**
     * A condition for showing the register: the register at address (hex) must hold value (hex).
     */
    public static class OptionsBean implements Serializable {
        private String address;
        private String value;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStartAddr() {
        return startAddr;
    }

    public void setStartAddr(int startAddr) {
        this.startAddr = startAddr;
    }

    public String getStartAddrHex() {
        return startAddrHex;
    }

    public void setStartAddrHex(String startAddrHex) {
        this.startAddrHex = startAddrHex;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRw() {
        return rw;
    }

    public void setRw(String rw) {
        this.rw = rw;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getValueOfEnumIndex() {
        return valueOfEnumIndex;
    }

    public void setValueOfEnumIndex(String valueOfEnumIndex) {
        this.valueOfEnumIndex = valueOfEnumIndex;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getFormattedUnit() {
        return formattedUnit;
    }

    public void setFormattedUnit(String formattedUnit) {
        this.formattedUnit = formattedUnit;
    }

    public Double getOffset() {
        return offset;
    }

    public void setOffset(Double offset) {
        this.offset = offset;
    }

    public List<EnumValue> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(List<EnumValue> enumValues) {
        this.enumValues = enumValues;
    }

    public List<EnumValue> getWriteValues() {
        return writeValues;
    }

    public void setWriteValues(List<EnumValue> writeValues) {
        this.writeValues = writeValues;
    }

    public List<Range> getValueRange() {
        return valueRange;
    }

    public void setValueRange(List<Range> valueRange) {
        this.valueRange = valueRange;
    }

    /** Whether several device ids share this register; index then lists their positions. */
    public boolean getShare() {
        return share != null && share;
    }

    public void setShare(Boolean share) {
        this.share = share;
    }

    public int[] getIndex() {
        return index;
    }

    public void setIndex(int[] index) {
        this.index = index;
    }

    public String getReadOne() {
        return readOne;
    }

    public void setReadOne(String readOne) {
        this.readOne = readOne;
    }

    public String getReadMultiple() {
        return readMultiple;
    }

    public void setReadMultiple(String readMultiple) {
        this.readMultiple = readMultiple;
    }

    public String getWriteOne() {
        return writeOne;
    }

    public void setWriteOne(String writeOne) {
        this.writeOne = writeOne;
    }

    public String getWriteMultiple() {
        return writeMultiple;
    }

    public void setWriteMultiple(String writeMultiple) {
        this.writeMultiple = writeMultiple;
    }

    public boolean getError() {
        return error;
    }

    /** Same as getError, for Kotlin's isError property. */
    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean getChange() {
        return change;
    }

    /** Same as getChange, for Kotlin's isChange property. */
    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public String getRegisterId() {
        return registerId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public String getAppFieldTagName() {
        return appFieldTagName;
    }

    public void setAppFieldTagName(String appFieldTagName) {
        this.appFieldTagName = appFieldTagName;
    }

    public boolean isSecondaryAuthority() {
        return secondaryAuthority;
    }

    public void setSecondaryAuthority(boolean secondaryAuthority) {
        this.secondaryAuthority = secondaryAuthority;
    }

    public String getSecondaryAuthorityRW() {
        return secondaryAuthorityRW;
    }

    public void setSecondaryAuthorityRW(String secondaryAuthorityRW) {
        this.secondaryAuthorityRW = secondaryAuthorityRW;
    }

    public List<OptionsBean> getOptions() {
        return options;
    }

    public void setOptions(List<OptionsBean> options) {
        this.options = options;
    }

    public List<BitValue> getBitValue() {
        return bitValue;
    }

    public void setBitValue(List<BitValue> bitValue) {
        this.bitValue = bitValue;
    }
}
