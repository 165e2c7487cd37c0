/*
 * Maps Protocols objects to rows of the PROTOCOLS table for greenDAO's AbstractDao, which calls
 * bindValues for writes and readKey and readEntity for loads. Eight columns keep one fixed order,
 * shared by Properties, createTable, both bindValues overloads and both readEntity methods: ID is
 * at 0 and SAME_PRODUCT_PROTOCOLS is at 7, with bind indexes one higher. Three fields change type
 * on the way. updateAt is stored as epoch milliseconds, defaultVersion as 1 or 0, and
 * sameProductProtocols as JSON text through the converter field. The primary key is the text ID,
 * which the caller supplies.
 */
package com.dordatia.operator.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import java.util.Date;
import java.util.List;

/**
 * DAO for table "PROTOCOLS", in the form greenDAO's generator writes it.
 */
public class ProtocolsDao extends AbstractDao<Protocols, String> {

    public static final String TABLENAME = "PROTOCOLS";

    /**
     * Properties of entity Protocols.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property ProtocolNumber = new Property(1, String.class, "protocolNumber", false, "PROTOCOL_NUMBER");
        public final static Property ProtocolName = new Property(2, String.class, "protocolName", false, "PROTOCOL_NAME");
        public final static Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        /**
         * Declared as Date although the column is INTEGER; the bind and read methods convert to
         * and from milliseconds.
         */
        public final static Property UpdateAt = new Property(4, Date.class, "updateAt", false, "UPDATE_AT");
        public final static Property DefaultVersion = new Property(5, Boolean.class, "defaultVersion", false, "DEFAULT_VERSION");
        public final static Property SuitModels = new Property(6, String.class, "suitModels", false, "SUIT_MODELS");
        /**
         * Declared as String because the column holds the list's JSON text, not the list itself.
         */
        public final static Property SameProductProtocols = new Property(7, String.class, "sameProductProtocols", false, "SAME_PRODUCT_PROTOCOLS");
    }

    /**
     * One converter shared by every bind and read in this DAO; it turns the sameProductProtocols
     * list into JSON text and back.
     */
    private final Protocols.SameProductProtocolsConverter sameProductProtocolsConverter = new Protocols.SameProductProtocolsConverter();

    public ProtocolsDao(DaoConfig config) {
        super(config);
    }

    public ProtocolsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes a repeated creation a no-op instead of an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PROTOCOLS\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"PROTOCOL_NUMBER\" TEXT ," + // 1: protocolNumber
                "\"PROTOCOL_NAME\" TEXT ," + // 2: protocolName
                "\"DISPLAY_NAME\" TEXT ," + // 3: displayName
                "\"UPDATE_AT\" INTEGER ," + // 4: updateAt
                "\"DEFAULT_VERSION\" INTEGER ," + // 5: defaultVersion
                "\"SUIT_MODELS\" TEXT ," + // 6: suitModels
                "\"SAME_PRODUCT_PROTOCOLS\" TEXT);"); // 7: sameProductProtocols
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists, dropping a table that is not there raises no error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROTOCOLS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Protocols entity) {
        // The statement is reused, so old bindings are cleared. Any null field then stays unbound
        // and is stored as NULL.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String protocolNumber = entity.getProtocolNumber();
        if (protocolNumber != null) {
            stmt.bindString(2, protocolNumber);
        }

        String protocolName = entity.getProtocolName();
        if (protocolName != null) {
            stmt.bindString(3, protocolName);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }

        Date updateAt = entity.getUpdateAt();
        if (updateAt != null) {
            // Stored as milliseconds since the epoch; for example, a Date one second after the
            // epoch becomes 1000.
            stmt.bindLong(5, updateAt.getTime());
        }

        Boolean defaultVersion = entity.getDefaultVersion();
        if (defaultVersion != null) {
            // SQLite has no boolean type. true is stored as 1, false as 0 and null as NULL, so all
            // three states survive.
            stmt.bindLong(6, defaultVersion ? 1L: 0L);
        }

        String suitModels = entity.getSuitModels();
        if (suitModels != null) {
            stmt.bindString(7, suitModels);
        }

        List<Protocols.SameProductProtocolBean> sameProductProtocols = entity.getSameProductProtocols();
        if (sameProductProtocols != null) {
            // The list goes through the converter as JSON text; an empty list is bound as "[]",
            // not NULL.
            stmt.bindString(8, sameProductProtocolsConverter.convertToDatabaseValue(sameProductProtocols));
        }
    }

    /**
     * Mirrors the DatabaseStatement overload for Android's SQLiteStatement; any change to columns
     * or conversions must be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Protocols entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String protocolNumber = entity.getProtocolNumber();
        if (protocolNumber != null) {
            stmt.bindString(2, protocolNumber);
        }

        String protocolName = entity.getProtocolName();
        if (protocolName != null) {
            stmt.bindString(3, protocolName);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }

        Date updateAt = entity.getUpdateAt();
        if (updateAt != null) {
            stmt.bindLong(5, updateAt.getTime());
        }

        Boolean defaultVersion = entity.getDefaultVersion();
        if (defaultVersion != null) {
            stmt.bindLong(6, defaultVersion ? 1L: 0L);
        }

        String suitModels = entity.getSuitModels();
        if (suitModels != null) {
            stmt.bindString(7, suitModels);
        }

        List<Protocols.SameProductProtocolBean> sameProductProtocols = entity.getSameProductProtocols();
        if (sameProductProtocols != null) {
            stmt.bindString(8, sameProductProtocolsConverter.convertToDatabaseValue(sameProductProtocols));
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Protocols readEntity(Cursor cursor, int offset) {
        // Columns are read in their fixed order starting at offset. Each NULL column becomes a
        // null field, so a missing date or flag stays null rather than becoming 0 or false.
        // defaultVersion is read with getShort, and any nonzero value counts as true.
        Protocols entity = new Protocols( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // protocolNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // protocolName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // displayName
            cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // updateAt
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // defaultVersion
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // suitModels
            cursor.isNull(offset + 7) ? null : sameProductProtocolsConverter.convertToEntityProperty(cursor.getString(offset + 7)) // sameProductProtocols
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing instance, using the same conversions as the
     * constructor path above.
     */
    @Override
    public void readEntity(Cursor cursor, Protocols entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setProtocolNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProtocolName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplayName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUpdateAt(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setDefaultVersion(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setSuitModels(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // NULL stays a null list; otherwise the converter parses the text back into beans.
        entity.setSameProductProtocols(cursor.isNull(offset + 7) ? null : sameProductProtocolsConverter.convertToEntityProperty(cursor.getString(offset + 7)));
     }
    
    /**
     * The ID comes from the caller, so the rowId SQLite assigns on insert is not used as the key.
     */
    @Override
    protected final String updateKeyAfterInsert(Protocols entity, long rowId) {
        return entity.getId();
    }
    
    @Override
    public String getKey(Protocols entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Protocols entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
