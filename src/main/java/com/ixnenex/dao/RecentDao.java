/*
 * Maps Recent entities to and from rows of the RECENT table for greenDAO, keyed by a Long stored
 * in the _id column. The bindValues overloads write ten positional parameters in the order of
 * Properties and createTable, and they fill in defaults for chat type and mobile number. The
 * readEntity overloads read the same columns back starting at a cursor offset. Because _id is an
 * INTEGER PRIMARY KEY, an entity without an id gets one from SQLite on insert, and
 * updateKeyAfterInsert copies it back into the entity.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;

public class RecentDao extends AbstractDao<Recent, Long> {

    public static final String TABLENAME = "RECENT";

    /**
     * Session passed to the constructor; attachEntity sets it on each entity this DAO attaches.
     */
    private DaoSession daoSession;

    public RecentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Ordinals equal the cursor offsets read in readEntity and are one less than the bindValues
     * parameter indexes; Id is the key and maps to the _id column.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property Mid = new Property(2, String.class, "mid", false, "MID");
        public final static Property Archived = new Property(3, Integer.class, "archived", false, "ARCHIVED");
        public final static Property UnReadCount = new Property(4, Integer.class, "unReadCount", false, "UN_READ_COUNT");
        public final static Property CREATION_DATE = new Property(5, String.class, "creation_date", false, "CREATION_DATE");
        public final static Property CREATOR = new Property(6, String.class, "creator", false, "CREATOR");
        public final static Property LAST_MSG = new Property(7, String.class, "last_msg", false, "LAST_MSG");
        public final static Property CHAT_TYPE = new Property(8, String.class, "chatType", false, "CHAT_TYPE");
        public final static Property MOBILE_NUMBER = new Property(9, String.class, "mobileNumber", false, "MOBILE_NUMBER");
    };

    @Override
    protected void bindValues(SQLiteStatement stmt, Recent entity) {
        // Clearing first stops a skipped bind on a reused statement from keeping the previous
        // entity's value, so each skipped parameter becomes NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets SQLite assign the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }

        String mid = entity.getMid();
        if (mid != null) {
            stmt.bindString(3, mid);
        }

        Integer archived = entity.getArchived();
        if (archived != null) {
            stmt.bindLong(4, archived);
        }

        Integer unReadCount = entity.getUnReadCount();
        if (unReadCount != null) {
            stmt.bindLong(5, unReadCount.intValue());
        }

        String creation_date = entity.getCreationDate();
        if (creation_date != null) {
            stmt.bindString(6, creation_date);
        }

        String creator = entity.getCreator();
        if (creator != null) {
            stmt.bindString(7, creator);
        }

        // In this overload a null last message is written as an empty string, while the
        // DatabaseStatement overload leaves it NULL.
        String last_msg = entity.getLastMessage();
        if (last_msg != null) {
            stmt.bindString(8, last_msg);
        }else{
            stmt.bindString(8,"");
        }

        String chatType = entity.getChatType();
        Roster roster = entity.getRoster();
        // A missing chat type falls back to the roster's type, or to an empty string when there is
        // no roster. The null check on the bind also covers a roster whose type is null. For
        // example, a null chat type with a roster of type T binds T.
        if(chatType == null){
            if(roster !=null){
                chatType = roster.getRosterType();
            }else{
                chatType = "";
            }
        }
        stmt.bindString(9, chatType != null ? chatType : "");

        String mob = entity.getMobileNumber();
        // A null or empty mobile number is stored as an empty string, so this path never writes
        // NULL to MOBILE_NUMBER.
        if (mob != null && !mob.isEmpty()) {
            stmt.bindString(10, mob);
        }else{
            stmt.bindString(10,"");
        }

    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a NULL _id rather than the 0 that getLong would give.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Recent readEntity(Cursor cursor, int offset) {
        // The constructor takes the first eight columns, and a NULL in any of them stays null;
        // chat type and mobile number are set afterwards and default to empty strings.
        Recent entity = new Recent( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mid
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // archived status
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // unReadCount
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // creation_date
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // creator
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // last_msg
        );
        String chatType = "";
        if(!cursor.isNull(offset + 8)) {
            chatType = cursor.getString(offset + 8);
        }
        entity.setChatType(chatType);

        String mob = "";
        if(!cursor.isNull(offset + 9)) {
            mob = cursor.getString(offset + 9);
        }
        entity.setMobileNumber(mob);

        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Recent entity, int offset) {
        // Overwrites every field of the given entity, including the id, using the same NULL
        // handling as the overload above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArchived(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setUnReadCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setCreationDate(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreator(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLastMessage(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        String chatType = "";
        if(!cursor.isNull(offset + 8)) {
            chatType = cursor.getString(offset + 8);
        }
        entity.setChatType(chatType);
        String mob = "";
        if(!cursor.isNull(offset + 9)) {
            mob = cursor.getString(offset + 9);
        }
        entity.setMobileNumber(mob);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(Recent entity, long rowId) {
        // The SQLite row id becomes the entity's id, so an entity inserted without one has it
        // afterwards; for example, rowId 42 sets id 42 and returns 42 as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Recent entity) {
        // Binds the same ten parameters as the SQLiteStatement overload, except that a null last
        // message leaves parameter 8 NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }

        String mid = entity.getMid();
        if (mid != null) {
            stmt.bindString(3, mid);
        }


        Integer archived = entity.getArchived();
        if (archived != null) {
            stmt.bindLong(4, archived);
        }

        Integer unReadCount = entity.getUnReadCount();
        if (unReadCount != null) {
            stmt.bindLong(5, unReadCount.intValue());
        }

        String creation_date = entity.getCreationDate();
        if (creation_date != null) {
            stmt.bindString(6, creation_date);
        }
        String creator = entity.getCreator();
        if (creator != null) {
            stmt.bindString(7, creator);
        }

        String last_msg = entity.getLastMessage();
        if (last_msg != null) {
            stmt.bindString(8, last_msg);
        }

        String chatType = entity.getChatType();
        Roster roster = entity.getRoster();
        // Uses the same roster fallback as the other overload, so both statement paths store the
        // same chat type.
        if(chatType == null){
            if(roster !=null){
                chatType = roster.getRosterType();
            }else{
                chatType = "";
            }
        }
        stmt.bindString(9, chatType != null ? chatType : "");

        String mob = entity.getMobileNumber();
        if (mob != null && !mob.isEmpty()) {
            stmt.bindString(10, mob);
        }else{
            stmt.bindString(10,"");
        }
    }

    @Override
    protected void attachEntity(Recent entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Recent entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean hasKey(Recent entity) {
        // Any non-null id counts as a key, including 0.
        return entity != null && entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // There is no try/catch here, so an SQL error, such as creating an existing table with
        // ifNotExists false, reaches the caller.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because '_id' INTEGER PRIMARY KEY is an alias for the SQLite rowid, binding NULL to it
        // on insert makes SQLite assign a new id.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'JID' TEXT," + // 1: jid
                "'MID' TEXT," + // 2: mid
                "'ARCHIVED' INTEGER," + // 3: archived
                "'UN_READ_COUNT' INTEGER," + // 4: unReadCount
                "'CREATION_DATE' TEXT," + // 5: creation_date
                "'CREATOR' TEXT," + // 6: creator
                "'LAST_MSG' TEXT," + // 7: last_msg
                "'CHAT_TYPE' TEXT," + // 8: chatType
                "'MOBILE_NUMBER' TEXT" + // 9: mob
                ");");
    }
}
