package com.dordatia.operator.db.dao;

import java.io.Serializable;

/**
 * Entity mapped to table "FIRMWARE_INFO". The key _id is crc32 + hardwareModel + userId (see
 * FirmwareRepository). Gson reads the same fields from the cloud firmware lists.
 */
public class FirmwareInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String _id;
    private String fileName;
    private String displayName;
    private String hardwareModel;
    private String firmwareVersion;
    private String module;
    private String crc32;
    private String md5;
    private String localPath;
    private String fullFilePath;
    private String uploadAt;
    private Integer deviceType;
    private String productCode;
    private String firmwareParameter;
    private Boolean setUp;
    private String description;
    private String descriptionEn;
    private String templateId;
    private String userId;
    private Boolean lastFirmware;

    /** Selection mark of the lists; not stored. */
    private transient boolean check;

    public FirmwareInfo() {
    }

    public FirmwareInfo(String _id) {
        this._id = _id;
    }

    public FirmwareInfo(String _id, String fileName, String displayName, String hardwareModel, String firmwareVersion,
                        String module, String crc32, String md5, String localPath, String fullFilePath, String uploadAt,
                        Integer deviceType, String productCode, String firmwareParameter, Boolean setUp, String description,
                        String descriptionEn, String templateId, String userId, Boolean lastFirmware) {
        this._id = _id;
        this.fileName = fileName;
        this.displayName = displayName;
        this.hardwareModel = hardwareModel;
        this.firmwareVersion = firmwareVersion;
        this.module = module;
        this.crc32 = crc32;
        this.md5 = md5;
        this.localPath = localPath;
        this.fullFilePath = fullFilePath;
        this.uploadAt = uploadAt;
        this.deviceType = deviceType;
        this.productCode = productCode;
        this.firmwareParameter = firmwareParameter;
        this.setUp = setUp;
        this.description = description;
        this.descriptionEn = descriptionEn;
        this.templateId = templateId;
        this.userId = userId;
        this.lastFirmware = lastFirmware;
    }

    public String get_id() { return _id; }
    public void set_id(String _id) { this._id = _id; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getHardwareModel() { return hardwareModel; }
    public void setHardwareModel(String hardwareModel) { this.hardwareModel = hardwareModel; }

    public String getFirmwareVersion() { return firmwareVersion; }
    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }

    public String getModule() { return module; }
    public void setModule(String module) { this.module = module; }

    public String getCrc32() { return crc32; }
    public void setCrc32(String crc32) { this.crc32 = crc32; }

    public String getMd5() { return md5; }
    public void setMd5(String md5) { this.md5 = md5; }

    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }

    public String getFullFilePath() { return fullFilePath; }
    public void setFullFilePath(String fullFilePath) { this.fullFilePath = fullFilePath; }

    public String getUploadAt() { return uploadAt; }
    public void setUploadAt(String uploadAt) { this.uploadAt = uploadAt; }

    public Integer getDeviceType() { return deviceType; }
    public void setDeviceType(Integer deviceType) { this.deviceType = deviceType; }

    public String getProductCode() { return productCode; }
    public void setProductCode(String productCode) { this.productCode = productCode; }

    public String getFirmwareParameter() { return firmwareParameter; }
    public void setFirmwareParameter(String firmwareParameter) { this.firmwareParameter = firmwareParameter; }

    public Boolean getSetUp() { return setUp; }
    public void setSetUp(Boolean setUp) { this.setUp = setUp; }
    /** True only when the upgrade parameters are set up; null counts as not set up. */
    public boolean isSetUp() { return setUp != null && setUp; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getDescriptionEn() { return descriptionEn; }
    public void setDescriptionEn(String descriptionEn) { this.descriptionEn = descriptionEn; }

    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public Boolean getLastFirmware() { return lastFirmware; }
    public void setLastFirmware(Boolean lastFirmware) { this.lastFirmware = lastFirmware; }

    public boolean isCheck() { return check; }
    public boolean getCheck() { return check; }
    public void setCheck(boolean check) { this.check = check; }
}
