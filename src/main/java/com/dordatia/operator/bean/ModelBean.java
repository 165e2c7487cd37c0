/*
 * Describes one register group of a device model as the cloud sends it, and how each of its
 * registers is edited. ModelBean holds the group's id, display name and register map. Each
 * RegisterMapEntity carries one register's editing rules, and its ValueRangeEntity list gives the
 * allowed ranges of the shown value. All three classes implement Serializable, which Java
 * serialization of a whole group needs, because every object reached from its fields must be
 * serializable too.
 */
package com.dordatia.operator.bean;

import com.dordatia.operator.bean.protocol.RegisterBean;

import java.io.Serializable;
import java.util.List;

/**
 * A Modbus register group of a device model on the cloud, with the registers it maps.
 */
public class ModelBean implements Serializable {
    private String id;
    private String name;
    /**
     * No default list: it stays null until setRegisterMap is called.
     */
    private List<RegisterMapEntity> registerMap;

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

    public List<RegisterMapEntity> getRegisterMap() {
        return registerMap;
    }

    public void setRegisterMap(List<RegisterMapEntity> registerMap) {
        this.registerMap = registerMap;
    }

    /**
     * Maps a null name to "" so toString never returns null.
     */
    @Override
    public String toString() {
        // Shown as the entry of a spinner.
        return name == null ? "" : name;
    }

    /**
     * How one register is edited: value type ("SDEC" number or "ENUM"), name, units, enum choices,
     * allowed ranges and the scale factor of the raw value.
     */
    public static class RegisterMapEntity implements Serializable {
        private String type;
        private String name;
        private String units;
        private List<RegisterBean.EnumValue> enumValues;
        private List<ValueRangeEntity> valueRange;
        /**
         * Starts at 1 and neither constructor sets it, so an entity built with the five-argument
         * constructor keeps factor 1 until setScaleFactor changes it.
         */
        private float scaleFactor = 1f;

        public RegisterMapEntity() {
        }

        /**
         * Stores the two lists as passed, so later changes the caller makes to them show up here
         * too.
         */
        public RegisterMapEntity(String type, String name, String units,
                                 List<RegisterBean.EnumValue> enumValues, List<ValueRangeEntity> valueRange) {
            this.type = type;
            this.name = name;
            this.units = units;
            this.enumValues = enumValues;
            this.valueRange = valueRange;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUnits() {
            return units;
        }

        public void setUnits(String units) {
            this.units = units;
        }

        public List<RegisterBean.EnumValue> getEnumValues() {
            return enumValues;
        }

        public void setEnumValues(List<RegisterBean.EnumValue> enumValues) {
            this.enumValues = enumValues;
        }

        public List<ValueRangeEntity> getValueRange() {
            return valueRange;
        }

        public void setValueRange(List<ValueRangeEntity> valueRange) {
            this.valueRange = valueRange;
        }

        public float getScaleFactor() {
            return scaleFactor;
        }

        public void setScaleFactor(float scaleFactor) {
            this.scaleFactor = scaleFactor;
        }

        /** An allowed range of the shown value. */
        public static class ValueRangeEntity implements Serializable {
            /**
             * Both bounds read 0 until set, so a range whose setters were never called is the
             * single point 0.
             */
            private float minValue;
            private float maxValue;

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
        }
    }
}
