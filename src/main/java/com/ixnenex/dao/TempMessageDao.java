/*
 * Maps TempMessage entities to an eleven-column TEMP_MESSAGE table keyed by _id, an INTEGER
 * PRIMARY KEY, so SQLite supplies the key as the row id when none is bound. The column order is
 * fixed in four places that must agree: the Properties ordinals, the CREATE TABLE statement, the
 * bind parameter numbers (ordinal plus one) and the cursor offsets in readKey and both readEntity
 * methods. The from, to and mid fields are handled as required values both when binding and when
 * reading. Every other field maps SQL NULL to a Java null and back.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.TempMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;

/** 
 * DAO for table "TEMP_MESSAGE".
*/
public class TempMessageDao extends AbstractDao<TempMessage, Long> {

    public static final String TABLENAME = "TEMP_MESSAGE";

    /**
     * Properties of entity TempMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property pairs the Java field name with the SQL column name. Id maps to column _id,
         * and the others map to the upper-case names created in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property From = new Property(1, String.class, "from", false, "FROM");
        public final static Property To = new Property(2, String.class, "to", false, "TO");
        public final static Property MsgBody = new Property(3, String.class, "msgBody", false, "MSG_BODY");
        public final static Property Mid = new Property(4, String.class, "mid", false, "MID");
        public final static Property MsgType = new Property(5, String.class, "msgType", false, "MSG_TYPE");
        public final static Property ChatType = new Property(6, String.class, "chatType", false, "CHAT_TYPE");
        public final static Property MediaStatus = new Property(7, Integer.class, "mediaStatus", false, "MEDIA_STATUS");
        public final static Property IsSeenSent = new Property(8, Integer.class, "isSeenSent", false, "IS_SEEN_SENT");
        public final static Property IsSender = new Property(9, Integer.class, "isSender", false, "IS_SENDER");
        public final static Property MsgTime = new Property(10, String.class, "msgTime", false, "MSG_TIME");
    }


    public TempMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'TEMP_MESSAGE'
        // (...), so running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column names are quoted, which lets the SQL keywords FROM and TO be used as column
        // names. Declaring _id INTEGER PRIMARY KEY makes it the table's row id.
        db.execSQL("CREATE TABLE " + constraint + "'TEMP_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FROM' TEXT NOT NULL ," + // 1: from
                "'TO' TEXT NOT NULL ," + // 2: to
                "'MSG_BODY' TEXT," + // 3: msgBody
                "'MID' TEXT NOT NULL ," + // 4: mid
                "'MSG_TYPE' TEXT," + // 5: msgType
                "'CHAT_TYPE' TEXT," + // 6: chatType
                "'MEDIA_STATUS' INTEGER," + // 7: mediaStatus
                "'IS_SEEN_SENT' INTEGER," + // 8: isSeenSent
                "'IS_SENDER' INTEGER," + // 9: isSender
                "'MSG_TIME' TEXT);"); // 10: msgTime
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, TempMessage entity) {
        // Clearing first means any optional field left unbound below is stored as NULL, not as the
        // value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL so SQLite assigns the row id on insert;
        // updateKeyAfterInsert then copies it back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // from and to are bound with no null check, matching their NOT NULL columns, so both must
        // be set on the entity before it is written.
        stmt.bindString(2, entity.getFrom());
        stmt.bindString(3, entity.getTo());
 
        String msgBody = entity.getMsgBody();
        if (msgBody != null) {
            stmt.bindString(4, msgBody);
        }
        // mid is also bound unconditionally, and its column is NOT NULL as well.
        stmt.bindString(5, entity.getMid());
 
        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(6, msgType);
        }
 
        String chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindString(7, chatType);
        }
 
        // The Integer fields are unboxed only when non-null. A null mediaStatus, isSeenSent or
        // isSender is therefore stored as NULL, not as 0.
        Integer mediaStatus = entity.getMediaStatus();
        if (mediaStatus != null) {
            stmt.bindLong(8, mediaStatus);
        }
 
        Integer isSeenSent = entity.getIsSeenSent();
        if (isSeenSent != null) {
            stmt.bindLong(9, isSeenSent);
        }
 
        Integer isSender = entity.getIsSender();
        if (isSender != null) {
            stmt.bindLong(10, isSender);
        }
 
        String msgTime = entity.getMsgTime();
        if (msgTime != null) {
            stmt.bindString(11, msgTime);
        }
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, TempMessage entity) {
        // Mirror of the SQLiteStatement overload for greenDAO's DatabaseStatement; parameter
        // numbers and null handling must stay in step with it.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getFrom());
        stmt.bindString(3, entity.getTo());
 
        String msgBody = entity.getMsgBody();
        if (msgBody != null) {
            stmt.bindString(4, msgBody);
        }
        stmt.bindString(5, entity.getMid());
 
        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(6, msgType);
        }
 
        String chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindString(7, chatType);
        }
 
        Integer mediaStatus = entity.getMediaStatus();
        if (mediaStatus != null) {
            stmt.bindLong(8, mediaStatus);
        }
 
        Integer isSeenSent = entity.getIsSeenSent();
        if (isSeenSent != null) {
            stmt.bindLong(9, isSeenSent);
        }
 
        Integer isSender = entity.getIsSender();
        if (isSender != null) {
            stmt.bindLong(10, isSender);
        }
 
        String msgTime = entity.getMsgTime();
        if (msgTime != null) {
            stmt.bindString(11, msgTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column _id at offset+0, and a NULL there yields a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public TempMessage readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which here equals the column order.
        // The required text columns at offsets 1, 2 and 4 are read without an isNull check.
        TempMessage entity = new TempMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // from
            cursor.getString(offset + 2), // to
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // msgBody
            cursor.getString(offset + 4), // mid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // msgType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // chatType
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // mediaStatus
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // isSeenSent
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // isSender
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // msgTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TempMessage entity, int offset) {
        // Overwrites every field of the given entity using the same offsets and null rules as the
        // constructor-based read above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFrom(cursor.getString(offset + 1));
        entity.setTo(cursor.getString(offset + 2));
        entity.setMsgBody(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMid(cursor.getString(offset + 4));
        entity.setMsgType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setChatType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMediaStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setIsSeenSent(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setIsSender(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setMsgTime(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(final TempMessage entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, the row id SQLite reports is the key itself. For
        // example, an insert given row id 17 sets the entity's id to 17 and returns 17.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TempMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean hasKey(TempMessage entity) {
        // Only a null id counts as missing; any number, 0 included, is accepted as a key.
        return entity != null && entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
