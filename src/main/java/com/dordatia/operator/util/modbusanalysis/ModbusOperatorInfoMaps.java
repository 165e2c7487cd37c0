package com.dordatia.operator.util.modbusanalysis;

import java.util.HashMap;

/**
 * Settings read from the screenless inverter, by name ("GRID_STANDARD", "NEUTRAL_LINE",
 * "PV_CONNECTION", "BAUD_RATE", "RS485_MODBUS", "DEVICE_TYPE", "DEVICE_TYPE_NUMBER", "V0X2B1B", ...),
 * values as decimal or hex text as the screens store them.
 */
public class ModbusOperatorInfoMaps {
    private final HashMap<String, String> maps = new HashMap<>();

    public HashMap<String, String> getMaps() {
        return maps;
    }

    public void setMap(String key, String value) {
        maps.put(key, value);
    }
}
