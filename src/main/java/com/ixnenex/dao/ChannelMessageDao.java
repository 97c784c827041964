package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.ChannelMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;

/**
 * DAO for table "CHANNEL_MSG", keyed by the SQLite _id row id, which ChannelMessage holds as its
 * string id.
*/
public class ChannelMessageDao extends AbstractDao<ChannelMessage, Integer> {

    public static final String TABLENAME = "CHANNEL_MSG";

    private DaoSession daoSession;

    /**
     * Properties of entity ChannelMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property ID = new Property(0, String.class, "id", true, "_id");
        public final static Property CHAN_MESSAGE_ID = new Property(1, String.class, "messageId", false, "CHAN_MESSAGE_ID");
        public final static Property CHANNEL_ID = new Property(2, String.class, "channelId", false, "CHANNEL_ID");
        public final static Property SENDER = new Property(3, String.class, "sender", false, "SENDER");
        public final static Property MESSAGE = new Property(4, String.class, "stanzaMessage", false, "MESSAGE");
        public final static Property SEEN_COUNTER = new Property(5, String.class, "seenCounter", false, "SEEN_COUNTER");
        public final static Property CREATED_AT = new Property(6, String.class, "createdAt", false, "CREATED_AT");
        public final static Property MESSAGE_TYPE = new Property(7, String.class, "messageType", false, "MESSAGE_TYPE");
        public final static Property STATUS = new Property(8, String.class, "status", false, "STATUS");
        public final static Property SEARCH_KEY = new Property(9, String.class, "searchKey", false, "SEARCH_KEY");
        public final static Property DB_MESSAGE = new Property(10, String.class, "dbMessage", false, "DB_MESSAGE");
        public final static Property IS_FROM_FIREBASE_OR_SOCKET = new Property(11, Integer.class, "isFromFirebaseOrSocket", false, "IS_FROM_FIREBASE_OR_SOCKET");
        public final static Property IS_PUSHED = new Property(12, Integer.class, "isPushed", false, "IS_PUSHED");
    }


    public ChannelMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CHANNEL_MSG' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CHAN_MESSAGE_ID' TEXT," + // 1: messageId
                "'CHANNEL_ID' TEXT," + // 2: channelId
                "'SENDER' TEXT," + // 3: sender
                "'MESSAGE' TEXT," + // 4: stanzaMessage
                "'SEEN_COUNTER' TEXT," + // 5: seenCounter
                "'CREATED_AT' TEXT," + // 6: createdAt
                "'MESSAGE_TYPE' TEXT," + // 7: messageType
                "'STATUS' TEXT," + // 8: status
                "'SEARCH_KEY' TEXT," + // 9: searchKey
                "'DB_MESSAGE' TEXT," + // 10: dbMessage
                "'IS_FROM_FIREBASE_OR_SOCKET' INTEGER DEFAULT(0)," + // 11: isFromFirebaseOrSocket
                "'IS_PUSHED' INTEGER DEFAULT(0));"); // 12: isPushed
    }

    private static Integer toKey(String id) {
        if (id == null) {
            return null;
        }
        try {
            return Integer.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ChannelMessage entity) {
        stmt.clearBindings();

        Integer id = toKey(entity.getId());
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }

        String channelId = entity.getChannelId();
        if (channelId != null) {
            stmt.bindString(3, channelId);
        }

        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(4, sender);
        }

        String stanzaMessage = entity.getStanzaMessage();
        if (stanzaMessage != null) {
            stmt.bindString(5, stanzaMessage);
        }

        String seenCounter = entity.getSeenCounter();
        if (seenCounter != null) {
            stmt.bindString(6, seenCounter);
        }

        String createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindString(7, createdAt);
        }

        String messageType = entity.getMessageType();
        if (messageType != null) {
            stmt.bindString(8, messageType);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(9, status);
        }

        String searchKey = entity.getSearchKey();
        if (searchKey != null) {
            stmt.bindString(10, searchKey);
        }

        String dbMessage = entity.getDBMessage();
        if (dbMessage != null) {
            stmt.bindString(11, dbMessage);
        }
        stmt.bindLong(12, entity.isFromFirebaseOrSocket() ? 1L : 0L);
        stmt.bindLong(13, entity.isPushed());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ChannelMessage entity) {
        stmt.clearBindings();

        Integer id = toKey(entity.getId());
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }

        String channelId = entity.getChannelId();
        if (channelId != null) {
            stmt.bindString(3, channelId);
        }

        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(4, sender);
        }

        String stanzaMessage = entity.getStanzaMessage();
        if (stanzaMessage != null) {
            stmt.bindString(5, stanzaMessage);
        }

        String seenCounter = entity.getSeenCounter();
        if (seenCounter != null) {
            stmt.bindString(6, seenCounter);
        }

        String createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindString(7, createdAt);
        }

        String messageType = entity.getMessageType();
        if (messageType != null) {
            stmt.bindString(8, messageType);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(9, status);
        }

        String searchKey = entity.getSearchKey();
        if (searchKey != null) {
            stmt.bindString(10, searchKey);
        }

        String dbMessage = entity.getDBMessage();
        if (dbMessage != null) {
            stmt.bindString(11, dbMessage);
        }
        stmt.bindLong(12, entity.isFromFirebaseOrSocket() ? 1L : 0L);
        stmt.bindLong(13, entity.isPushed());
    }

    @Override
    protected void attachEntity(ChannelMessage entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Integer readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0);
    }    

    @Override
    public ChannelMessage readEntity(Cursor cursor, int offset) {
        ChannelMessage entity = new ChannelMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ChannelMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : String.valueOf(cursor.getLong(offset + 0)));
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setChannelId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSender(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStanzaMessage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSeenCounter(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreatedAt(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMessageType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSearchKey(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDBMessage(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setIsFromFirebaseOrSocket(cursor.isNull(offset + 11) ? 0 : cursor.getInt(offset + 11));
        entity.setIsPushed(cursor.isNull(offset + 12) ? 0 : cursor.getInt(offset + 12));
     }
    
    /**
     * A message without a numeric id takes the rowid SQLite assigned, so later updates find it.
     */
    @Override
    protected Integer updateKeyAfterInsert(ChannelMessage entity, long rowId) {
        Integer key = toKey(entity.getId());
        if (key == null) {
            key = (int) rowId;
            entity.setId(String.valueOf(rowId));
        }
        return key;
    }
    
    @Override
    public Integer getKey(ChannelMessage entity) {
        if(entity != null) {
            return toKey(entity.getId());
        } else {
            return null;
        }
    }

    @Override    
    protected boolean hasKey(ChannelMessage entity) {
        return getKey(entity) != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
