/*
 * Maps CallLogs entities to and from the CALLLOGS SQLite table for greenDAO, plus a few raw-SQL
 * helpers for bulk deletes and for listing recipients. On writes, the bind methods copy entity
 * fields into 1-based statement slots in column order. On reads, readEntity pulls them back from a
 * cursor starting at an offset. The slot numbers, the Properties ordinals and the CREATE TABLE
 * column order must stay aligned, or values land in the wrong column. The helper methods run SQL
 * directly on the inherited db handle and do nothing when that handle is null.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ixnenex.model.CallLogs;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.json.JSONObject;

import app.core.DaoSession;
import app.core.DbUtils;
import app.core.Logger2;

public class CallLogsDao extends AbstractDao<CallLogs, Long> {

    /**
     * The raw queries below spell CALLLOGS out literally, so changing this constant alone would
     * not redirect them.
     */
    public static final String TABLENAME = "CALLLOGS";

    /**
     * Properties of entity CallLogs.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position, used both as the cursor offset in readEntity and
         * as bind slot minus one; "_id" as the key column makes it the SQLite rowid alias.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ToUser = new Property(1, String.class, "toUser", false, "TO_USER");
        public final static Property CallTpye = new Property(2, String.class, "callType", false, "CALL_TYPE");
        public final static Property CallStatus = new Property(3, String.class, "callStatus", false, "CALL_STATUS");
        public final static Property StartTime = new Property(4, String.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(5, String.class, "endTime", false, "END_TIME");
        public final static Property ServerDBId = new Property(6, String.class, "serverDbId", false, "SERVER_DB_ID");
        public final static Property InOutType = new Property(7, String.class, "inOutTpye", false, "INOUTTYPE");
        public final static Property IsDeleted = new Property(8, Boolean.class, "isDeleted", false, "IS_DELETED");
        public final static Property FromUser = new Property(9, Boolean.class, "fromUser", false, "FROM_USER");
    }

    public CallLogsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS 'CALLLOGS'
        // (...)", so calling it on an existing database does not fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id is INTEGER PRIMARY KEY, an insert that leaves slot 1 unbound gets a
        // generated rowid, which updateKeyAfterInsert then copies back into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'CALLLOGS' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TO_USER' TEXT," + // 1: toUser
                "'CALL_TYPE' TEXT," + // 2: callType
                "'CALL_STATUS' TEXT," + // 3: callStatus
                "'START_TIME' TEXT," + // 4: startTime
                "'END_TIME' TEXT," + // 5: endTime
                "'SERVER_DB_ID' TEXT," + // 6: ServerDBId
                "'INOUTTYPE' TEXT," +
                "'IS_DELETED' INTEGER," +
                "'FROM_USER' TEXT);"); // 9: fromUser
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CallLogs entity) {
        if (entity == null) {
            return;
        }
        // Statements are reused between inserts, so clearing first makes every field skipped below
        // bind as NULL rather than keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String toUser = entity.getToUser();
        if (toUser != null) {
            stmt.bindString(2, toUser);
        }

        String callType = entity.getCallType();
        if (callType != null) {
            stmt.bindString(3, callType);
        }

        String callStatus = entity.getCallStatus();
        if (callStatus != null) {
            stmt.bindString(4, callStatus);
        }

        String startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindString(5, startTime);
        }

        String endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindString(6, endTime);
        }

        String serverdbid = entity.getServerDbId();
        if (serverdbid != null) {
            stmt.bindString(7, serverdbid);
        }
        String inoutType = entity.getInOutType();
        if (inoutType != null) {
            stmt.bindString(8, inoutType);
        }
        Boolean deleted = entity.getIsDeleted();
        if (deleted != null) {
            // A null isDeleted is written as 0, so the column never holds NULL from this path and
            // reads back as false.
            stmt.bindLong(9, deleted ? 1L : 0L);
        } else {
            stmt.bindLong(9, 0L);
        }
        String fromUser = entity.getFromUser();
        if (fromUser != null) {
            stmt.bindString(10, fromUser);
        } else {
            // A null fromUser is stored as an empty string, so after a round trip the entity holds
            // "" rather than null.
            stmt.bindString(10, "");
        }

    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CallLogs entity) {
        if (entity == null) {
            return;
        }
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String toUser = entity.getToUser();
        if (toUser != null) {
            stmt.bindString(2, toUser);
        }

        String callType = entity.getCallType();
        if (callType != null) {
            stmt.bindString(3, callType);
        }

        String callStatus = entity.getCallStatus();
        if (callStatus != null) {
            stmt.bindString(4, callStatus);
        }

        String startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindString(5, startTime);
        }

        String endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindString(6, endTime);
        }

        String serverdbid = entity.getServerDbId();
        if (serverdbid != null) {
            stmt.bindString(7, serverdbid);
        }
        String inoutType = entity.getInOutType();
        if (inoutType != null) {
            stmt.bindString(8, inoutType);
        }
        Boolean deleted = entity.getIsDeleted();
        if (deleted != null) {
            stmt.bindLong(9, deleted ? 1L : 0L);
        } else {
            stmt.bindLong(9, 0L);
        }
        String fromUser = entity.getFromUser();
        if (fromUser != null) {
            stmt.bindString(10, fromUser);
        } else {
            stmt.bindString(10, "");
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is the first selected column; a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Removes every row in one statement without going through greenDAO, so no cached entities are
     * touched.
     */
    public void deleteAllRows() {
        if (db != null) {
            db.execSQL("DELETE FROM CALLLOGS");
        }
    }

    public void deleteByIds(List<String> ids) {
        // Ids are joined into the SQL text as given; for example, ["3","7"] produces "DELETE FROM
        // CALLLOGS WHERE _id IN (3,7)".
        String query = "DELETE FROM CALLLOGS WHERE _id IN (" + TextUtils.join(",", ids) + ")";
        if (db != null) {
            db.execSQL(query);
        }
    }

    @Override
    protected CallLogs readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order; isDeleted is false when the column is NULL or
        // 0 and true for any other integer.
        CallLogs entity = new CallLogs(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // toUser
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // calltype
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // callStatus
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // startTime
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // endTime
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), //ServerDBId
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), //inOutTpe
                !cursor.isNull(offset + 8) && cursor.getInt(offset + 8) != 0,
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9)
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, CallLogs entity, int offset) {
        // Same column-to-field mapping as the constructor call above, but applied onto an existing
        // entity, e.g. when refreshing it.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setToUser(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCallType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCallStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStartTime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEndTime(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setServerDbId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setInOutType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setIsDeleted(cursor.isNull(offset + 8) || cursor.getShort(offset + 8) == 0 ? false : true);
        entity.setFromUser(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    @Override
    protected Long updateKeyAfterInsert(CallLogs entity, long rowId) {
        // Writes the rowid SQLite assigned back into the entity so later updates and deletes can
        // find it by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(CallLogs entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(CallLogs entity) {
        // An entity counts as persisted only when it has a non-null id; insert-or-replace logic
        // relies on this.
        return entity != null && entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public void update(CallLogs calllogs) {
        // Any exception from the base update is passed to Logger2.logException and swallowed, so
        // callers get no signal that the row was not updated.
        try {
            super.update(calllogs);
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
    }

    /**
     * Deletes rows whose START_TIME is below the given value, but never a user's newest row. For
     * example, with user A at times 100, 200 and 300 and a cutoff of 250, rows 100 and 200 are
     * deleted. With A at 100 and 200 and the same cutoff, only 100 goes, because 200 is A's
     * maximum.
     */
    public void deleteOlderThan(long timestampDate) {
        String query = "DELETE FROM CALLLOGS\n" +
                "WHERE (TO_USER, START_TIME) IN (\n" +
                "    SELECT t.TO_USER, t.START_TIME\n" +
                "    FROM CALLLOGS t\n" +
                "    JOIN (\n" +
                "        SELECT TO_USER, MAX(START_TIME) AS newest_timestamp\n" +
                "        FROM CALLLOGS\n" +
                "        GROUP BY TO_USER\n" +
                "    ) subquery ON t.TO_USER = subquery.TO_USER\n" +
                "    WHERE START_TIME < " +timestampDate + " AND t.START_TIME < subquery.newest_timestamp\n" +
                " )";
        if (db != null) {
            db.execSQL(query);
        }
    }

    public JSONObject getDistinctToUsers() {
        // Builds a map whose key is derived from each distinct TO_USER and whose value is the full
        // stored TO_USER; it returns null instead of a partial map if any step throws.
        JSONObject userMap = new JSONObject();
        try {
            String query = "SELECT DISTINCT TO_USER FROM CALLLOGS";
            try (Cursor cursor = db.rawQuery(query, null)) {
                while (cursor.moveToNext()) {
                    String toUser = cursor.getString(cursor.getColumnIndex("TO_USER"));
                    if (toUser != null && !toUser.isEmpty()) {
                        // Keeps the text before the first "&", so "bob@host&extra" gives
                        // "bob@host"; a value starting with "&" gives "" and is skipped below.
                        String user = toUser.split("&")[0];
                        String toWithShortDomain = user;
                        if (!user.isEmpty()) {
                            // Two TO_USER values that produce the same key overwrite each other,
                            // and the row read last wins.
                            userMap.put(DbUtils.stripAtSuffix(toWithShortDomain), toUser);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            userMap = null;
        }
        return userMap;
    }
}
