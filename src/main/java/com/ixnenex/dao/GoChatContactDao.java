/*
 * Stores and queries chat contacts in one SQLite table through greenDAO, and turns rows into JSON
 * for callers. createTable builds the table, with a composite key of MOBILE_NUMBER and USERNAME,
 * and its indexes. greenDAO handles entity CRUD through the overrides, which pass column binding
 * and reading to GoChatContact and use the mobile number as the cache key. The update and delete
 * helpers run raw SQL and then call detachAll. The read helpers all build SQL through
 * buildSelectQuery, walk a cursor, read columns by name through getStringColumn, and emit JSON
 * maps or lists whose keys callers depend on.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Pair;

import com.ixnenex.model.GoChatContact;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DaoSession;
import app.core.DbUtils;
import app.core.Logger2;

/**
 * The greenDAO key type is String and always holds the mobile number alone, although the table's
 * primary key also includes USERNAME.
 */
public class GoChatContactDao extends AbstractDao<GoChatContact, String> {

    /**
     * Every SQL string built below puts this name in place of its $table placeholder.
     */
    public static final String TABLENAME = "GOCHAT_CONTACTS";
    /**
     * Limits local names in getUnsyncedChanges, measured in UTF-16 chars. It is static and
     * non-final, so a change applies to every instance and every later call.
     */
    public static int maxNameLength = 50;
    private DaoSession session;

    public GoChatContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.session = daoSession;
    }

    /**
     * Only the CREATE TABLE statement uses ifNotExists. The five CREATE INDEX statements run
     * whatever the flag is, each through DbUtils.executeIfValid.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // Gives "IF NOT EXISTS " or nothing. The extra space that follows in the SQL is harmless.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order must match the ordinals in Properties. MOBILE_NUMBER must stay first,
        // because readKey reads the key at offset + 0.
        String sql = "CREATE TABLE " + constraint + " "+TABLENAME+"  (" + //
                "'MOBILE_NUMBER' TEXT NOT NULL," + // 0: mobileNumber
                "'PREVIOUS_MOBILE_NUMBER' TEXT," + // 1: previousMobileNumber
                "'TYPE' INTEGER," + // 2: type
                "'IS_BLOCK' INTEGER," + // 3: isBlock
                "'TONE' TEXT," + // 4: tone
                "'IS_MUTE' INTEGER DEFAULT(0)," + // 5: isMute
                "'USERNAME' TEXT," + // 6: username
                "'LOCAL_PHONE_NAME' TEXT," + // 7: localPhoneName
                "'NICKNAME' TEXT," + // 8: nickname
                "'NUMBER_TYPE' TEXT," + // 9: numberType
                "'CONTACT_ID' TEXT," + // 10: contactID
                "'IMAGE' TEXT," + // 11: image
                "'EMAIL' TEXT," + // 12: email
                "'DESCRIPTION' TEXT," + // 13: description
                "'SYNCED' INTEGER DEFAULT(0)," + // 14: synced
                "'LEVEL' INTEGER DEFAULT(0),"+ // 15: level
                "  PRIMARY KEY ('MOBILE_NUMBER', 'USERNAME'));";
        DbUtils.executeIfValid(db, sql);

        // The placeholder-and-replace pattern here is used for every statement in this class.
        String statement = "CREATE INDEX MOBILE_NUMBER_INDEX ON $table(MOBILE_NUMBER)";
        statement=statement.replace("$table",TABLENAME);
        DbUtils.executeIfValid(db, statement);

        // TYPE appears in almost every read filter below, such as TYPE<>2 and TYPE<=1, and in the
        // GoChat-first ordering.
        String typeIndex="CREATE INDEX TYPE_INDEX ON $table(TYPE)";
        typeIndex=typeIndex.replace("$table",TABLENAME);
        DbUtils.executeIfValid(db, typeIndex);

        // Serves the SYNCED = '0' scan in getUnsyncedChanges.
        String syncedIndex="CREATE INDEX SYNCED_INDEX ON $table(SYNCED)";
        syncedIndex=syncedIndex.replace("$table",TABLENAME);
        DbUtils.executeIfValid(db, syncedIndex);

        // Serves the USERNAME lookups in getFieldByUsername, getContactsByUsernamesOrNumbers and
        // the username-keyed updates.
        String usernameIndex="CREATE INDEX USERNAME_INDEX ON $table(USERNAME)";
        usernameIndex=usernameIndex.replace("$table",TABLENAME);
        DbUtils.executeIfValid(db, usernameIndex);

        // Backs the LOCAL_PHONE_NAME ordering used by the list queries.
        String nameIndex="CREATE INDEX NAME_INDEX ON $table(LOCAL_PHONE_NAME)";
        nameIndex=nameIndex.replace("$table",TABLENAME);
        DbUtils.executeIfValid(db, nameIndex);
    }

    // Returns a new array with the extra bind arguments appended
    private static String[] appendArgs(String[] args, String... extra) {
        // Bind order matters: the SET values come first, then the WHERE keys. For example, values
        // ["1","0"] with extra "5551" give ["1","0","5551"], which lines up with "A = ?,B = ?
        // WHERE MOBILE_NUMBER=?".
        String[] result = new String[args.length + extra.length];
        System.arraycopy(args, 0, result, 0, args.length);
        System.arraycopy(extra, 0, result, args.length, extra.length);
        return result;
    }

    /**
     * A null or empty key returns without touching the database. Otherwise it delegates with a
     * null username, so only the MOBILE_NUMBER branch can apply.
     */
    public void updateByMobileNumber(String[] columns,String[] values,String key){
        if(key==null||key.isEmpty()){
            return;
        }
        updateColumnsByKey(columns,values,key,null);
    }

    /**
     * Sets the given columns to the given values. A non-empty key filters on MOBILE_NUMBER and
     * takes precedence over username. If both are empty, the statement has no WHERE clause and
     * applies to every row.
     */
    public void updateColumnsByKey(String[] columns, String[] values, String key, String username){

        // Null arrays or arrays of unequal length return quietly with no update.
        if(columns==null||values==null||columns.length!=values.length){
            return;
        }

        int size=columns.length;
        String setClause="";
        String where="";
        // Builds the SET list by joining with commas and no trailing comma. Columns
        // ["TYPE","SYNCED"] give "TYPE = ?,SYNCED = ?". Column names go into the SQL as text; only
        // the values are bound.
        for (int i=0;i<size;i++){
            String col=columns[i];
            // Logs the SYNCED value under tag sync_pro when the key or username equals this
            // literal. It has no effect on the statement.
            if(("555000000000".equals(key) ||"555000000000".equalsIgnoreCase(username))&&"SYNCED".equalsIgnoreCase(col)) {
                String val = values[i];
                Log.d("sync_pro", "column= " + col + " " + "value= " + val);
            }
            setClause=setClause.concat(col+" = ?"+(i<size-1?",":""));
        }

        // When no WHERE clause is added, the bind arguments are just the values, matching the
        // placeholders in the SET list.
        String[] args=values;
        if(key!=null&&!key.isEmpty()){
            String whereClause=" WHERE $colName=?";
            whereClause=whereClause.replace("$colName","MOBILE_NUMBER");
            where=whereClause;
            args=appendArgs(values,key);
        }else {
            if(username!=null&&!username.isEmpty()){
                String whereClause=" WHERE $colName=?";
                whereClause=whereClause.replace("$colName","USERNAME");
                where=whereClause;
                args=appendArgs(values,username);
            }
        }
        String sql="UPDATE $table SET ";
        //-------------PUT TABLE NAME---------------
        sql=sql.replace("$table",TABLENAME);
        sql=sql+setClause+where;
        try {
            // Any exception is printed and swallowed, so callers cannot tell whether rows changed.
            // detachAll runs only after a successful execSQL.
            db.execSQL(sql,args);
            detachAll(); // a raw UPDATE bypasses the identity scope, so cached rows would be read back stale
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like updateColumnsByKey, but the WHERE clause depends on which identifiers are present. A
     * key alone matches MOBILE_NUMBER and skips TYPE 5 rows. A username alone matches USERNAME.
     * Both match both columns. Neither leaves no WHERE clause, so every row is updated.
     */
    public void updateColumnsByKeyAndUsername(String[] columns, String[] values, String key, String username){

        if(columns==null||values==null||columns.length!=values.length){
            return;
        }

        int size=columns.length;
        String setClause="";
        String where="";
        for (int i=0;i<size;i++){
            String col=columns[i];
            if(("555000000000".equals(key) ||"555000000000".equalsIgnoreCase(username))&&"SYNCED".equalsIgnoreCase(col)) {
                String val = values[i];
                Log.d("sync_pro", "column= " + col + " " + "value= " + val);
            }
            setClause=setClause.concat(col+" = ?"+(i<size-1?",":""));
        }

        String[] args=values;
        // Example: key "5551" with no username gives " WHERE MOBILE_NUMBER=? AND TYPE<> 5" with
        // args values + ["5551"].
        if(key!=null&&!key.isEmpty()&&(username==null||username.isEmpty())){
            String whereClause=" WHERE $colName=?";
            whereClause=whereClause.replace("$colName","MOBILE_NUMBER");
            where=whereClause+" AND TYPE<> 5";
            args=appendArgs(values,key);
        }else if(username!=null&&!username.isEmpty()&&(key==null||key.isEmpty())){
            String whereClause=" WHERE $colName=?";
            whereClause=whereClause.replace("$colName","USERNAME");
            where=whereClause;
            args=appendArgs(values,username);
        }else if(key!=null&&!key.isEmpty()&&username!=null&&!username.isEmpty()){
            String whereClause=" WHERE $colName1=? AND $colName2=?";
            whereClause=whereClause.replace("$colName1","MOBILE_NUMBER");
            whereClause=whereClause.replace("$colName2","USERNAME");
            where=whereClause;
            // The key is appended before the username because MOBILE_NUMBER's placeholder comes
            // first in the clause.
            args=appendArgs(values,key,username);
        }
        String sql="UPDATE $table SET ";
        sql=sql.replace("$table",TABLENAME);
        sql=sql+setClause+where;
        try {
            db.execSQL(sql,args);
            detachAll(); // a raw UPDATE bypasses the identity scope, so cached rows would be read back stale
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /** @inheritdoc */
    @Override
    protected void bindValues(DatabaseStatement stmt, GoChatContact entity) {
        // Clears bindings left from earlier use of the statement before
        // GoChatContact.fillStatement binds the columns in its own order.
        stmt.clearBindings();
        entity.fillStatement(stmt);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GoChatContact entity) {
        // Binds straight through GoChatContact.fillStatement, with no clearBindings call.
        entity.fillStatement(stmt);
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true makes greenDAO call updateKeyAfterInsert after an insert and attach the
        // entity under that key.
        return true;
    }

    @Override
    protected String updateKeyAfterInsert(GoChatContact entity, long rowId) {
        // The rowId is ignored because the key is the text mobile number, not the SQLite rowid.
        return entity.mobileNumber;
    } 
    
    /** @inheritdoc */
    @Override
    public String getKey(GoChatContact entity) {
        // Tolerates null and returns only mobileNumber. Two rows that share a number but differ in
        // USERNAME therefore share one identity key.
        if(entity != null) {
            return entity.mobileNumber;
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean hasKey(GoChatContact entity) {
        // An entity without a mobile number counts as keyless.
        return entity != null && entity.mobileNumber != null;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GoChatContact entity, int offset) {
        // Fills an existing entity in place. GoChatContact.fillProperties decides how columns from
        // offset onward map to fields.
        entity.fillProperties(cursor, offset);
     }
    
    /** @inheritdoc */
    @Override
    public GoChatContact readEntity(Cursor cursor, int offset) {
        GoChatContact entity = new GoChatContact();
        entity.fillProperties(cursor, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public String readKey( Cursor cursor, int offset) {
        // Reads the key from the first column position, which is MOBILE_NUMBER in the table
        // layout. A SQL NULL yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /**
     * Cuts s to at most maxBytes chars, counted in UTF-16 chars, without ending between a
     * surrogate pair. It steps back while the char at idx is a low surrogate, where codePointAt
     * returns a non-supplementary value. Example: "ab😀" cut at 3 sees a low surrogate at 3, moves
     * to 2 (a high surrogate, which starts a supplementary code point), and returns "ab". It needs
     * s.length() > maxBytes, as its caller checks.
     */
    private String truncateToCodePointBoundary(String s, int maxBytes) {
        int idx = maxBytes;
        while (Character.isSurrogate(s.charAt(idx)) && !Character.isSupplementaryCodePoint(s.codePointAt(idx))) {
            idx--;
        }
        return s.substring(0, idx);
    }

    /**
     * A missing column makes getColumnIndex return -1, and getString then throws; the exception is
     * logged and null returned. getString gives integer columns as text, for example 1 as "1",
     * which is why callers compare flags against "1".
     */
    private String getStringColumn(android.database.Cursor cursor, String columnName) {
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.getString(cursor.getColumnIndex(columnName));
        } catch (Exception e) {
            Logger2.logException(e);
            return null;
        }
    }

    /**
     * Builds SELECT text. whereClause must carry its own WHERE keyword. orderByClause is appended
     * with no separator, so callers start it with a space. A limit of -1 omits LIMIT and OFFSET
     * entirely. Example: cols ["TYPE"], " WHERE SYNCED = '0' ", null, 40, 20 gives SELECT TYPE,
     * MOBILE_NUMBER FROM GOCHAT_CONTACTS  WHERE SYNCED = '0'  LIMIT '20' OFFSET '40'.
     */
    private String buildSelectQuery(
            String whereClause,
            String[] columns,
            String orderByClause,
            int offset,
            int limit
    ) {
        String query = "SELECT ";
        int size = columns.length;
        for (int i = 0; i < size; i++) {
            query += columns[i] + (i < size - 1 ? "," : "");
        }
        // MOBILE_NUMBER is always added so row readers can key results by number. The test is a
        // substring match on the text built so far, so a column such as PREVIOUS_MOBILE_NUMBER
        // also counts as present.
        if (columns.length > 0 && !query.contains(Properties.MobileNumber.columnName)) {
            query += ", " + Properties.MobileNumber.columnName;
        }
        query += " FROM " + TABLENAME +
                (whereClause != null && !whereClause.isEmpty() ? " " + whereClause : "") +
                (orderByClause != null && !orderByClause.isEmpty() ? orderByClause : "");
        // LIMIT and OFFSET are written as quoted literals, which SQLite converts to integers.
        query += (limit != -1 ? " LIMIT '" + limit + "' OFFSET '" + offset + "'" : "");
        return query;
    }

    /**
     * Removes every row with this number, whatever its USERNAME. A null or empty key does nothing.
     */
    public void deleteByMobileNumber(String key){
        if(key==null||key.isEmpty()){
            return;
        }
        String sql="DELETE FROM $table WHERE $colName=?";
        sql=sql.replace("$table",TABLENAME);
        sql=sql.replace("$colName","MOBILE_NUMBER");
        try {
            db.execSQL(sql,new String[]{key});
            detachAll(); // a raw DELETE bypasses the identity scope, so cached rows would be read back stale
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns two maps keyed by mobile number: one of display names, and one of {type, synced,
     * level} objects. cols should include LOCAL_PHONE_NAME, TYPE, SYNCED and LEVEL, or those
     * values come back null. A later row with the same number overwrites an earlier one. On any
     * exception the first map becomes null while the second keeps what was already added.
     */
    public Pair<JSONObject, JSONObject> loadContactMaps(String[] cols, String whereClause) {
        String query = buildSelectQuery(whereClause, cols, null, -1, -1);
        JSONObject displayMap = new JSONObject();
        JSONObject infoMap = new JSONObject();
        try {
            android.database.Cursor cursor = db.rawQuery(query, null);
            try {
                while (cursor.moveToNext()) {
                    String mobile = getStringColumn(cursor, Properties.MobileNumber.columnName);
                    String displayName = getStringColumn(cursor, Properties.LocalPhoneName.columnName);
                    String type = getStringColumn(cursor, Properties.Type.columnName);
                    String synced = getStringColumn(cursor, Properties.Synced.columnName);
                    String level = getStringColumn(cursor, Properties.Level.columnName);
                    // TYPE 2 rows still appear in both maps, but with an empty display name.
                    if (type.equals("2")) {
                        displayName = "";
                    }
                    displayMap.put(mobile, displayName);
                    JSONObject info = new JSONObject();
                    info.put("type", type);
                    info.put("synced", synced);
                    info.put("level", level);
                    infoMap.put(mobile, info);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            displayMap = null;
        }
        return new Pair<>(displayMap, infoMap);
    }

    /**
     * Returns one JSON object per CONTACT_ID among rows with TYPE 0 or 1, ordered by name. Rows
     * with a NULL CONTACT_ID fall into a single group, as SQLite groups NULLs together.
     */
    public ArrayList<JSONObject> getGroupedContacts() {
        ArrayList<JSONObject> results = new ArrayList<>();
        String where = " WHERE TYPE <= 1 ";
        String[] cols = new String[]{
                "MOBILE_NUMBER",
                "LOCAL_PHONE_NAME",
                "MAX(TYPE) AS TYPE",
                "LEVEL",
                "USERNAME",
                "CONTACT_ID",
                "DESCRIPTION",
                "IMAGE",
                "IS_BLOCK",
                "IS_MUTE"
        };
        // The GROUP BY rides in the order string because buildSelectQuery appends it right after
        // the WHERE clause. With a single MAX() aggregate, SQLite takes the group's other columns
        // from the row holding the highest TYPE. The alias keeps "TYPE" readable by name.
        String order = " GROUP BY CONTACT_ID ORDER BY LOCAL_PHONE_NAME ASC , TYPE DESC";
        String query = buildSelectQuery(where, cols, order, 0, -1);
        try {
            android.database.Cursor cursor = db.rawQuery(query, null);
            try {
                while (cursor.moveToNext()) {
                    String mobile = getStringColumn(cursor, Properties.MobileNumber.columnName);
                    String displayName = getStringColumn(cursor, Properties.LocalPhoneName.columnName);
                    String type = getStringColumn(cursor, Properties.Type.columnName);
                    String level = getStringColumn(cursor, Properties.Level.columnName);
                    String username = getStringColumn(cursor, Properties.Username.columnName);
                    String image = getStringColumn(cursor, Properties.Image.columnName);
                    String isBlock = getStringColumn(cursor, Properties.IsBlock.columnName);
                    String isMute = getStringColumn(cursor, Properties.IsMute.columnName);
                    String status = getStringColumn(cursor, Properties.Description.columnName);
                    String nativeContactID = getStringColumn(cursor, Properties.ContactID.columnName);
                    // LEVEL, IS_BLOCK and IS_MUTE become booleans only when their text is exactly
                    // "1". NULL or "0" gives false.
                    boolean isVip = "1".equalsIgnoreCase(level);
                    boolean blocked = "1".equalsIgnoreCase(isBlock);
                    boolean mute = "1".equalsIgnoreCase(isMute);
                    // Here any non-empty username marks a GoChat contact, with no TYPE check,
                    // unlike getBlockedContacts and queryContactsPage.
                    boolean isGoChat = username != null && !username.isEmpty();
                    JSONObject contactJson = new JSONObject();
                    // Several values are written under two keys each: displayName/name,
                    // phoneNumber/mobileNumber, id/username, image/picture and status/description.
                    // Readers may use either key, so both must be kept in step.
                    contactJson.put("isGoChatContact", isGoChat);
                    contactJson.put("displayName", displayName);
                    contactJson.put("name", displayName);
                    contactJson.put("phoneNumber", mobile);
                    contactJson.put("mobileNumber", mobile);
                    contactJson.put("isVip", isVip);
                    contactJson.put("id", username);
                    contactJson.put("username", username);
                    contactJson.put("image", image);
                    contactJson.put("picture", image);
                    contactJson.put("isMute", mute);
                    contactJson.put("isBlock", blocked);
                    contactJson.put("status", status);
                    contactJson.put("description", status);
                    contactJson.put("nativeContactID", nativeContactID);
                    contactJson.put("type", type);
                    results.add(contactJson);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Lists blocked rows, excluding TYPE 2 and 5 and, when given, one number. The JSON uses the
     * same shape as getGroupedContacts.
     */
    public ArrayList<JSONObject> getBlockedContacts(String exceptionNumber) {
        ArrayList<JSONObject> results = new ArrayList<>();
        String[] cols = new String[]{
                Properties.MobileNumber.columnName,
                Properties.LocalPhoneName.columnName,
                Properties.Type.columnName,
                Properties.Level.columnName,
                Properties.Username.columnName,
                Properties.ContactID.columnName,
                Properties.Description.columnName,
                Properties.Image.columnName,
                Properties.IsBlock.columnName,
                Properties.IsMute.columnName
        };
        String where = " WHERE TYPE<>2 AND TYPE<>5 AND IS_BLOCK=1 ";
        String[] whereArgs = null;
        // The excluded number is bound as the only argument. With no exception number, rawQuery
        // gets null args, matching a clause with no placeholders.
        if (exceptionNumber != null && !exceptionNumber.isEmpty()) {
            where += "AND MOBILE_NUMBER<> ?";
            whereArgs = new String[]{exceptionNumber};
        }
        // Rows with a username and TYPE 1, 3 or 4 sort first (bucket 1), then all others (bucket
        // 2). Each bucket is ordered by name, ignoring case.
        String order = " ORDER BY CASE WHEN USERNAME IS NOT NULL AND USERNAME != \"\" AND TYPE IN (1,3,4) THEN 1 ELSE 2 END, LOCAL_PHONE_NAME COLLATE NOCASE ASC ";
        String query = buildSelectQuery(where, cols, order, 0, -1);
        try {
            android.database.Cursor cursor = db.rawQuery(query, whereArgs);
            try {
                while (cursor.moveToNext()) {
                    String mobile = getStringColumn(cursor, Properties.MobileNumber.columnName);
                    String displayName = getStringColumn(cursor, Properties.LocalPhoneName.columnName);
                    String type = getStringColumn(cursor, Properties.Type.columnName);
                    String level = getStringColumn(cursor, Properties.Level.columnName);
                    String username = getStringColumn(cursor, Properties.Username.columnName);
                    String image = getStringColumn(cursor, Properties.Image.columnName);
                    String isBlock = getStringColumn(cursor, Properties.IsBlock.columnName);
                    String isMute = getStringColumn(cursor, Properties.IsMute.columnName);
                    String status = getStringColumn(cursor, Properties.Description.columnName);
                    String nativeContactID = getStringColumn(cursor, Properties.ContactID.columnName);
                    boolean isVip = "1".equalsIgnoreCase(level);
                    boolean blocked = "1".equalsIgnoreCase(isBlock);
                    boolean mute = "1".equalsIgnoreCase(isMute);
                    // A substring test on "1,3,4". For single-digit types it matches exactly 1, 3
                    // and 4, the same set the ORDER BY treats as GoChat.
                    boolean isGoChat = username != null && !username.isEmpty() && "1,3,4".contains(type);
                    JSONObject contactJson = new JSONObject();
                    contactJson.put("isGoChatContact", isGoChat);
                    contactJson.put("displayName", displayName);
                    contactJson.put("name", displayName);
                    contactJson.put("phoneNumber", mobile);
                    contactJson.put("mobileNumber", mobile);
                    contactJson.put("isVip", isVip);
                    contactJson.put("id", username);
                    contactJson.put("username", username);
                    contactJson.put("image", image);
                    contactJson.put("picture", image);
                    contactJson.put("isMute", mute);
                    contactJson.put("isBlock", blocked);
                    contactJson.put("status", status);
                    contactJson.put("description", status);
                    contactJson.put("nativeContactID", nativeContactID);
                    contactJson.put("type", type);
                    results.add(contactJson);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Both arguments are pasted raw inside IN(...), so callers pass ready-quoted comma lists such
     * as 'u1','u2'. The username list wins when both are given. Neither yields an empty object
     * with no query. The result maps each username or number to its contact JSON.
     */
    public JSONObject getContactsByUsernamesOrNumbers(String usernamesInClause, String numbersInClause) {
        JSONObject results = new JSONObject();
        String[] cols = new String[]{
                Properties.MobileNumber.columnName,
                Properties.LocalPhoneName.columnName,
                Properties.ContactID.columnName,
                Properties.Type.columnName,
                Properties.Level.columnName,
                Properties.Username.columnName,
                Properties.Description.columnName,
                Properties.Image.columnName,
                Properties.IsMute.columnName,
                Properties.IsBlock.columnName,
                Properties.NumberType.columnName
        };
        String where = null;
        if (usernamesInClause != null && !usernamesInClause.isEmpty()) {
            where = " WHERE USERNAME IN($list)".replace("$list", usernamesInClause);
        } else if (numbersInClause != null && !numbersInClause.isEmpty()) {
            where = " WHERE MOBILE_NUMBER IN($list)".replace("$list", numbersInClause);
        }
        if (where == null) {
            return results;
        }
        String query = buildSelectQuery(where, cols, null, -1, -1);
        try {
            android.database.Cursor cursor = db.rawQuery(query, null);
            try {
                while (cursor.moveToNext()) {
                    String mobile = getStringColumn(cursor, Properties.MobileNumber.columnName);
                    String displayName = getStringColumn(cursor, Properties.LocalPhoneName.columnName);
                    String level = getStringColumn(cursor, Properties.Level.columnName);
                    String username = getStringColumn(cursor, Properties.Username.columnName);
                    String picture = getStringColumn(cursor, Properties.Image.columnName);
                    String isMute = getStringColumn(cursor, Properties.IsMute.columnName);
                    String isBlock = getStringColumn(cursor, Properties.IsBlock.columnName);
                    String desc = getStringColumn(cursor, Properties.Description.columnName);
                    String type = getStringColumn(cursor, Properties.Type.columnName);
                    String nativeID = getStringColumn(cursor, Properties.ContactID.columnName);
                    String numberType = getStringColumn(cursor, Properties.NumberType.columnName);
                    // TYPE 2 rows keep their entry but show an empty name, as in loadContactMaps.
                    if (type.equals("2")) {
                        displayName = "";
                    }
                    // The blocked flag goes under "isBlocked" here and mute is read straight from
                    // the column text. The list methods above use "isBlock" instead.
                    boolean isVip = level.equalsIgnoreCase("1");
                    boolean isGoChat = username != null && !username.isEmpty();
                    JSONObject contactJson = new JSONObject();
                    contactJson.put("isGoChatContact", isGoChat);
                    contactJson.put("displayName", displayName);
                    contactJson.put("name", displayName);
                    contactJson.put("phoneNumber", mobile);
                    contactJson.put("mobileNumber", mobile);
                    contactJson.put("nativeContactID", nativeID);
                    contactJson.put("isVip", isVip);
                    contactJson.put("id", username);
                    contactJson.put("username", username);
                    contactJson.put("image", picture);
                    contactJson.put("description", desc);
                    contactJson.put("isMute", isMute.equalsIgnoreCase("1"));
                    contactJson.put("isBlocked", "1".equalsIgnoreCase(isBlock));
                    contactJson.put("type", type);
                    contactJson.put("number_type", numberType);
                    // Results are keyed by whichever identifier chose the query. Rows with an
                    // empty key are dropped, and a later row with the same key replaces the
                    // earlier one.
                    if (usernamesInClause != null && !usernamesInClause.isEmpty()) {
                        if (username != null && !username.isEmpty()) {
                            results.put(username, contactJson);
                        }
                    } else if (numbersInClause != null && !numbersInClause.isEmpty()) {
                        if (mobile != null && !mobile.isEmpty()) {
                            results.put(mobile, contactJson);
                        }
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    public JSONObject getContactsByUsernames(String usernamesInClause) {
        // Runs only the USERNAME IN lookup, keyed by username.
        return getContactsByUsernamesOrNumbers(usernamesInClause, null);
    }

    public JSONObject getContactsByNumber(String numbersInClause) {
        // Runs only the MOBILE_NUMBER IN lookup, keyed by number.
        return getContactsByUsernamesOrNumbers(null, numbersInClause);
    }

    public Pair<ArrayList<JSONObject>, JSONObject> searchContactsPage(
            int offset,
            int limit,
            String prefix,
            String exceptionNumber,
            boolean includeHeader,
            String searchValue
    ) {
        // A plain search page: no extra SQL condition, the contacts array is not filled, and no
        // number is marked checked.
        return queryContactsPageFiltered(offset, limit, prefix, exceptionNumber, includeHeader, searchValue, null, false);
    }

    /**
     * Query page of contacts with optional invite header.
     * Returns Pair<list, jsonItem> where jsonItem is {count: int, header: {..}|null, contacts: JSONArray}
     */
    public Pair<ArrayList<JSONObject>, JSONObject> queryContactsPageFiltered(
            int offset,
            int limit,
            String prefix,
            String exceptionNumber,
            boolean includeHeader,
            String searchValue,
            String extraWhereCondition,
            boolean fillContactsArray
    ) {
        // Passes a null checked list, so no contact in the result gets "isChecked".
        return queryContactsPage(offset, limit, prefix, exceptionNumber, includeHeader, searchValue, extraWhereCondition, fillContactsArray, null);
    }

    /**
     * Returns one page of contacts, excluding TYPE 2, 5 and 6, with GoChat rows first and then by
     * name. The list holds contact objects plus an optional header object. The JSON item holds the
     * contact count, the header or null, and, if requested, the contacts. prefix carries the
     * section letter from the previous page so section markers continue across pages.
     */
    public Pair<ArrayList<JSONObject>, JSONObject> queryContactsPage(
            int offset,
            int limit,
            String prefix,
            String exceptionNumber,
            boolean includeHeader,
            String searchValue,
            String extraWhereCondition,
            boolean fillContactsArray,
            List<String> checkedNumbers
    ) {
        ArrayList<JSONObject> mainList = new ArrayList<>();
        String[] cols = new String[]{
                Properties.MobileNumber.columnName,
                Properties.LocalPhoneName.columnName,
                Properties.Type.columnName,
                Properties.Level.columnName,
                Properties.Username.columnName,
                Properties.ContactID.columnName,
                Properties.Description.columnName,
                Properties.Image.columnName,
                Properties.IsBlock.columnName,
                Properties.IsMute.columnName
        };

        String whereClause = " WHERE TYPE<>2 AND TYPE<>6 AND TYPE<>5 ";
        List<String> queryArgs = new ArrayList<>();
        if (exceptionNumber != null && !exceptionNumber.isEmpty()) {
            // Placeholders and args are added in step. The order is the excluded number, then the
            // two search values, matching their order in the clause.
            whereClause += "AND MOBILE_NUMBER<> ?";
            queryArgs.add(exceptionNumber);
        }
        if (extraWhereCondition != null) {
            // Inserted as raw SQL after AND, so the caller supplies valid SQL text.
            whereClause += " AND " + extraWhereCondition;
        }
        if (searchValue != null && !searchValue.isEmpty()) {
            // Case-insensitive contains on name or number. Searching "Jo" binds "%jo%" to both
            // LIKE placeholders, so "JOHN" matches through LOWER. The % and _ characters in
            // searchValue keep their LIKE meaning.
            String value = "%" + searchValue.toLowerCase() + "%";
            whereClause += " AND (" +
                    "LOWER(" + Properties.LocalPhoneName.columnName + ") LIKE ? OR " +
                    "LOWER(" + Properties.MobileNumber.columnName + ") LIKE ?" +
                    ")";
            queryArgs.add(value);
            queryArgs.add(value);
        }
        // rawQuery gets null rather than an empty array when there are no placeholders.
        String[] searchArgs = queryArgs.isEmpty() ? null : queryArgs.toArray(new String[0]);

        String order = " ORDER BY CASE WHEN USERNAME IS NOT NULL AND USERNAME != \"\" AND TYPE IN (1,3,4) THEN 1 ELSE 2 END, LOCAL_PHONE_NAME COLLATE NOCASE ASC ";
        String query = buildSelectQuery(whereClause, cols, order, offset, limit);
        // Only the first character of prefix is used as the running section letter.
        String startPrefix = prefix != null && !prefix.isEmpty() ? prefix.substring(0, 1) : "";
        JSONObject jsonItem = new JSONObject();
        JSONObject headerJson = null;
        JSONArray contactsArray = new JSONArray();
        boolean headerAdded = false;
        int contactCount = 0;

        try {
            android.database.Cursor cursor = db.rawQuery(query, searchArgs);
            try {
                while (cursor.moveToNext()) {
                    String mobileNumber = getStringColumn(cursor, Properties.MobileNumber.columnName);
                    String displayName = getStringColumn(cursor, Properties.LocalPhoneName.columnName);
                    String type = getStringColumn(cursor, Properties.Type.columnName);
                    String levelStr = getStringColumn(cursor, Properties.Level.columnName);
                    String username = getStringColumn(cursor, Properties.Username.columnName);
                    String imageUrl = getStringColumn(cursor, Properties.Image.columnName);
                    String isBlock = getStringColumn(cursor, Properties.IsBlock.columnName);
                    String isMute = getStringColumn(cursor, Properties.IsMute.columnName);
                    String desc = getStringColumn(cursor, Properties.Description.columnName);
                    String contactID = getStringColumn(cursor, Properties.ContactID.columnName);

                    boolean blocked = "1".equalsIgnoreCase(isBlock);
                    boolean muted = "1".equalsIgnoreCase(isMute);
                    boolean isVip = "1".equalsIgnoreCase(levelStr);
                    boolean isGoChat = username != null && !username.isEmpty() && "1,3,4".contains(type);

                    JSONObject contactJson = new JSONObject();
                    contactJson.put("isGoChatContact", isGoChat);
                    contactJson.put("displayName", displayName);
                    contactJson.put("name", displayName);
                    contactJson.put("phoneNumber", mobileNumber);
                    contactJson.put("mobileNumber", mobileNumber);
                    contactJson.put("isVip", isVip);
                    contactJson.put("id", username);
                    contactJson.put("username", username);
                    contactJson.put("image", imageUrl);
                    contactJson.put("picture", imageUrl);
                    contactJson.put("isMute", muted);
                    contactJson.put("isBlock", blocked);
                    contactJson.put("status", desc);
                    contactJson.put("description", desc);
                    contactJson.put("nativeContactID", contactID);
                    contactJson.put("type", type);
                    // "isChecked" is only ever set to true. Unchecked contacts simply lack the
                    // key.
                    if (checkedNumbers != null && checkedNumbers.contains(mobileNumber)) {
                        contactJson.put("isChecked", true);
                    }

                    // The number stands in when the name is empty. A contact gets "prefix" only
                    // when its first char differs, ignoring case, from the running letter, which
                    // then moves on. Example: a prefix of "A" with names Adam, alice, Bob marks
                    // only Bob, with "B".
                    String alphabet = displayName != null && !displayName.isEmpty() ? displayName : mobileNumber;
                    if (alphabet != null && !alphabet.isEmpty()) {
                        String current = String.valueOf(alphabet.charAt(0));
                        if (!current.equalsIgnoreCase(startPrefix)) {
                            contactJson.put("prefix", current);
                            startPrefix = current;
                        }
                    }

                    // Because GoChat rows sort first, the first non-GoChat row marks the change of
                    // group. The header goes into the list once per call, just before that row. It
                    // also goes into the JSON item but never into the contacts array. Each call
                    // decides this on its own, so any page queried with includeHeader true can get
                    // a header.
                    if (!isGoChat && includeHeader && !headerAdded) {
                        JSONObject header = new JSONObject();
                        header.put("isHeader", true);
                        header.put("header", "Invite to GoChat");
                        headerJson = header;
                        headerAdded = true;
                        mainList.add(header);
                    }

                    // The count covers contacts only, never the header.
                    contactCount++;
                    mainList.add(contactJson);

                    if (fillContactsArray) {
                        contactsArray.put(contactJson);
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The item is always built, even after a failed query, with whatever count was reached and
        // an empty or partial array.
        try {
            jsonItem.put("count", contactCount);
            jsonItem.put("header", headerJson);
            jsonItem.put("contacts", contactsArray);
        } catch (Exception e) {
            Logger2.logException(e);
        }

        return new Pair<>(mainList, jsonItem);
    }


    /**
     * Returns the value of cols[0] from the first row whose USERNAME matches. It returns null for
     * an empty username, no match or an error. Only cols[0] is read, although buildSelectQuery may
     * add MOBILE_NUMBER.
     */
    public String getFieldByUsername(String[] cols, String username) {
        String whereClause = null;
        if (username != null && !username.isEmpty()) {
            whereClause = " WHERE USERNAME = ?";
        }
        if (whereClause == null) {
            return null;
        }
        String query = buildSelectQuery(whereClause, cols, null, -1, -1);
        try {
            android.database.Cursor cursor = db.rawQuery(query, new String[]{username});
            try {
                while (cursor.moveToNext()) {
                    // The return inside the loop means at most one row is read, whatever the table
                    // holds.
                    return getStringColumn(cursor, cols[0]);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * colName goes into the SQL as text for both COUNT and WHERE, and only value is bound.
     * COUNT(col) skips NULLs, but col=? never matches NULL, so the result is the row count. The
     * method returns -1 when the query fails.
     */
    public int countContactsByColumn(String colName, String value) {
        String sql = "SELECT COUNT($columnName) from $table WHERE $columnName=?";
        sql = sql.replace("$table", TABLENAME);
        sql = sql.replace("$columnName", colName);
        int count = -1;
        try {
            android.database.Cursor cursor = db.rawQuery(sql, new String[]{value});
            try {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Scans one page of rows with SYNCED 0 and sorts their numbers into "deleted" (array),
     * "updated" and "created" (number to name maps). localContacts decides whether a row is kept
     * or reported deleted. With no qualifying row, the result is {}.
     */
    public JSONObject getUnsyncedChanges(int offset, int limit, JSONObject localContacts) {
        JSONObject result = new JSONObject();
        String[] cols = new String[]{
                Properties.MobileNumber.columnName,
                Properties.LocalPhoneName.columnName,
                Properties.Type.columnName,
                Properties.Synced.columnName
        };
        // SYNCED has INTEGER affinity, so SQLite converts the text '0' to 0 for this comparison.
        String whereClause = " WHERE SYNCED = '0' ";
        String query = buildSelectQuery(whereClause, cols, null, offset, limit);
        Log.d("sync_pro", "query=" + query);
        try {
            android.database.Cursor cursor = db.rawQuery(query, null);
            try {
                while (cursor.moveToNext()) {
                    // TYPE is read without getStringColumn's catch. A failure here reaches the
                    // outer handler and ends the whole scan, keeping what was collected.
                    String type = cursor.getString(cursor.getColumnIndex(Properties.Type.columnName));
                    String mobile = getStringColumn(cursor, Properties.MobileNumber.columnName);
                    String synced = getStringColumn(cursor, Properties.Synced.columnName);
                    // Diagnostic only. A row with SYNCED 1 is still processed normally.
                    if (synced.equalsIgnoreCase("1")) {
                        Log.d("sync_pro", "sync is 1, Query Alert!!");
                    }
                    String localName = getStringColumn(cursor, Properties.LocalPhoneName.columnName);
                    // Rows without a local name are skipped before classification, even TYPE 2
                    // rows that would otherwise be listed as deleted.
                    if (localName == null || localName.isEmpty()) {
                        continue;
                    }
                    // With maxNameLength 50, a 60-char name keeps its first 50 chars, or 49 if
                    // char index 50 is the low half of a surrogate pair.
                    if (localName.length() > maxNameLength) {
                        localName = truncateToCodePointBoundary(localName, maxNameLength);
                    }
                    // All three containers are created together on the first row with a name, so
                    // once any exists, all exist.
                    JSONArray deleted = result.optJSONArray("deleted");
                    if (deleted == null) {
                        deleted = new JSONArray();
                        result.put("deleted", deleted);
                    }
                    JSONObject updated = result.optJSONObject("updated");
                    if (updated == null) {
                        updated = new JSONObject();
                        result.put("updated", updated);
                    }
                    JSONObject created = result.optJSONObject("created");
                    if (created == null) {
                        created = new JSONObject();
                        result.put("created", created);
                    }
                    int state = -1;
                    // Maps TYPE to a state: 0→2, 1→3, 2→0, 3→4, 4→1. Any other type leaves -1 and
                    // the row is ignored.
                    switch (type) {
                        case "0":
                            state = 2;
                            break;
                        case "1":
                            state = 3;
                            break;
                        case "2":
                            state = 0;
                            break;
                        case "3":
                            state = 4;
                            break;
                        case "4":
                            state = 1;
                            break;
                        default:
                            break;
                    }
                    // State 0 (TYPE 2) is always deleted. State 1 (TYPE 4) goes to updated, and
                    // states 2–4 (TYPE 0, 1, 3) to created, if localContacts has the number,
                    // otherwise to deleted. With null localContacts, only TYPE 2 rows are
                    // recorded. Example: TYPE "4", number "x", localContacts containing x gives
                    // updated["x"] = name.
                    switch (state) {
                        case 0:
                            deleted.put(mobile);
                            break;
                        case 1:
                            if (localContacts != null) {
                                if (localContacts.has(mobile)) {
                                    updated.put(mobile, localName);
                                } else {
                                    deleted.put(mobile);
                                }
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                            if (localContacts != null) {
                                if (localContacts.has(mobile)) {
                                    created.put(mobile, localName);
                                } else {
                                    deleted.put(mobile);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Pair<JSONObject, JSONObject> getNonGroupContacts(String[] cols) {
        // Keeps rows whose TYPE is not 2–6. There is no leading space here, which buildSelectQuery
        // supplies.
        String where = "WHERE TYPE NOT IN('2','3','4','5','6')";
        return loadContactMaps(cols, where);
    }

    /**
     * Groups contacts by CONTACT_ID. contactIdsInClause is pasted raw inside IN(...), and an empty
     * value returns {} with no query. Each ID maps to an array of contact objects, with GoChat
     * rows ahead of others because of the ORDER BY.
     */
    public JSONObject getContactsByContactIds(String contactIdsInClause) {
        JSONObject result = new JSONObject();
        if (contactIdsInClause == null || contactIdsInClause.isEmpty()) {
            return result;
        }
        String[] cols = new String[]{
                Properties.MobileNumber.columnName,
                Properties.LocalPhoneName.columnName,
                Properties.NumberType.columnName,
                Properties.Level.columnName,
                Properties.Type.columnName,
                Properties.Username.columnName,
                Properties.ContactID.columnName,
                Properties.Description.columnName,
                Properties.Image.columnName,
                Properties.IsMute.columnName,
                Properties.IsBlock.columnName
        };
        String where = " WHERE CONTACT_ID IN($list)".replace("$list", contactIdsInClause);
        String order = " ORDER BY CASE WHEN USERNAME IS NOT NULL AND USERNAME != \"\" AND TYPE IN (1,3,4) THEN 1 ELSE 2 END";
        String query = buildSelectQuery(where, cols, order, -1, -1);
        try {
            android.database.Cursor cursor = db.rawQuery(query, null);
            try {
                while (cursor.moveToNext()) {
                    String mobileNumber = getStringColumn(cursor, Properties.MobileNumber.columnName);
                    String displayName = getStringColumn(cursor, Properties.LocalPhoneName.columnName);
                    String level = getStringColumn(cursor, Properties.Level.columnName);
                    String type = getStringColumn(cursor, Properties.Type.columnName);
                    String numberType = getStringColumn(cursor, Properties.NumberType.columnName);
                    String username = getStringColumn(cursor, Properties.Username.columnName);
                    String contactID = getStringColumn(cursor, Properties.ContactID.columnName);
                    String image = getStringColumn(cursor, Properties.Image.columnName);
                    String isMute = getStringColumn(cursor, Properties.IsMute.columnName);
                    String isBlock = getStringColumn(cursor, Properties.IsBlock.columnName);
                    String desc = getStringColumn(cursor, Properties.Description.columnName);
                    boolean isVip = level.equalsIgnoreCase("1");
                    boolean isGoChat = username != null && !username.isEmpty();
                    JSONObject contactJson = new JSONObject();
                    contactJson.put("isGoChatContact", isGoChat);
                    contactJson.put("displayName", displayName);
                    contactJson.put("name", displayName);
                    contactJson.put("phoneNumber", mobileNumber);
                    contactJson.put("mobileNumber", mobileNumber);
                    contactJson.put("number_type", numberType);
                    contactJson.put("isVip", isVip);
                    contactJson.put("id", username);
                    contactJson.put("nativeContactID", contactID);
                    contactJson.put("username", username);
                    contactJson.put("image", image);
                    contactJson.put("description", desc);
                    contactJson.put("isMute", isMute.equalsIgnoreCase("1"));
                    contactJson.put("isBlocked", "1".equalsIgnoreCase(isBlock));
                    contactJson.put("type", type);
                    // Rows with an empty CONTACT_ID are read but left out of the result.
                    if (contactID != null && !contactID.isEmpty()) {
                        JSONArray array = result.optJSONArray(contactID);
                        if (array == null) {
                            array = new JSONArray();
                        }
                        array.put(contactJson);
                        // The put is needed for a newly created array. For an existing one it just
                        // replaces the entry with the same array.
                        result.put(contactID, array);
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Property ordinals 0–15 follow the column order in createTable. MobileNumber and Username are
     * flagged as primary-key columns, matching the composite key. Level is declared Integer, but
     * getStringColumn reads every column as text regardless.
     */
    public static class Properties {
        public final static Property MobileNumber = new Property(0, String.class, "mobileNumber", true, "MOBILE_NUMBER");
        public final static Property PreviousMobileNumber = new Property(1, String.class, "previousMobileNumber", false, "PREVIOUS_MOBILE_NUMBER");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property IsBlock = new Property(3, String.class, "isBlock", false, "IS_BLOCK");
        public final static Property Tone = new Property(4, String.class, "tone", false, "TONE");
        public final static Property IsMute = new Property(5, String.class, "isMute", false, "IS_MUTE");
        public final static Property Username = new Property(6, String.class, "username", true, "USERNAME");
        public final static Property LocalPhoneName = new Property(7, String.class, "localPhoneName", false, "LOCAL_PHONE_NAME");
        public final static Property Nickname = new Property(8, String.class, "nickname", false, "NICKNAME");
        public final static Property NumberType = new Property(9, String.class, "numberType", false, "NUMBER_TYPE");
        public final static Property ContactID = new Property(10, String.class, "contactID", false, "CONTACT_ID");
        public final static Property Image = new Property(11, String.class, "image", false, "IMAGE");
        public final static Property Email = new Property(12, String.class, "email", false, "EMAIL");
        public final static Property Description = new Property(13, String.class, "description", false, "DESCRIPTION");
        public final static Property Synced = new Property(14, String.class, "synced", false, "SYNCED");
        public final static Property Level = new Property(15,Integer.class,"level",false,"LEVEL");
    }

}
