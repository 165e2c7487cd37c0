/*
 * Request body for writing one register group to several devices, with every value fixed by the
 * constructor. Gson writes commandValues as a JSON object and devices as an array of {sn, type}.
 */
package com.dordatia.operator.httpservice.postParam;

import java.util.HashMap;
import java.util.List;

/** Writes register values (address → value) of one group to the listed devices. */
public class SendGroupRegPost {
    private String groupId;
    private HashMap<String, String> commandValues;
    private List<DevicesEntity> devices;

    public SendGroupRegPost(String groupId, HashMap<String, String> commandValues, List<DevicesEntity> devices) {
        this.groupId = groupId;
        this.commandValues = commandValues;
        this.devices = devices;
    }

    public String getGroupId() { return groupId; }
    public HashMap<String, String> getCommandValues() { return commandValues; }
    public List<DevicesEntity> getDevices() { return devices; }

    public static class DevicesEntity {
        private String sn;
        /**
         * A primitive int, so type is always present in each device entry, even when it is 0.
         */
        private int type;

        public DevicesEntity(String sn, int type) {
            this.sn = sn;
            this.type = type;
        }

        public String getSn() { return sn; }
        public int getType() { return type; }
    }
}
