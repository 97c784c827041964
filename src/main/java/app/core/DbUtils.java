/*
 * Static helpers for hand-written SQL on a greenDAO Database: adding and dropping columns,
 * building CREATE and SELECT strings, running statements, and reading cursor strings. The file
 * also holds small JSON and Gson helpers. Most methods catch their own exceptions and log them
 * through Logger2, returning null, an empty string or nothing. Callers therefore learn of failures
 * only from the returned value or the log.
 */
package app.core;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbUtils {

    /**
     * Failures print a stack trace instead of going to Logger2. dropColumn uses this for its
     * rollback steps, so a failing restore step does not throw out of its catch block.
     */
    public static void executeSql(Database database,String sql){
        try {
            database.execSQL(sql);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * defaultVal is inserted verbatim, so a text default needs its own quotes. For example,
     * ("user","age","INTEGER","0") runs "ALTER TABLE user ADD COLUMN age INTEGER DEFAULT 0".
     * SQLite rejects adding a column that already exists, and that error is only logged, so
     * repeating a migration step does no harm.
     */
    public static void addColumn(Database database,String tableName, String column, String colType, String defaultVal){
        try {
            database.execSQL("ALTER TABLE "+tableName+" ADD COLUMN "+column+" "+colType+" DEFAULT "+defaultVal);
        }catch (Exception e){
            Logger2.logException(e);
        }

    }

    /**
     * Returns "" for a null or empty name or column list, and executeIfValid skips an empty
     * string. For example, table "notes" with columns
     * [{name:id,type:INTEGER,isPrimary:true},{name:title,type:TEXT}] yields "CREATE TABLE IF NOT
     * EXISTS 'notes' ('id' INTEGER PRIMARY KEY NOT NULL ,'title' TEXT);".
     */
    public static String buildCreateTableSql(String tableName,JSONArray columns){

        if (tableName==null || tableName.isEmpty() || columns==null || columns.length()==0){
          return "";
        }

        String entityName = tableName;
        String tableColumns = "";
        String DROP_TABLE_TEMPLATE = "CREATE TABLE IF NOT EXISTS '$tableName' ($tableColumns);";
        DROP_TABLE_TEMPLATE = DROP_TABLE_TEMPLATE.replace("$tableName", entityName);
        int size = columns.length();
        for (int i = 0; i < size; i++) {
            JSONObject column = columns.optJSONObject(i);
            if (column!=null){
                String columnName = column.optString("name");
                // optBoolean gives false and optString gives "" when a key is missing, so a column
                // without isPrimary becomes an ordinary column.
                boolean isPrimary = column.optBoolean("isPrimary");
                String columnType = column.optString("type");
                if (isPrimary){
                    String column_template = "'$columnName' $columnType PRIMARY KEY NOT NULL ";
                    column_template = column_template.replace("$columnName", columnName).replace("$columnType", columnType);
                    // The comma depends on the entry's index, not on how many columns have been
                    // written so far.
                    if (i<(size-1)){
                        column_template += ",";
                    }
                    tableColumns = tableColumns.concat(column_template);
                }
                else{
                    String column_template = "'$columnName' $columnType";
                    column_template = column_template.replace("$columnName", columnName).replace("$columnType", columnType);
                    if (i<(size-1)){
                        column_template += ",";
                    }
                    tableColumns = tableColumns.concat(column_template);
                }
            }
        }



        DROP_TABLE_TEMPLATE = DROP_TABLE_TEMPLATE.replace("$tableColumns", tableColumns);
        return DROP_TABLE_TEMPLATE;
    }

    // Rebuilds the table without the given column, copying the remaining data through a "<table>_old" copy.
    public static void dropColumn(Database database,String createTableSql,String tableName, String column){

        // This flag is set only after the rename has run, so the catch block restores the old
        // table only when a "_old" copy actually exists.
        boolean renamed = false;
        try {
            List<String> columns = getColumnNames(database,tableName);
            List<String> itemToRemoveColumns = new ArrayList<>();
            itemToRemoveColumns.add(column);
            // If the column is not present, nothing is removed and every column is copied.
            // createTableSql must create tableName without the dropped column, or the INSERT below
            // would fail.
            columns.removeAll(itemToRemoveColumns);
            String ordered_columns = TextUtils.join(",", columns);


            String renameTable = "ALTER TABLE "+tableName+" RENAME TO "+tableName+"_old;";
            String recreateTable = createTableSql;
            // The same column list is used on both sides of the copy, so values line up by name,
            // whatever order the new table declares its columns in.
            String copyItems = "INSERT INTO "+tableName+"("+ordered_columns+") SELECT "+ordered_columns+" FROM "+tableName+"_old;";
            String dropOld = "DROP TABLE "+tableName+"_old;";
            database.execSQL(renameTable);
            renamed = true;
            database.execSQL(recreateTable);
            database.execSQL(copyItems);
            database.execSQL(dropOld);
        }catch (Exception e){
            // Drops any partly built new table, then renames "_old" back, so the original table
            // and its data are in place again after a failure.
            if (renamed) {
                executeSql(database, "DROP TABLE IF EXISTS "+tableName+";");
                executeSql(database, "ALTER TABLE "+tableName+"_old RENAME TO "+tableName+";");
            }
            Logger2.logException(e);
        }


    }



    /**
     * Skips a null database and a null or empty sql string, such as the "" that
     * buildCreateTableSql returns for bad input.
     */
    public static void executeIfValid(Database database,String sql){
        try {
            if (database!=null && sql!=null){
                if (!sql.isEmpty())
                    database.execSQL(sql);
            }
        }catch (Exception e){
            Logger2.logException(e);
        }
    }



    /**
     * Returns null for a null cursor or when reading the column throws. The cursor must already be
     * positioned on a row.
     */
    public static String getStringColumn(Cursor cursor,String column){

        if (cursor==null){
            return null;
        }
        try {
            return cursor.getString(cursor.getColumnIndex(column));
        }catch (Exception e){
            Logger2.logException(e);
            return null;
        }

    }

    /**
     * condition is appended with no space and no WHERE, so the caller includes both. A limit of -1
     * leaves out LIMIT and OFFSET. For example, (null, {"a","b"}, " WHERE x=1", 20, 10, "t") gives
     * "SELECT a,b FROM t WHERE x=1 LIMIT '10' OFFSET '20'".
     */
    public static String buildSelectQuery(String join, String[] selectFields, String condition,int offset,int limit, String table){
        int size = selectFields.length;
        String selectionFields = "";
        for (int i = 0; i < size; i++) {
            String sfield = selectFields[i];
            selectionFields = selectionFields.concat(sfield+(i<(size-1)?",":""));
        }

        String tableName = table;
        String joinTemplate = join!=null && !join.isEmpty()?" "+join:"";


        String select = tableName+joinTemplate;

        String query = "SELECT "+selectionFields+" FROM "+select;

        query = query+(condition!=null && !condition.isEmpty()?(condition):"");

        query = query.concat(limit!=-1?" LIMIT '"+limit+"' OFFSET '"+offset+"'":"");

        return query;
    }



    private static List<String> getColumnNames(Database database,String table) {
        String sql = "pragma table_info("+table+");";
        ArrayList<String> columnNames = new ArrayList<>();
        Cursor cur = database.rawQuery(sql, null);
        while (cur.moveToNext())
            columnNames.add(cur.getString(cur.getColumnIndex("name")));
        cur.close();
        return columnNames;
    }






    /**
     * Cuts the input at the last '@'. For example, "a@b@c" gives "a@b", input without '@' is
     * returned unchanged, and null gives "".
     */
    public static String stripAtSuffix(String input) {
        if (input==null){
            return "";
        }
        int atIndex = input.lastIndexOf('@');
        if (atIndex != -1) {
            return input.substring(0, atIndex);
        }
        return input;
    }


    /**
     * Returns null for null, empty or malformed input; the parse error for malformed input is
     * logged.
     */
    public static JSONObject parseJsonObject(String data){
        try{
            if (data!=null && !data.isEmpty())
            return new JSONObject(data);
        }catch (JSONException e){
            Logger2.logException(e);
        }
        return null;
    }


    /**
     * A null object is ignored. This method and the two put helpers that follow log a
     * JSONException instead of throwing it.
     */
    public static void putInt(JSONObject object, String key, int value) {
        try{
            if (object!=null){
                object.put(key,value);
            }
        }catch (JSONException e){
            Logger2.logException(e);
        }
    }

    public static void putString(JSONObject object, String key, String value) {
        try{
            if (object!=null){
                object.put(key,value);
            }
        }catch (JSONException e){
            Logger2.logException(e);
        }
    }
    public static void putBoolean(JSONObject object, String key, boolean value) {
        try{
            if (object!=null){
                object.put(key,value);
            }
        }catch (JSONException e){
            Logger2.logException(e);
        }
    }

    /**
     * Lenient mode lets Gson accept relaxed JSON syntax that strict parsing would reject.
     */
    public static Gson createGson() {
       return new GsonBuilder().setLenient().create();
    }


}
