/*
 * Maps UnsentChannelMessage entities to a seven-column UNSENT_CHANNEL_MESSAGE table, described by
 * the parallel columnNames and columnTypes lists and keyed by the text MESSAGE_ID column.
 * createTable turns the lists into JSON column descriptors for DbUtils and marks the first column
 * as primary key. The bind methods use list position plus one as the statement parameter, and the
 * read methods use offset plus position as the cursor column. The key comes from the entity's
 * message id, never from the SQLite row id. A column change must be made in both lists, the
 * Properties ordinals and the hard-coded indices together.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.UnsentChannelMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DbUtils;
import app.core.Logger2;

/** 
 * DAO for table "UNSENT_CHANNEL_MESSAGE".
*/
public class UnSentChannelMessagesDao extends AbstractDao<UnsentChannelMessage, String> {

    public static final String TABLENAME = "UNSENT_CHANNEL_MESSAGE";

    /**
     * A column's position in this list is its ordinal: MESSAGE_ID is 0 and CHANNEL_ID, the last,
     * is 6.
     */
    public static final List<String> columnNames = new ArrayList<>(Arrays.asList("MESSAGE_ID","UNSENT_MESSAGE","IS_MEDIA","IS_UPLOADED",
            "UPLOAD_PERCENTAGE","UPLOAD_URL","CHANNEL_ID"));

    /**
     * Holds one SQL type per entry of columnNames, matched by index. createTable reads both lists
     * with the same index, so they must stay the same length.
     */
    public static final List<String> columnTypes = new ArrayList<>(Arrays.asList("TEXT","TEXT","INTEGER","INTEGER","INTEGER","TEXT","TEXT"));

    public static class Properties {
        /**
         * The constants are listed out of column order, but each ordinal is that column's index in
         * columnNames. CHANNEL_ID therefore keeps ordinal 6 and binds to parameter 7. The constant
         * MESSAGE refers to the UNSENT_MESSAGE column.
         */
        public final static Property MESSAGE_ID = new Property(0, String.class, columnNames.get(0), true, columnNames.get(0));
        public final static Property CHANNEL_ID = new Property(6, String.class, columnNames.get(6), false, columnNames.get(6));
        public final static Property MESSAGE = new Property(1, String.class, columnNames.get(1), false, columnNames.get(1));
        public final static Property IS_MEDIA = new Property(2, Long.class, columnNames.get(2), false, columnNames.get(2));
        public final static Property IS_UPLOADED = new Property(3, Long.class, columnNames.get(3), false, columnNames.get(3));
        public final static Property UPLOAD_PERCENTAGE= new Property(4, String.class, columnNames.get(4), false, columnNames.get(4));
        public final static Property UPLOAD_URL= new Property(5, String.class, columnNames.get(5), false, columnNames.get(5));

    }


    /**
     * The session is only passed to the base class; this DAO keeps no field for it and does not
     * override attachEntity.
     */
    public UnSentChannelMessagesDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        try{
            JSONArray columns = new JSONArray();
            int numberOfColumn = columnNames.size();
            columnTypes.size();

            for(int i = 0;i<numberOfColumn;i++){
                JSONObject object = new JSONObject();
                String columnName = columnNames.get(i);
                String columnType = columnTypes.get(i);

                DbUtils.putString(object,"name",columnName);
                DbUtils.putString(object,"type",columnType);
                // The primary key is picked by position: whatever column sits first in columnNames
                // becomes the key. For example, entry 0 gives name MESSAGE_ID, type TEXT and
                // isPrimary true.
                if(i == 0)
                    DbUtils.putBoolean(object,"isPrimary",true);
                columns.put(object);

            }

            // The SQL text comes wholly from DbUtils.buildCreateTableSql, built from the table
            // name and the descriptor array.
            db.execSQL(DbUtils.buildCreateTableSql(TABLENAME,columns));
        }catch(Exception e){
            // Any failure while building descriptors or running the SQL is only logged, and no
            // exception reaches the caller.
            Logger2.logException(e);
        }
    }
    
    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, UnsentChannelMessage entity) {

        // Parameters are bound by index, so the order of these calls does not matter; earlier
        // bindings are cleared first, so a skipped null field is bound as NULL.
        stmt.clearBindings();
        String channelId = entity.getChannelId();
        if(channelId != null){
            stmt.bindString(7,channelId);
        }

        String mid = entity.getMessageId();

        if(mid != null) {
            stmt.bindString(1, mid);
        }

        // isMedia and isUploaded are primitive longs, so parameters 3 and 4 always receive a
        // value.
        long isMedia = entity.getIsMedia();
        long isUploaded = entity.getIsUploaded();
        String uploadUrl = entity.getUploadUrl();

        if(uploadUrl != null){
            stmt.bindString(6,uploadUrl);
        }

        stmt.bindLong(4,isUploaded);
        stmt.bindLong(3,isMedia);
        // Unlike channel id, message id and upload URL, the message text is bound with no null
        // check. The upload percentage is always bound as a number at parameter 5.
        stmt.bindString(2, entity.getMessage());
        stmt.bindLong(5,entity.getUploadPercentage());

    }

    @Override
    protected void bindValues(DatabaseStatement stmt, UnsentChannelMessage entity) {
        // Same parameter mapping as the SQLiteStatement overload, written for greenDAO's
        // DatabaseStatement; the two must be kept in step.
        stmt.clearBindings();
        String channelId = entity.getChannelId();
        if(channelId != null){
            stmt.bindString(7,channelId);
        }

        String mid = entity.getMessageId();

        if(mid != null) {
            stmt.bindString(1, mid);
        }

        long isMedia = entity.getIsMedia();
        long isUploaded = entity.getIsUploaded();
        String uploadUrl = entity.getUploadUrl();

        if(uploadUrl != null){
            stmt.bindString(6,uploadUrl);
        }

        stmt.bindLong(4,isUploaded);
        stmt.bindLong(3,isMedia);
        stmt.bindString(2, entity.getMessage());
        stmt.bindLong(5,entity.getUploadPercentage());
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // MESSAGE_ID, the key, is column 0 of the row slice that starts at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    protected UnsentChannelMessage readEntity(Cursor cursor, int offset) {
        // Only the message id, channel id and message columns are checked for NULL. The numeric
        // columns at positions 2 to 4 and UPLOAD_URL at position 5 are read directly.
        String mid = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
        channelId = cursor.isNull(offset +6) ? null : cursor.getString(offset + 6);

        long isMedia = cursor.getLong(offset + 2);
        long isUploaded = cursor.getLong(offset + 3);
        long uploadPercentage = cursor.getLong(offset + 4);
        String uploadUrl = cursor.getString(offset + 5);



        String message = cursor.isNull(offset + 1) ? null : cursor.getString(offset +1);

        UnsentChannelMessage entity = new UnsentChannelMessage();
        entity.setChannelId(channelId);
        entity.setMessageId(mid);
        entity.setIsMedia(isMedia);
        entity.setIsUploaded(isUploaded);
        entity.setUploadPercentage(uploadPercentage);
        entity.setUploadUrl(uploadUrl);

        entity.setMessage(message);

        return entity;
    }
     
    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, UnsentChannelMessage entity, int offset) {
        // Refreshes an existing entity from the same column positions as the variant above,
        // overwriting all seven fields.
        String mid = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
                channelId = cursor.isNull(offset +6) ? null : cursor.getString(offset + 6);

        long isMedia = cursor.getLong(offset + 2);
        long isUploaded = cursor.getLong(offset + 3);
        long uploadPercentage = cursor.getLong(offset + 4);
        String uploadUrl = cursor.getString(offset + 5);


        String message = cursor.getString(offset + 1);

        entity.setMessageId(mid);
        entity.setChannelId(channelId);
        entity.setIsMedia(isMedia);

        entity.setIsUploaded(isUploaded);
        entity.setUploadPercentage(uploadPercentage);
        entity.setUploadUrl(uploadUrl);

        entity.setMessage(message);
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(final UnsentChannelMessage entity, long rowId) {
      // rowId is not used; the key stays the text message id the entity already carries.
      return entity.getMessageId();
    }
    
    /** @inheritdoc */
    @Override
    protected String getKey(UnsentChannelMessage entity) {
        if(entity != null) {
            return entity.getMessageId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(UnsentChannelMessage entity) {
        // Only a null message id counts as missing; an empty string is accepted as a key here.
        return entity != null && entity.getMessageId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
