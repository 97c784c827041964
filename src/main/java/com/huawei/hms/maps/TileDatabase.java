/*
 * SQLite storage backend for map tiles. Tile blobs sit in per-table rows keyed by x, y, z, lang
 * and political, next to a data version table with one row per name and a single-row
 * VmpTileVersionTable. Every operation first goes through getDatabase, which keeps one connection
 * per file path in the static map shared by all instances. Write and admin methods report resultOk
 * or resultError, while read methods return a boolean and hand results to a TileStorage.Listener.
 * createDatabase sets up the two metadata tables; putTile makes a tile table the first time it
 * writes to it.
 */
package com.huawei.hms.maps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TileDatabase implements TileStorage.Backend {
    /**
     * Static, so every instance shares it. Keys are full paths, so two paths ending in the same
     * name keep separate entries.
     */
    private static Map<String, SQLiteDatabase> databases = new HashMap();
    private String tag = TileDatabase.class.getName();
    /**
     * Status codes returned by the int methods: 0 for success, 1 for failure.
     */
    private int resultOk = 0;
    private int resultError = 1;

    /**
     * On success the listener receives the stored data version first and the update time second.
     * False means a blank argument, no row for the table name or a query failure, and the listener
     * is not called.
     */
    @Override
    public boolean getDataVersion(String dbPath, String tableName, TileStorage.Listener listener) {
        if (TextUtils.isEmpty(dbPath) || TextUtils.isEmpty(tableName) || listener == null) {
            return false;
        }
        String[] dataVersions = queryDataVersion(dbPath, tableName);
        if (dataVersions.length < 2) {
            return false;
        }
        listener.onVersion(dataVersions[0], dataVersions[1]);
        return true;
    }

    /**
     * A missing table returns false without calling the listener. A present table with no matching
     * row, a key with fewer than five parts or a read failure all reach onEmpty, because readTile
     * reports each of these as an empty array.
     */
    @Override
    public boolean getTile(String dbPath, String tableName, String key, TileStorage.Listener listener) {
        if (TextUtils.isEmpty(dbPath) || TextUtils.isEmpty(tableName) || TextUtils.isEmpty(key) || listener == null) {
            return false;
        }
        if (!hasTable(dbPath, tableName)) {
            return false;
        }
        byte[] tileNode = readTile(dbPath, tableName, key);
        if (tileNode.length == 0) {
            listener.onEmpty();
            return false;
        }
        listener.onData(tileNode);
        return true;
    }

    /**
     * Returns the blob for one key, or an empty array on every failure, so callers test only the
     * length. For the key 12_34_5_a_b the query binds x=12, y=34, z=5, lang=a, political=b; parts
     * after the fifth are ignored.
     */
    private byte[] readTile(String dbPath, String tableName, String key) {
        byte[] tileNode = new byte[0];
        SQLiteDatabase database = getDatabase(dbPath);
        if (database == null) {
            return tileNode;
        }
        // Key format: x_y_z_lang_political
        String[] tileInfo = key.split("_");
        if (tileInfo.length < 5) {
            return tileNode;
        }
        String x = tileInfo[0];
        String y = tileInfo[1];
        String z = tileInfo[2];
        String lang = tileInfo[3];
        String political = tileInfo[4];
        Cursor cursor;
        try {
            cursor = database.rawQuery("SELECT tileNode FROM " + tableName + " WHERE x            = ?   AND y            = ?   AND z            = ?   AND lang         = ?   AND political    = ? ", new String[]{x, y, z, lang, political});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is read; tables made by createTable allow at
                    // most one through their UNIQUE constraint.
                    tileNode = cursor.getBlob(cursor.getColumnIndex("tileNode"));
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            LogHelper.error(this.tag, "getTileNode tile failed !");
            return new byte[0];
        } catch (IllegalArgumentException e2) {
            LogHelper.error(this.tag, "getTileNode tile failed !");
            return new byte[0];
        }
        return tileNode;
    }

    /**
     * Yields either an empty array (no database, no row or a query error) or exactly two strings:
     * version, then update time.
     */
    private String[] queryDataVersion(String dbPath, String tileDBName) {
        String[] dataVersionInfo = new String[0];
        SQLiteDatabase database = getDatabase(dbPath);
        if (database == null) {
            return dataVersionInfo;
        }
        Cursor cursor;
        try {
            cursor = database.rawQuery("SELECT lastDataVersion, lastUpdateTime FROM lastDataVersionTable WHERE TileDBName   = ?", new String[]{tileDBName});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int dataVersionIndex = cursor.getColumnIndex("lastDataVersion");
                    int databaseVerionIndexn = cursor.getColumnIndex("lastUpdateTime");
                    String dataVersion = cursor.getString(dataVersionIndex);
                    String databaseVersion = cursor.getString(databaseVerionIndexn);
                    dataVersionInfo = new String[]{dataVersion, databaseVersion};
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            LogHelper.error(this.tag, "select DataVersion tile failed !");
            return new String[0];
        } catch (IllegalArgumentException e2) {
            LogHelper.error(this.tag, "select DataVersion tile failed !");
            return new String[0];
        }
        return dataVersionInfo;
    }

    private boolean hasTable(String dbPath, String tableName) {
        return tableExists(dbPath, tableName);
    }

    /**
     * Opens or creates the file and then adds the metadata tables; write-ahead logging is turned
     * off on the cached connection that all later calls share.
     */
    private int initDatabase(String path) {
        if (TextUtils.isEmpty(path)) {
            return this.resultError;
        }
        SQLiteDatabase database = getDatabase(path);
        if (database == null) {
            return this.resultError;
        }
        createTables(database);
        database.disableWriteAheadLogging();
        return this.resultOk;
    }

    private boolean tableExists(String path, String tableName) {
        SQLiteDatabase database = getDatabase(path);
        if (database == null) {
            return false;
        }
        Cursor cursor = null;
        int count = 0;
        try {
            // Counts sqlite_master entries of type table with this name, so a view or index with
            // the same name does not count.
            cursor = database.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name= ? ", new String[]{tableName});
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
            if (count >= 1) {
                return true;
            }
            return false;
        } catch (SQLiteException e) {
            LogHelper.error(this.tag, "select" + tableName + " failed !");
            return false;
        } catch (IllegalArgumentException e2) {
            LogHelper.error(this.tag, "select" + tableName + " failed !");
            return false;
        }
    }

    // Cached per full path; reopened when closed or when the file is gone
    private SQLiteDatabase getDatabase(String path) {
        // Only paths whose file name ends in .db are accepted. /data/tiles.db passes and
        // /data/tiles gives null, which every caller treats as an error.
        String databaseName = path.substring(path.lastIndexOf("/") + 1);
        if (!databaseName.substring(databaseName.length() - 3).equals(".db")) {
            return null;
        }
        SQLiteDatabase database = databases.get(path);
        // A missing file also forces a reopen; openOrCreateDatabase then creates an empty file at
        // that path and replaces the stale cached handle.
        if (database == null || !database.isOpen() || !fileExists(path)) {
            try {
                database = SQLiteDatabase.openOrCreateDatabase(path, null);
                databases.put(path, database);
            } catch (SQLiteException e) {
                LogHelper.error(this.tag, "open database failed!");
            } catch (IllegalArgumentException e2) {
                LogHelper.error(this.tag, "open database failed!");
            }
        }
        return database;
    }

    public int createTables(SQLiteDatabase database) {
        if (database == null) {
            return this.resultError;
        }
        List<String> createTableSqlArray = new ArrayList();
        // Both statements use if not exists, so running them on an existing file changes nothing.
        // The loop stops and reports an error at the first statement that fails.
        createTableSqlArray.add("create table if not exists lastDataVersionTable (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, TileDBName text, lastDataVersion INTEGER NOT NULL, lastUpdateTime INTEGER NOT NULL)");
        createTableSqlArray.add("create table if not exists VmpTileVersionTable (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, VmpTileName text, VmpTileVersion text) ");
        for (String createTableSql : createTableSqlArray) {
            try {
                database.execSQL(createTableSql);
            } catch (SQLiteException e) {
                LogHelper.error(this.tag, "createDataVersionTable failed !");
                return this.resultError;
            } catch (IllegalArgumentException e2) {
                LogHelper.error(this.tag, "createDataVersionTable failed !");
                return this.resultError;
            }
        }
        return this.resultOk;
    }

    @Override
    public int createDatabase(String path) {
        // A null path fails here; an empty one fails in initDatabase.
        if (path == null) {
            LogHelper.warn(this.tag, "Create DB failed !");
            return this.resultError;
        }
        return initDatabase(path);
    }

    public int createTable(String dbPath, String tableName) {
        SQLiteDatabase database = getDatabase(dbPath);
        if (database == null) {
            return this.resultError;
        }
        // Plain create table fails if the table already exists, so putTile calls this only after
        // hasTable says no. The UNIQUE constraint keeps one row per x, y, z, lang and political.
        String createTableSql = "create table " + tableName + " (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, lang text, political text, tileNode BLOB, UNIQUE(x, y, z, lang, political))";
        try {
            database.execSQL(createTableSql);
        } catch (SQLiteException e) {
            LogHelper.error(this.tag, "create " + tableName + " failed !");
            return this.resultError;
        } catch (IllegalArgumentException e2) {
            LogHelper.error(this.tag, "create " + tableName + " failed !");
            return this.resultError;
        }
        return this.resultOk;
    }

    // Table names and keys are '/'-separated and paired by position; each key is x_y_z
    @Override
    public int deleteTiles(String dbPath, String tableNames, String keys) {
        if (TextUtils.isEmpty(dbPath) || TextUtils.isEmpty(tableNames) || TextUtils.isEmpty(keys)) {
            return this.resultError;
        }
        SQLiteDatabase database = getDatabase(dbPath);
        if (database == null) {
            return this.resultError;
        }
        String[] tables = tableNames.split("/");
        String[] keyArray = keys.split("/");
        // For tables a/b and keys 1_2_3/4_5_6, rows with x=1, y=2, z=3 are removed from a and rows
        // with x=4, y=5, z=6 from b, whatever their lang and political.
        if (tables.length != keyArray.length) {
            return this.resultError;
        }
        int status = this.resultOk;
        for (int i = 0; i < keyArray.length; i++) {
            String key = keyArray[i];
            String table = tables[i];
            if (hasTable(dbPath, table)) {
                String[] tileInfo = key.split("_");
                // A key that does not have exactly three parts ends the whole call with an error,
                // so later pairs are not processed.
                if (tileInfo.length != 3) {
                    return this.resultError;
                }
                String x = tileInfo[0];
                String y = tileInfo[1];
                int result = 0;
                try {
                    result = database.delete(table, "x   =?  AND y   =?    AND z   = ?", new String[]{x, y, tileInfo[2]});
                } catch (SQLiteException e) {
                    LogHelper.error(this.tag, "deleteBatch tile failed !");
                } catch (IllegalArgumentException e2) {
                    LogHelper.error(this.tag, "deleteBatch tile failed !");
                }
                // A pair that deletes no row, or whose table is missing, sets the result to error,
                // but the loop still handles the remaining pairs.
                if (result == 0) {
                    status = this.resultError;
                }
            } else {
                status = this.resultError;
            }
        }
        return status;
    }

    @Override
    public int putDataVersion(String dbPath, String tileDBName, String dataVersion, String updateTime) {
        if (TextUtils.isEmpty(dbPath) || TextUtils.isEmpty(tileDBName) || TextUtils.isEmpty(dataVersion) || TextUtils.isEmpty(updateTime)) {
            return this.resultError;
        }
        SQLiteDatabase database = getDatabase(dbPath);
        if (database == null) {
            return this.resultError;
        }
        // Chooses insert when no row exists for tileDBName and update when one does. Writing the
        // same version and time again counts as an error, so resultOk means a row actually
        // changed.
        String[] dataVersions = queryDataVersion(dbPath, tileDBName);
        long length = 0;
        if (dataVersions.length == 0) {
            ContentValues values = new ContentValues();
            values.put("TileDBName", tileDBName);
            values.put("lastDataVersion", dataVersion);
            values.put("lastUpdateTime", updateTime);
            try {
                length = database.insert("lastDataVersionTable", null, values);
            } catch (SQLiteException e) {
                LogHelper.error(this.tag, "insert DataVersion tile failed !");
            } catch (IllegalArgumentException e2) {
                LogHelper.error(this.tag, "insert DataVersion tile failed !");
            }
        } else if (dataVersions[0].equals(dataVersion) && dataVersions[1].equals(updateTime)) {
            return this.resultError;
        } else {
            ContentValues values2 = new ContentValues();
            values2.put("lastDataVersion", dataVersion);
            values2.put("lastUpdateTime", updateTime);
            try {
                length = database.update("lastDataVersionTable", values2, "TileDBName = ?", new String[]{tileDBName});
            } catch (SQLiteException e3) {
                LogHelper.error(this.tag, "update DataVersion tile failed !");
            } catch (IllegalArgumentException e4) {
                LogHelper.error(this.tag, "update DataVersion tile failed !");
            }
        }
        // length holds the new row id from insert, which is -1 on failure, or the affected row
        // count from update; it stays below 1 when nothing was written.
        if (length < 1) {
            return this.resultError;
        }
        return this.resultOk;
    }

    @Override
    public int putTile(String dbPath, String tableName, String key, byte[] data) {
        if (TextUtils.isEmpty(dbPath) || TextUtils.isEmpty(tableName) || TextUtils.isEmpty(key) || data == null) {
            return this.resultError;
        }
        SQLiteDatabase database = getDatabase(dbPath);
        if (database == null) {
            return this.resultError;
        }
        // Makes the tile table the first time it is written to.
        if (!hasTable(dbPath, tableName) && createTable(dbPath, tableName) == this.resultError) {
            return this.resultError;
        }
        String[] tileInfo = key.split("_");
        if (tileInfo.length < 5) {
            return this.resultError;
        }
        String x = tileInfo[0];
        String y = tileInfo[1];
        String z = tileInfo[2];
        String lang = tileInfo[3];
        String political = tileInfo[4];
        // An existing row decides between insert and update; a stored empty blob reads the same as
        // no row, so it takes the insert path.
        byte[] existing = readTile(dbPath, tableName, key);
        if (existing == null || existing.length == 0) {
            ContentValues values = new ContentValues();
            values.put("x", x);
            values.put("y", y);
            values.put("z", z);
            values.put("lang", lang);
            values.put("political", political);
            values.put("tileNode", data);
            long flag = 0;
            try {
                flag = database.insert(tableName, null, values);
            } catch (SQLiteException e) {
                LogHelper.error(this.tag, " putTile insert tile failed !");
            } catch (IllegalArgumentException e2) {
                LogHelper.error(this.tag, " putTile insert tile failed !");
            }
            if (flag < 1) {
                return this.resultError;
            }
            return this.resultOk;
        }
        ContentValues values2 = new ContentValues();
        values2.put("tileNode", data);
        int result = 0;
        try {
            // The update overwrites only the blob; all five key columns must match exactly.
            result = database.update(tableName, values2, "x = ?  AND y = ?  AND z = ? AND lang = ? AND political = ?", new String[]{x, y, z, lang, political});
        } catch (SQLiteException e3) {
            LogHelper.error(this.tag, " putTile update tile failed !");
        } catch (IllegalArgumentException e4) {
            LogHelper.error(this.tag, " putTile update tile failed !");
        }
        if (result < 1) {
            return this.resultError;
        }
        return this.resultOk;
    }

    /**
     * Any exception while checking, such as from a null path, is logged and reported as a missing
     * file.
     */
    public boolean fileExists(String path) {
        boolean fileExist;
        try {
            fileExist = new File(path).exists();
        } catch (Exception e) {
            LogHelper.error(this.tag, "file does not exist!");
            fileExist = false;
        }
        return fileExist;
    }

    @Override
    public int deleteDatabase(String path) {
        if (path == null) {
            LogHelper.warn(this.tag, "deleteDataBase failed !");
            return this.resultError;
        }
        // Going through getDatabase opens the file first and creates it if absent, so deleting a
        // path that never existed still returns resultOk.
        SQLiteDatabase database = getDatabase(path);
        if (database == null) {
            return this.resultError;
        }
        if (!database.isOpen()) {
            return this.resultError;
        }
        try {
            // The files are deleted first and the handle is closed after. The closed handle stays
            // in the map, and because it is closed the next getDatabase call reopens the path.
            SQLiteDatabase.deleteDatabase(new File(path));
            database.close();
            return this.resultOk;
        } catch (SQLiteException e) {
            LogHelper.error(this.tag, "delete database failed!");
            return this.resultError;
        } catch (IllegalArgumentException e2) {
            LogHelper.error(this.tag, "delete database failed!");
            return this.resultError;
        }
    }

    /**
     * Keeps a single row named TileVersionName. It inserts the row when getVmpVersion finds
     * nothing and updates it when the value differs. It reports an error when the value is
     * unchanged or the write touched no row.
     */
    @Override
    public int putVmpVersion(String dbPath, String vmpTileVersion) {
        if (TextUtils.isEmpty(dbPath) || TextUtils.isEmpty(vmpTileVersion)) {
            return this.resultError;
        }
        SQLiteDatabase database = getDatabase(dbPath);
        if (database == null) {
            return this.resultError;
        }
        String VmpVersion = getVmpVersion(dbPath);
        long length = 0;
        if (VmpVersion.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("VmpTileName", "TileVersionName");
            values.put("VmpTileVersion", vmpTileVersion);
            try {
                length = database.insert("VmpTileVersionTable", null, values);
            } catch (SQLiteException e) {
                LogHelper.error(this.tag, "insert VmpTileVersion tile failed !");
            } catch (IllegalArgumentException e2) {
                LogHelper.error(this.tag, "insert VmpTileVersion tile failed !");
            }
        } else if (VmpVersion.equals(vmpTileVersion)) {
            return this.resultError;
        } else {
            ContentValues values2 = new ContentValues();
            values2.put("VmpTileVersion", vmpTileVersion);
            try {
                length = database.update("VmpTileVersionTable", values2, "VmpTileName = ?", new String[]{"TileVersionName"});
            } catch (SQLiteException e3) {
                LogHelper.error(this.tag, "update VmpTileVersion tile failed !");
            } catch (IllegalArgumentException e4) {
                LogHelper.error(this.tag, "update VmpTileVersion tile failed !");
            }
        }
        if (length < 1) {
            return this.resultError;
        }
        return this.resultOk;
    }

    @Override
    public String getVmpVersion(String dbPath) {
        if (TextUtils.isEmpty(dbPath)) {
            return "";
        }
        SQLiteDatabase database = getDatabase(dbPath);
        if (database == null) {
            return "";
        }
        Cursor cursor;
        String VmpTileVersion = "";
        try {
            // Reads the version from the first row of the table. An empty string stands for no
            // row, no database, a blank path or a query failure, and putVmpVersion takes it to
            // mean no version is stored yet.
            cursor = database.rawQuery("SELECT * FROM VmpTileVersionTable", null);
            int VmpVersionIndex = cursor.getColumnIndex("VmpTileVersion");
            if (cursor.moveToFirst()) {
                VmpTileVersion = cursor.getString(VmpVersionIndex);
            }
            cursor.close();
            return VmpTileVersion;
        } catch (SQLiteException e) {
            LogHelper.error(this.tag, "select VmpTileVersion tile failed !");
            return "";
        } catch (IllegalArgumentException e2) {
            LogHelper.error(this.tag, "select VmpTileVersion tile failed !");
            return "";
        }
    }
}
