/*
 * Persists MsgStatus records in the MSG_STATUS table through greenDAO, keyed by an INTEGER _id
 * that SQLite assigns when the entity has none. bindValues writes fields to parameters 1 to 8 in
 * schema order, and readEntity reads them back from offset+0 to offset+7, turning nullable NULL
 * columns into null. After an insert, updateKeyAfterInsert copies the new row id onto the entity.
 * findByMid looks rows up by message id through a query that is built once and then used through a
 * per-thread copy.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.MsgStatus;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import app.core.DaoSession;

/**
 * DAO for table "MSG_STATUS".
 */
public class MsgStatusDao extends AbstractDao<MsgStatus, Long> {

    public static final String TABLENAME = "MSG_STATUS";

    /**
     * Handed to each entity in attachEntity.
     */
    private DaoSession daoSession;

    public MsgStatusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this again on an existing database changes nothing.
        // Unlike LinksDao, an exception from execSQL reaches the caller.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'MSG_STATUS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'JID' TEXT NOT NULL ," + // 1: jid
                "'MID' TEXT NOT NULL ," + // 2: mid
                "'BROADCAST_MSG_ID' TEXT," + // 3: broadcastMsgId
                "'CHAT_TYPE' TEXT," + // 4: chatType
                "'ACK_TIME' TEXT," + // 5: ackTime
                "'RECEIVED_TIME' TEXT," + // 6: receivedTime
                "'SEEN_TIME' TEXT);"); // 7: seenTime
    }

    @Override
    protected final void attachEntity(MsgStatus entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MsgStatus entity) {
        // Cleared first so a skipped null field binds as NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so _id is NULL and SQLite assigns the INTEGER
            // PRIMARY KEY itself.
            stmt.bindLong(1, id);
        }
        // JID and MID are bound without null checks and map to NOT NULL columns. On Android's
        // SQLiteStatement a null value here makes bindString throw IllegalArgumentException.
        stmt.bindString(2, entity.getJid());
        stmt.bindString(3, entity.getMid());
 
        String broadcastMsgId = entity.getBroadcastMsgId();
        if (broadcastMsgId != null) {
            stmt.bindString(4, broadcastMsgId);
        }
 
        String chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindString(5, chatType);
        }
 
        String ackTime = entity.getAckTime();
        if (ackTime != null) {
            stmt.bindString(6, ackTime);
        }
 
        String receivedTime = entity.getReceivedTime();
        if (receivedTime != null) {
            stmt.bindString(7, receivedTime);
        }
 
        String seenTime = entity.getSeenTime();
        if (seenTime != null) {
            stmt.bindString(8, seenTime);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MsgStatus entity) {
        // Mirror of the SQLiteStatement overload for greenDAO's DatabaseStatement, so keep the two
        // in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getJid());
        stmt.bindString(3, entity.getMid());

        String broadcastMsgId = entity.getBroadcastMsgId();
        if (broadcastMsgId != null) {
            stmt.bindString(4, broadcastMsgId);
        }

        String chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindString(5, chatType);
        }

        String ackTime = entity.getAckTime();
        if (ackTime != null) {
            stmt.bindString(6, ackTime);
        }

        String receivedTime = entity.getReceivedTime();
        if (receivedTime != null) {
            stmt.bindString(7, receivedTime);
        }

        String seenTime = entity.getSeenTime();
        if (seenTime != null) {
            stmt.bindString(8, seenTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is _id at this entity's offset, and NULL becomes a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public MsgStatus readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. JID and MID are read directly because their
        // columns are NOT NULL, while every other column goes through isNull so that NULL stays
        // null.
        MsgStatus entity = new MsgStatus( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // jid
            cursor.getString(offset + 2), // mid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // broadcastMsgId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // chatType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ackTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // receivedTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // seenTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MsgStatus entity, int offset) {
        // Overwrites every field of an existing instance, using the same offsets as the
        // constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.getString(offset + 1));
        entity.setMid(cursor.getString(offset + 2));
        entity.setBroadcastMsgId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setChatType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAckTime(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setReceivedTime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSeenTime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(MsgStatus entity, long rowId) {
        // Writes the SQLite-chosen row id back to the entity. For example, inserting with a null
        // id that lands as row 42 leaves getId() equal to 42 and returns 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MsgStatus entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean hasKey(MsgStatus entity) {
        // Keyed only when id is non-null, which is true after an insert because
        // updateKeyAfterInsert sets it.
        return entity != null && entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Returns the statuses stored for the given message id, using a lazily built cached query. */
    public List<MsgStatus> findByMid(String mid) {
        // The lock makes sure the shared query is built only once, even when several threads make
        // their first call at the same time.
        synchronized (this) {
            if (midQuery == null) {
                QueryBuilder<MsgStatus> queryBuilder = queryBuilder();
                // eq(null) reserves parameter 0 as a placeholder, which setParameter fills on each
                // call.
                queryBuilder.where(Properties.Mid.eq(null));
                midQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own Query instance, so setting the
        // parameter does not disturb other threads using midQuery.
        Query<MsgStatus> query = midQuery.forCurrentThread();
        query.setParameter(0, mid);
        // A mid with no stored statuses yields an empty list.
        return query.list();
    }

    /**
     * Built lazily by findByMid while holding the lock on this DAO.
     */
    private Query<MsgStatus> midQuery;

    /**
     * Indexes equal the column positions in createTable, and Mid is the property findByMid filters
     * on.
     */
    public static class Properties{
         public static final Property Id = new Property(0, Long.class, "id", true, "_id");
         public static final Property Jid = new Property(1, String.class, "jid", false, "JID");
         public static final Property Mid = new Property(2, String.class, "mid", false, "MID");
         public static final Property BroadcastMsgId = new Property(3, String.class, "broadcastMsgId", false, "BROADCAST_MSG_ID");
         public static final Property ChatType = new Property(4, String.class, "chatType", false, "CHAT_TYPE");
         public static final Property AckTime = new Property(5, String.class, "ackTime", false, "ACK_TIME");
         public static final Property ReceivedTime = new Property(6, String.class, "receivedTime", false, "RECEIVED_TIME");
         public static final Property SeenTime = new Property(7, String.class, "seenTime", false, "SEEN_TIME");
    }
}
