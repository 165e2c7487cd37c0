package com.dordatia.operator.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "FIRMWARE_INFO", in the form greenDAO's generator writes it.
 */
public class FirmwareInfoDao extends AbstractDao<FirmwareInfo, String> {

    public static final String TABLENAME = "FIRMWARE_INFO";

    /**
     * Properties of entity FirmwareInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property _id = new Property(0, String.class, "_id", true, "_ID");
        public final static Property FileName = new Property(1, String.class, "fileName", false, "FILE_NAME");
        public final static Property DisplayName = new Property(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property HardwareModel = new Property(3, String.class, "hardwareModel", false, "HARDWARE_MODEL");
        public final static Property FirmwareVersion = new Property(4, String.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        public final static Property Module = new Property(5, String.class, "module", false, "MODULE");
        public final static Property Crc32 = new Property(6, String.class, "crc32", false, "CRC32");
        public final static Property Md5 = new Property(7, String.class, "md5", false, "MD5");
        public final static Property LocalPath = new Property(8, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property FullFilePath = new Property(9, String.class, "fullFilePath", false, "FULL_FILE_PATH");
        public final static Property UploadAt = new Property(10, String.class, "uploadAt", false, "UPLOAD_AT");
        public final static Property DeviceType = new Property(11, Integer.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property ProductCode = new Property(12, String.class, "productCode", false, "PRODUCT_CODE");
        public final static Property FirmwareParameter = new Property(13, String.class, "firmwareParameter", false, "FIRMWARE_PARAMETER");
        public final static Property SetUp = new Property(14, Boolean.class, "setUp", false, "SET_UP");
        public final static Property Description = new Property(15, String.class, "description", false, "DESCRIPTION");
        public final static Property DescriptionEn = new Property(16, String.class, "descriptionEn", false, "DESCRIPTION_EN");
        public final static Property TemplateId = new Property(17, String.class, "templateId", false, "TEMPLATE_ID");
        public final static Property UserId = new Property(18, String.class, "userId", false, "USER_ID");
        public final static Property LastFirmware = new Property(19, Boolean.class, "lastFirmware", false, "LAST_FIRMWARE");
    }


    public FirmwareInfoDao(DaoConfig config) {
        super(config);
    }

    public FirmwareInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FIRMWARE_INFO\" (" + //
                "\"_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: _id
                "\"FILE_NAME\" TEXT ," + // 1: fileName
                "\"DISPLAY_NAME\" TEXT ," + // 2: displayName
                "\"HARDWARE_MODEL\" TEXT ," + // 3: hardwareModel
                "\"FIRMWARE_VERSION\" TEXT ," + // 4: firmwareVersion
                "\"MODULE\" TEXT ," + // 5: module
                "\"CRC32\" TEXT ," + // 6: crc32
                "\"MD5\" TEXT ," + // 7: md5
                "\"LOCAL_PATH\" TEXT ," + // 8: localPath
                "\"FULL_FILE_PATH\" TEXT ," + // 9: fullFilePath
                "\"UPLOAD_AT\" TEXT ," + // 10: uploadAt
                "\"DEVICE_TYPE\" INTEGER ," + // 11: deviceType
                "\"PRODUCT_CODE\" TEXT ," + // 12: productCode
                "\"FIRMWARE_PARAMETER\" TEXT ," + // 13: firmwareParameter
                "\"SET_UP\" INTEGER ," + // 14: setUp
                "\"DESCRIPTION\" TEXT ," + // 15: description
                "\"DESCRIPTION_EN\" TEXT ," + // 16: descriptionEn
                "\"TEMPLATE_ID\" TEXT ," + // 17: templateId
                "\"USER_ID\" TEXT ," + // 18: userId
                "\"LAST_FIRMWARE\" INTEGER);"); // 19: lastFirmware
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FIRMWARE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FirmwareInfo entity) {
        stmt.clearBindings();

        String idKey = entity.get_id();
        if (idKey != null) {
            stmt.bindString(1, idKey);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(2, fileName);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }

        String hardwareModel = entity.getHardwareModel();
        if (hardwareModel != null) {
            stmt.bindString(4, hardwareModel);
        }

        String firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindString(5, firmwareVersion);
        }

        String module = entity.getModule();
        if (module != null) {
            stmt.bindString(6, module);
        }

        String crc32 = entity.getCrc32();
        if (crc32 != null) {
            stmt.bindString(7, crc32);
        }

        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(8, md5);
        }

        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(9, localPath);
        }

        String fullFilePath = entity.getFullFilePath();
        if (fullFilePath != null) {
            stmt.bindString(10, fullFilePath);
        }

        String uploadAt = entity.getUploadAt();
        if (uploadAt != null) {
            stmt.bindString(11, uploadAt);
        }

        Integer deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindLong(12, deviceType);
        }

        String productCode = entity.getProductCode();
        if (productCode != null) {
            stmt.bindString(13, productCode);
        }

        String firmwareParameter = entity.getFirmwareParameter();
        if (firmwareParameter != null) {
            stmt.bindString(14, firmwareParameter);
        }

        Boolean setUp = entity.getSetUp();
        if (setUp != null) {
            stmt.bindLong(15, setUp ? 1L: 0L);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(16, description);
        }

        String descriptionEn = entity.getDescriptionEn();
        if (descriptionEn != null) {
            stmt.bindString(17, descriptionEn);
        }

        String templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindString(18, templateId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(19, userId);
        }

        Boolean lastFirmware = entity.getLastFirmware();
        if (lastFirmware != null) {
            stmt.bindLong(20, lastFirmware ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FirmwareInfo entity) {
        stmt.clearBindings();

        String idKey = entity.get_id();
        if (idKey != null) {
            stmt.bindString(1, idKey);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(2, fileName);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }

        String hardwareModel = entity.getHardwareModel();
        if (hardwareModel != null) {
            stmt.bindString(4, hardwareModel);
        }

        String firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindString(5, firmwareVersion);
        }

        String module = entity.getModule();
        if (module != null) {
            stmt.bindString(6, module);
        }

        String crc32 = entity.getCrc32();
        if (crc32 != null) {
            stmt.bindString(7, crc32);
        }

        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(8, md5);
        }

        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(9, localPath);
        }

        String fullFilePath = entity.getFullFilePath();
        if (fullFilePath != null) {
            stmt.bindString(10, fullFilePath);
        }

        String uploadAt = entity.getUploadAt();
        if (uploadAt != null) {
            stmt.bindString(11, uploadAt);
        }

        Integer deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindLong(12, deviceType);
        }

        String productCode = entity.getProductCode();
        if (productCode != null) {
            stmt.bindString(13, productCode);
        }

        String firmwareParameter = entity.getFirmwareParameter();
        if (firmwareParameter != null) {
            stmt.bindString(14, firmwareParameter);
        }

        Boolean setUp = entity.getSetUp();
        if (setUp != null) {
            stmt.bindLong(15, setUp ? 1L: 0L);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(16, description);
        }

        String descriptionEn = entity.getDescriptionEn();
        if (descriptionEn != null) {
            stmt.bindString(17, descriptionEn);
        }

        String templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindString(18, templateId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(19, userId);
        }

        Boolean lastFirmware = entity.getLastFirmware();
        if (lastFirmware != null) {
            stmt.bindLong(20, lastFirmware ? 1L: 0L);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public FirmwareInfo readEntity(Cursor cursor, int offset) {
        FirmwareInfo entity = new FirmwareInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fileName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // displayName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // hardwareModel
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // firmwareVersion
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // module
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // crc32
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // md5
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // localPath
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // fullFilePath
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // uploadAt
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // deviceType
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // productCode
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // firmwareParameter
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // setUp
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // description
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // descriptionEn
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // templateId
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // userId
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0 // lastFirmware
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FirmwareInfo entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFileName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHardwareModel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFirmwareVersion(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setModule(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCrc32(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMd5(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLocalPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFullFilePath(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUploadAt(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDeviceType(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setProductCode(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setFirmwareParameter(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSetUp(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setDescription(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDescriptionEn(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setTemplateId(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setUserId(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLastFirmware(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
     }
    
    @Override
    protected final String updateKeyAfterInsert(FirmwareInfo entity, long rowId) {
        return entity.get_id();
    }
    
    @Override
    public String getKey(FirmwareInfo entity) {
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FirmwareInfo entity) {
        return entity.get_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
