/*
 * Maps TabsNotification entities to and from rows of an eight-column table whose layout is held
 * once in the parallel columnNames and columnTypes lists. createTable turns those lists into JSON
 * column descriptors for DbUtils. The Properties constants take their names and ordinals from the
 * same lists, and the bind and read methods use the same positions: parameter index minus one for
 * binding, cursor offset for reading. The key is the entity's own ID string, not the SQLite row
 * id. The session given to the constructor is kept and handed to each entity greenDAO attaches.
 * Adding, removing or reordering a column means changing both lists and every hard-coded index
 * below together.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.TabsNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DbUtils;
import app.core.DaoSession;
import app.core.Logger2;

/**
 * DAO for table "TABS_NOTIFICATIONS".
 */
public class TabsNotificationsDao extends AbstractDao<TabsNotification, String> {

    /**
     * Passed to DbUtils.buildCreateTableSql in createTable as the name of the table to build.
     */
    public static final String TABLENAME = "TABS_NOTIFICATIONS";
    /**
     * Kept only so attachEntity can give it to each attached entity; the base class gets the same
     * session through the super call.
     */
    private DaoSession daoSession;

    /** Column names, in column order; also used as the property names. */
    public static final List<String> columnNames = new ArrayList<>(Arrays.asList("ID","MENU","CATEGORY","CONTENT_IDENTIFIER","IS_NEW","IS_OPENED",
            "CREATED_AT","CONTENT_VALUE"));

    /** SQL types of the columns, in the same order as the column names. */
    public static final List<String> columnTypes = new ArrayList<>(Arrays.asList("TEXT","TEXT","TEXT","TEXT","INTEGER","INTEGER",
            "TEXT","TEXT"));

    /**
     * Properties of entity TabsNotification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal equals the column's position in columnNames. So ID, ordinal 0, binds to
         * parameter 1 and is read at offset+0, and CONTENT_VALUE, ordinal 7, binds to parameter 8
         * and is read at offset+7. Only ID is flagged as the primary key.
         */
        public static final Property ID = new Property(0, String.class, columnNames.get(0), true, columnNames.get(0));
        public static final Property MENU = new Property(1, String.class, columnNames.get(1), false, columnNames.get(1));
        public static final Property CATEGORY = new Property(2, String.class, columnNames.get(2), false, columnNames.get(2));
        public static final Property CONTENT_IDENTIFIER = new Property(3, String.class, columnNames.get(3), false, columnNames.get(3));
        public static final Property IS_NEW = new Property(4, Long.class, columnNames.get(4), false, columnNames.get(4));
        public static final Property IS_OPENED = new Property(5, Long.class, columnNames.get(5), false, columnNames.get(5));
        public static final Property CREATED_AT = new Property(6, String.class, columnNames.get(6), false, columnNames.get(6));
        public static final Property CONTENT_VALUE = new Property(7, String.class, columnNames.get(7), false, columnNames.get(7));
    }


    /**
     * The session goes both to the base class and to the daoSession field that attachEntity reads
     * later.
     */
    public TabsNotificationsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The JSON descriptors are built in the same order as columnNames, so the created table
        // has its columns in the order the bind and read methods expect.
        try{
            JSONArray columns = new JSONArray();
            int numberOfColumn = columnNames.size();
            columnTypes.size();

            // The loop runs over columnNames and reads columnTypes at the same index, so
            // columnTypes must be at least as long as columnNames.
            for(int i = 0;i<numberOfColumn;i++){

                JSONObject object = new JSONObject();
                String columnName = columnNames.get(i);
                String columnType = columnTypes.get(i);

                DbUtils.putString(object,"name",columnName);
                DbUtils.putString(object,"type",columnType);
                // The primary key is picked by name, case-insensitively. For example, entry 0
                // gives name ID, type TEXT and isPrimary true, while entry 4 gives name IS_NEW,
                // type INTEGER and no isPrimary entry.
                if(columnName.equalsIgnoreCase("ID"))
                    DbUtils.putBoolean(object,"isPrimary",true);
                columns.put(object);

            }

            // The whole SQL text, constraints included, comes from DbUtils.buildCreateTableSql,
            // built from the table name and the descriptor array.
            db.execSQL(DbUtils.buildCreateTableSql(TABLENAME,columns));
        }catch(Exception e){
            // Any failure while building descriptors or running the SQL is only logged, and no
            // exception reaches the caller.
            Logger2.logException(e);
        }
    }

    /**
     * Returns the value of the primary key, or null if the entity is null.
     */
    @Override
    protected String getKey(TabsNotification entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(TabsNotification entity) {
        // Unlike getKey, this treats an empty string as no key. An entity whose id is "" is
        // reported as keyless even though getKey would return "" for it.
        return (entity != null) && (entity.getId() != null) && (!entity.getId().isEmpty());
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }


    @Override
    protected void bindValues(SQLiteStatement stmt, TabsNotification entity) {

        // With a null entity or statement nothing is done, including the clearBindings call below.
        if(entity != null && stmt != null){
            String id = entity.getId();
            String menu = entity.getMenu();
            String category = entity.getCategory();
            String contentId = entity.getContentIdentifier();

            // isNew and isOpened are primitive ints, so parameters 5 and 6 always get a value from
            // this method and are never left NULL.
            int isNew = entity.getIsNew();
            int isOpened = entity.getIsOpened();
            String createdAt = entity.getCreatedAt();
            String contentValue = entity.getContentValue();

            // A null string field is skipped rather than bound as NULL; bindings are cleared first,
            // so a skipped index stays NULL instead of keeping an earlier value.
            stmt.clearBindings();
            if(id != null){
                stmt.bindString(1, id);
            }

            if(menu != null){
                stmt.bindString(2, menu);
            }

            if(category != null){
                stmt.bindString(3,category);
            }

            if(contentId != null){
                stmt.bindString(4, contentId);
            }

            stmt.bindLong(5, isNew);
            stmt.bindLong(6,isOpened);

            if(createdAt != null){
                stmt.bindString(7, createdAt);
            }


            if(contentValue != null){
                stmt.bindString(8, contentValue);
            }
        }
    }


    /** @inheritdoc */
    @Override    
    protected String readKey(Cursor cursor, int offset) {
        // The key is the first column of the row slice that starts at offset, matching ID's
        // ordinal 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    protected TabsNotification readEntity(Cursor cursor, int offset) {
        TabsNotification entity = new TabsNotification();

        // Column i of columnNames is read at offset+i, so any query feeding this must return the
        // columns in that order.
        int idIndex = offset+0;
        int menuIndex = offset+1;
        int categoryIndex = offset+2;
        int contentIdentifierIndex = offset+3;
        int isNewIndex = offset+4;
        int isOpenedIndex = offset+5;
        int createdAtIndex = offset+6;
        int contentValueIndex = offset+7;




        String id = cursor.isNull(idIndex) ? null: cursor.getString(idIndex);
        String menu = cursor.isNull(menuIndex) ? null: cursor.getString(menuIndex);
        String category = cursor.isNull(categoryIndex) ? null: cursor.getString(categoryIndex);
        String contentIdentifier = cursor.isNull(contentIdentifierIndex) ? null: cursor.getString(contentIdentifierIndex);
        // A NULL IS_NEW is read as 1 and a NULL IS_OPENED as 0, because the entity stores both as
        // primitive ints and cannot hold null.
        int isNew = cursor.isNull(isNewIndex) ? 1 :cursor.getInt(isNewIndex);
        int isOpened = cursor.isNull(isOpenedIndex) ? 0 :cursor.getInt(isOpenedIndex);
        String createdAt = cursor.isNull(createdAtIndex) ? null: cursor.getString(createdAtIndex);
        String contentValue = cursor.isNull(contentValueIndex) ? null: cursor.getString(contentValueIndex);


        entity.setId(id);
        entity.setMenu(menu);
        entity.setCategory(category);
        entity.setContentIdentifier(contentIdentifier);
        entity.setIsNew(isNew);
        entity.setIsOpened(isOpened);
        entity.setCreatedAt(createdAt);
        entity.setContentValue(contentValue);


        return entity;
    }
     
    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, TabsNotification entity, int offset) {

        // Refills an existing entity from the same offsets and with the same null rules as the
        // variant above, including the 1 and 0 defaults. Every field is overwritten.
        int idIndex = offset+0;
        int menuIndex = offset+1;
        int categoryIndex = offset+2;
        int contentIdentifierIndex = offset+3;
        int isNewIndex = offset+4;
        int isOpenedIndex = offset+5;
        int createdAtIndex = offset+6;
        int contentValueIndex = offset+7;




        String id = cursor.isNull(idIndex) ? null: cursor.getString(idIndex);
        String menu = cursor.isNull(menuIndex) ? null: cursor.getString(menuIndex);
        String category = cursor.isNull(categoryIndex) ? null: cursor.getString(categoryIndex);
        String contentIdentifier = cursor.isNull(contentIdentifierIndex) ? null: cursor.getString(contentIdentifierIndex);
        int isNew = cursor.isNull(isNewIndex) ? 1 :cursor.getInt(isNewIndex);
        int isOpened = cursor.isNull(isOpenedIndex) ? 0 :cursor.getInt(isOpenedIndex);
        String createdAt = cursor.isNull(createdAtIndex) ? null: cursor.getString(createdAtIndex);
        String contentValue = cursor.isNull(contentValueIndex) ? null: cursor.getString(contentValueIndex);


        entity.setId(id);
        entity.setMenu(menu);
        entity.setCategory(category);
        entity.setContentIdentifier(contentIdentifier);
        entity.setIsNew(isNew);
        entity.setIsOpened(isOpened);
        entity.setCreatedAt(createdAt);
        entity.setContentValue(contentValue);



    }



    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(final TabsNotification entity, long rowId) {
        // rowId is not used: the key returned is whatever ID the entity already holds, or null for
        // a null entity.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected void attachEntity(TabsNotification entity) {
        // The base hook runs before the session is set, and entity is dereferenced afterward, so
        // it must not be null here.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, TabsNotification entity) {
        // Binds exactly as the SQLiteStatement overload does, but against greenDAO's
        // database-neutral statement type. The two methods must change together to keep parameter
        // numbers identical.
        if(entity != null && stmt != null){
            String id = entity.getId();
            String menu = entity.getMenu();
            String category = entity.getCategory();
            String contentId = entity.getContentIdentifier();

            int isNew = entity.getIsNew();
            int isOpened = entity.getIsOpened();
            String createdAt = entity.getCreatedAt();
            String contentValue = entity.getContentValue();

            stmt.clearBindings();
            if(id != null){
                stmt.bindString(1, id);
            }

            if(menu != null){
                stmt.bindString(2, menu);
            }

            if(category != null){
                stmt.bindString(3,category);
            }

            if(contentId != null){
                stmt.bindString(4, contentId);
            }

            stmt.bindLong(5, isNew);
            stmt.bindLong(6,isOpened);

            if(createdAt != null){
                stmt.bindString(7, createdAt);
            }


            if(contentValue != null){
                stmt.bindString(8, contentValue);
            }
        }
    }

}
