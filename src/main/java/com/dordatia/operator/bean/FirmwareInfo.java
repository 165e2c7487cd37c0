/*
 * Wraps the list of FirmBean entries, which is null until set. Each FirmBean has string fields
 * that are null when absent and an upload time held as a primitive long, which reads 0 when
 * absent.
 */
package com.dordatia.operator.bean;

import java.util.List;

/** Firmware files on the cloud (not the database entity db.dao.FirmwareInfo). */
public class FirmwareInfo {
    private List<FirmBean> firmwares;

    public List<FirmBean> getFirmwares() {
        return firmwares;
    }

    public void setFirmwares(List<FirmBean> firmwares) {
        this.firmwares = firmwares;
    }

    /** One firmware file: id, file name, upload time (ms), version and hardware model. */
    public static class FirmBean {
        private String id;
        private String fileName;
        /**
         * A long because millisecond values soon pass the int range: 2^31 ms is only about 24.8
         * days.
         */
        private long uploadAt;
        private String firmwareVersion;
        private String hardwareModel;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public long getUploadAt() {
            return uploadAt;
        }

        public void setUploadAt(long uploadAt) {
            this.uploadAt = uploadAt;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public String getHardwareModel() {
            return hardwareModel;
        }

        public void setHardwareModel(String hardwareModel) {
            this.hardwareModel = hardwareModel;
        }
    }
}
