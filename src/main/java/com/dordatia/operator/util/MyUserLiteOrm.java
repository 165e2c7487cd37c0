package com.dordatia.operator.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordatia.operator.model.AgentModel;
import com.dordatia.operator.model.CloneGatewayModel;
import com.dordatia.operator.model.ResetFactoryModel;
import com.dordatia.operator.model.ToInstallModel;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The installer's local records (installs to upload, gateway factory resets to report, known
 * agents, cloned gateways, command logs), kept in a small SQLite database. Each record is one row
 * of its class: the row id is the record's id (getId/setId), the record itself is stored as JSON.
 */
public class MyUserLiteOrm {

    private static final String DB_NAME = "user_lite.db";

    private static volatile MyUserLiteOrm instance;

    private final LiteStore liteOrm;

    private MyUserLiteOrm(Context context) {
        liteOrm = new LiteStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static MyUserLiteOrm getInstance(Context context) {
        if (instance == null) {
            synchronized (MyUserLiteOrm.class) {
                if (instance == null) {
                    if (context == null) {
                        throw new IllegalArgumentException("MyUserLiteOrm needs a context the first time");
                    }
                    instance = new MyUserLiteOrm(context);
                }
            }
        }
        return instance;
    }

    /** The store: save, insert, update and delete single records. */
    public LiteStore getLiteOrm() {
        return liteOrm;
    }

    public List<ToInstallModel> getToInstallList() {
        return liteOrm.query(ToInstallModel.class);
    }

    public List<AgentModel> getAgentModelList() {
        return liteOrm.query(AgentModel.class);
    }

    public List<CloneGatewayModel> getCloneGatewayList() {
        return liteOrm.query(CloneGatewayModel.class);
    }

    public List<ResetFactoryModel> getRestFactoryList() {
        return liteOrm.query(ResetFactoryModel.class);
    }

    /**
     * Records of any class with a long id (getId/setId). An id of 0 means "not stored yet":
     * insert and save give the record the id of its new row.
     */
    public static class LiteStore extends SQLiteOpenHelper {
        private static final int VERSION = 1;
        private static final String TABLE = "records";

        private final Gson gson = new Gson();

        LiteStore(Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " kind TEXT NOT NULL, body TEXT NOT NULL)");
            db.execSQL("CREATE INDEX records_kind ON " + TABLE + " (kind)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // one version so far
        }

        /** Stores the record as a new row; returns its id (-1 when it could not be stored). */
        public synchronized long insert(Object record) {
            if (record == null) {
                return -1;
            }
            ContentValues values = new ContentValues();
            values.put("kind", kindOf(record));
            values.put("body", gson.toJson(record));
            long id = getWritableDatabase().insert(TABLE, null, values);
            if (id > 0) {
                setId(record, id);
            }
            return id;
        }

        /** Updates the record's row, or stores it as a new one when it has none yet. */
        public synchronized long save(Object record) {
            if (record == null) {
                return -1;
            }
            long id = getId(record);
            if (id > 0 && update(record) > 0) {
                return id;
            }
            return insert(record);
        }

        /** Writes the record over its row; returns the number of rows changed (0 or 1). */
        public synchronized int update(Object record) {
            if (record == null) {
                return 0;
            }
            long id = getId(record);
            if (id <= 0) {
                return 0;
            }
            ContentValues values = new ContentValues();
            values.put("body", gson.toJson(record));
            return getWritableDatabase().update(TABLE, values, "id = ? AND kind = ?",
                    new String[]{String.valueOf(id), kindOf(record)});
        }

        /** Removes the record's row; returns the number of rows removed (0 or 1). */
        public synchronized int delete(Object record) {
            if (record == null) {
                return 0;
            }
            long id = getId(record);
            if (id <= 0) {
                return 0;
            }
            return getWritableDatabase().delete(TABLE, "id = ? AND kind = ?",
                    new String[]{String.valueOf(id), kindOf(record)});
        }

        /** All records of a class, oldest first. */
        public synchronized <T> List<T> query(Class<T> type) {
            List<T> list = new ArrayList<>();
            try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "body"},
                    "kind = ?", new String[]{type.getName()}, null, null, "id ASC")) {
                while (cursor.moveToNext()) {
                    T record;
                    try {
                        record = gson.fromJson(cursor.getString(1), type);
                    } catch (RuntimeException e) {
                        continue;
                    }
                    if (record != null) {
                        setId(record, cursor.getLong(0));
                        list.add(record);
                    }
                }
            }
            return list;
        }

        private static String kindOf(Object record) {
            return record.getClass().getName();
        }

        private static long getId(Object record) {
            try {
                Method getter = record.getClass().getMethod("getId");
                Object id = getter.invoke(record);
                return id instanceof Number ? ((Number) id).longValue() : 0;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(record.getClass().getName() + " has no getId()", e);
            }
        }

        private static void setId(Object record, long id) {
            try {
                Method setter = record.getClass().getMethod("setId", long.class);
                setter.invoke(record, id);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(record.getClass().getName() + " has no setId(long)", e);
            }
        }
    }
}
