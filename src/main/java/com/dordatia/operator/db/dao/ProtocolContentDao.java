/*
 * Maps ProtocolContent objects to rows of the PROTOCOL_CONTENT table for greenDAO's AbstractDao,
 * which calls these overrides when it inserts, updates and loads. Writes go through bindValues,
 * which fills statement parameters 1 to 3. Reads go through readEntity, which takes the columns
 * from offset to offset+2 in the order of the Properties ordinals and the CREATE TABLE columns.
 * These orders must be kept in step. The key is the text ID, which the caller supplies.
 */
package com.dordatia.operator.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "PROTOCOL_CONTENT", in the form greenDAO's generator writes it.
 */
public class ProtocolContentDao extends AbstractDao<ProtocolContent, String> {

    /**
     * Same name as the quoted literal in createTable and dropTable; change them together.
     */
    public static final String TABLENAME = "PROTOCOL_CONTENT";

    /**
     * Properties of entity ProtocolContent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark ID as the primary key. Ordinals are cursor positions
         * relative to offset, while statement bind indexes are one higher, so ID binds as
         * parameter 1.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property ProtocolNumber = new Property(1, String.class, "protocolNumber", false, "PROTOCOL_NUMBER");
        public final static Property ProtocolContentPath = new Property(2, String.class, "protocolContentPath", false, "PROTOCOL_CONTENT_PATH");
    }


    public ProtocolContentDao(DaoConfig config) {
        super(config);
    }

    public ProtocolContentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table is already there, so it can
        // be run again safely.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PROTOCOL_CONTENT\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"PROTOCOL_NUMBER\" TEXT ," + // 1: protocolNumber
                "\"PROTOCOL_CONTENT_PATH\" TEXT);"); // 2: protocolContentPath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROTOCOL_CONTENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ProtocolContent entity) {
        // The statement is reused between entities, so bindings are cleared first. A null field is
        // then left unbound and SQLite stores NULL instead of the previous entity's value.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String protocolNumber = entity.getProtocolNumber();
        if (protocolNumber != null) {
            stmt.bindString(2, protocolNumber);
        }

        String protocolContentPath = entity.getProtocolContentPath();
        if (protocolContentPath != null) {
            stmt.bindString(3, protocolContentPath);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, for Android's own SQLiteStatement; keep the
     * two identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ProtocolContent entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String protocolNumber = entity.getProtocolNumber();
        if (protocolNumber != null) {
            stmt.bindString(2, protocolNumber);
        }

        String protocolContentPath = entity.getProtocolContentPath();
        if (protocolContentPath != null) {
            stmt.bindString(3, protocolContentPath);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor: 0 for a plain load, higher
        // when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public ProtocolContent readEntity(Cursor cursor, int offset) {
        ProtocolContent entity = new ProtocolContent( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // protocolNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // protocolContentPath
        );
        return entity;
    }
     
    /**
     * Refills an existing instance in place, so every field is overwritten, a NULL column
     * included.
     */
    @Override
    public void readEntity(Cursor cursor, ProtocolContent entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setProtocolNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProtocolContentPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /**
     * The ID comes from the caller, so the rowId SQLite assigns on insert is ignored and the
     * entity's own ID stays the key.
     */
    @Override
    protected final String updateKeyAfterInsert(ProtocolContent entity, long rowId) {
        return entity.getId();
    }
    
    @Override
    public String getKey(ProtocolContent entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ProtocolContent entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
