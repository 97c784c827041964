/*
 * Maps Settings key/value pairs to the SETTINGS table for greenDAO, keyed by the text KEY column.
 * It adds raw-SQL helpers that read one setting as JSON and update columns of the matching row.
 * KEY sits at cursor column 0 and bind index 1, and VALUE at column 1 and bind index 2. Table and
 * index creation, the JSON read and the update each catch their own exceptions and log or print
 * them rather than throwing.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Settings;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.json.JSONObject;

import app.core.DaoSession;
import app.core.DbUtils;
import app.core.Logger2;

/**
 * DAO for table "SETTINGS".
*/
public class SettingsDao extends AbstractDao<Settings, String> {

    public static final String TABLENAME = "SETTINGS";

    /**
     * Properties of entity Settings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property KEY = new Property(0, String.class, "KEY", true, "KEY");
        public final static Property VALUE = new Property(1, String.class, "VALUE", false, "VALUE");
    }

    private DaoSession daoSession;


    public SettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Each statement has its own try, so a failure creating the table still lets the index be
        // tried; errors are logged, not rethrown.
        try {
            db.execSQL("CREATE TABLE " + constraint + "'SETTINGS' (" + //
                    "'KEY' TEXT PRIMARY KEY," + // 0: KEY
                    "'VALUE' TEXT);"); // 1: VALUE
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
        try {
            // There is no IF NOT EXISTS here, so a later call fails once the index exists, and
            // that error is logged.
            db.execSQL("CREATE INDEX SETTINGS_IDX ON SETTINGS(KEY)");
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Settings entity) {
        // A null key or value stays unbound after clearing and is stored as NULL.
        stmt.clearBindings();
 
        String KEY = entity.mKey;
        String VALUE = entity.mValue;
        
        if (KEY != null) {
            stmt.bindString(1, KEY);
        }
 
        if (VALUE != null) {
            stmt.bindString(2, VALUE);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Settings entity) {
        // Same binding as the DatabaseStatement overload above; a change to one must be made to
        // both.
        stmt.clearBindings();
 
        String KEY = entity.mKey;
        String VALUE = entity.mValue;
        
        if (KEY != null) {
            stmt.bindString(1, KEY);
        }
 
        if (VALUE != null) {
            stmt.bindString(2, VALUE);
        }
    }
 
    public JSONObject getSettingsJson(String settingName) {
        String[] columns = {"KEY", "VALUE"};
        // single quotes are doubled so the name stays inside the SQL literal
        String escapedName = settingName == null ? null : settingName.replace("'", "''");
        String where = " WHERE KEY = '" + escapedName + "'";
        String sql = DbUtils.buildSelectQuery(where, columns, null, 0, -1, "SETTINGS");
        JSONObject jSettings = new JSONObject();
        // The result holds at most one entry because KEY is the primary key. When nothing matches
        // or an error occurs, the object is returned empty.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                jSettings.put(DbUtils.getStringColumn(cursor, "KEY"), DbUtils.getStringColumn(cursor, "VALUE"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jSettings;
    }
    
    @Override
    protected String readKey(Cursor cursor, int offset) {
        // KEY is read without a null check, unlike the columns in readEntity.
        return cursor.getString(offset + 0);
    }

    @Override
    protected Settings readEntity(Cursor cursor, int offset) {
        Settings entity = new Settings();
        // Here NULL columns become empty strings, while the overload below sets them to null.
        entity.mKey = cursor.isNull(offset + 0) ? "" : cursor.getString(offset + 0); // KEY
        entity.mValue = cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1); // VALUE
        return entity;
    }
     
    @Override
    protected void readEntity(Cursor cursor, Settings entity, int offset) {
        entity.mKey = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        entity.mValue = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
     }

    public void updateSettings(String[] columns, String[] values, String condition) {
        // Null arrays or differing lengths return without running anything.
        if (columns == null || values == null || (columns.length != values.length)) {
            return;
        }

        int columnCount = columns.length;
        String setClause = "";

        for (int i=0; i<columnCount; i++) {
            // Column names go into the SQL as given and only the values are bound; columns
            // {"A","B"} give "A = ?,B = ?".
            setClause += (columns[i] + " = ?") + ((i < columnCount-1) ? "," : "");
        }

        // The condition is matched against KEY with single quotes doubled, so it stays one SQL
        // literal. For example, columns {"VALUE"} and condition "theme" give UPDATE SETTINGS SET
        // VALUE = ? WHERE KEY='theme'.
        String sql = "UPDATE SETTINGS SET " + setClause + ((condition != null && !condition.isEmpty()) ? " WHERE $colName='$colValue'".replace("$colName", "KEY").replace("$colValue", condition.replace("'", "''")) : " WHERE $colName='$colValue'");
        try {
            // Errors are printed and swallowed, so the caller gets no sign that the update failed.
            db.execSQL(sql, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    protected String updateKeyAfterInsert(Settings entity, long rowId) {
        // The text key is the identity, so rowId is not used.
        return entity.mKey;
    }
    
    @Override
    protected String getKey(Settings entity) {
        return entity.mKey;
    }

    @Override    
    protected boolean hasKey(Settings entity) {
        String key = entity.mKey;
        // An empty key counts as no key, the same as null.
        return key != null && !key.isEmpty();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public void deleteByKey(String key) {
        super.deleteByKey(key);
    }
}
