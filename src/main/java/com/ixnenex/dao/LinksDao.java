/*
 * Maps Link entities to rows of the LINKS table through greenDAO, using a caller-supplied text
 * LINK_ID as the primary key. createTable builds the 16-column schema. The two bindValues
 * overloads write an entity into statement parameters 1 to 16 in that same column order, and the
 * readEntity overloads read the fields back from cursor positions offset+0 to offset+15. Flags are
 * stored as INTEGER 1 or 0, and any other stored value reads back as false. Schema, binding,
 * reading and the Properties indexes all depend on one shared column order, so a column change has
 * to be made in all four.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Link;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;
import app.core.Logger2;

/**
 * DAO for table "LINKS".
 */
public class LinksDao extends AbstractDao<Link, String> {

    /**
     * Must match the quoted table name in createTable's SQL, because the two are written
     * separately.
     */
    public static final String TABLENAME = "LINKS";

    /**
     * Set on every entity in attachEntity, so loaded Links hold a reference to this session.
     */
    private DaoSession daoSession;

    public LinksDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Any exception from execSQL, such as the table already existing when ifNotExists is
        // false, is passed to Logger2.logException and not rethrown, so the caller cannot tell
        // that creation failed.
        try {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'LINKS' (...), so
        // running it again on an existing database changes nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The trailing comments give each column's 0-based position. That position is its cursor
        // offset in readEntity and its Properties index, and its bind parameter number is that
        // position plus one.
        db.execSQL("CREATE TABLE " + constraint + "'LINKS' (" + //
                "'LINK_ID' TEXT PRIMARY KEY NOT NULL," + // 0: linkID
                "'GROUP_CHAT_SENDER' TEXT," + // 1: groupChatSender
                "'CHAT_ID' TEXT NOT NULL ," + // 2: chatUser
                "'MID' TEXT NOT NULL ," + // 3: mid
                "'MSG_TYPE' TEXT," + // 4: msgType
                "'CHAT_TYPE' TEXT," + // 5: chatType
                "'IS_SENDER' INTEGER," + // 6: isSender
                "'MSG_TIME' TEXT," + // 7: msgTime
                "'LINK' TEXT," + // 8: link
                "'IS_FAVOURITE' INTEGER," + // 9: isFavourite
                "'IS_DELETED' INTEGER," + // 10: isDeleted
                "'IS_MARK_DELETED' INTEGER," + // 11: isMarkDeleted
                "'LINK_TITLE' TEXT," + // 12: linkTitle
                "'LINK_DESCRIPTION' TEXT," + // 13: linkDescription
                "'LINK_IMAGE' TEXT," + // 14: linkImage
                "'IS_FETCHED' INTEGER);"); // 15: isFetched
        }catch (Exception e) {
            Logger2.logException(e);
        }
    }

    @Override
    protected final void attachEntity(Link entity) {
        // The base class attaches the entity first, and only then is this DAO's session handed to
        // it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Link entity) {
        // The statement is reused across entities and null fields are skipped below, so without
        // clearing, a skipped parameter would keep the previous entity's value instead of becoming
        // NULL.
        stmt.clearBindings();
 
        String linkID = entity.getLinkID();
        if (linkID != null) {
            // Parameter 1 is LINK_ID, the primary key: text set by the caller, not a row id
            // generated by SQLite.
            stmt.bindString(1, linkID);
        }
 
        String groupChatSender = entity.getChatSender();
        if (groupChatSender != null) {
            stmt.bindString(2, groupChatSender);
        }
 
        String chatUser = entity.getChatId();
        if (chatUser != null) {
            stmt.bindString(3, chatUser);
        }
 
        String mid = entity.getMessageId();
        if (mid != null) {
            stmt.bindString(4, mid);
        }
 
        String msgType = entity.getMessageType();
        if (msgType != null) {
            stmt.bindString(5, msgType);
        }
 
        String chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindString(6, chatType);
        }
 
        boolean isSender = entity.isSender();
        // isSender is bound as 1 or 0 with no null path, so IS_SENDER is never NULL in rows
        // written here.
        stmt.bindLong(7, isSender ? 1 : 0);
 
        String msgTime = entity.getMessageTime();
        if (msgTime != null) {
            stmt.bindString(8, msgTime);
        }
 
        // The link text is bound without a null check, and on Android's SQLiteStatement a null
        // value makes bindString throw IllegalArgumentException instead of storing NULL.
        stmt.bindString(9, entity.getLinkText());
 
        Boolean isFavourite = entity.isFavourite();
        // The favourite, deleted, mark-deleted and fetched flags use the same 1/0 encoding as
        // isSender.
        stmt.bindLong(10, isFavourite ? 1 : 0);
 
        Boolean isDeleted = entity.isDeleted();
        stmt.bindLong(11, isDeleted ? 1 : 0);
 
        Boolean isMarkDeleted = entity.isMarkDeleted();
        stmt.bindLong(12, isMarkDeleted ? 1 : 0);
 
        String linkTitle = entity.getLinkTitle();
        if (linkTitle != null) {
            stmt.bindString(13, linkTitle);
        }
 
        String linkDescription = entity.getLinkDescription();
        if (linkDescription != null) {
            stmt.bindString(14, linkDescription);
        }
 
        String linkImage = entity.getLinkImage();
        if (linkImage != null) {
            stmt.bindString(15, linkImage);
        }
 
        Boolean isFetched = entity.isFetched();
        stmt.bindLong(16, isFetched ? 1 : 0);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Link entity) {
        // Same column mapping as the SQLiteStatement overload above, written against greenDAO's
        // DatabaseStatement wrapper, so a change to one has to be mirrored in the other.
        stmt.clearBindings();
 
        String linkID = entity.getLinkID();
        if (linkID != null) {
            stmt.bindString(1, linkID);
        }
 
        String groupChatSender = entity.getChatSender();
        if (groupChatSender != null) {
            stmt.bindString(2, groupChatSender);
        }
 
        String chatUser = entity.getChatId();
        if (chatUser != null) {
            stmt.bindString(3, chatUser);
        }
 
        String mid = entity.getMessageId();
        if (mid != null) {
            stmt.bindString(4, mid);
        }
 
        String msgType = entity.getMessageType();
        if (msgType != null) {
            stmt.bindString(5, msgType);
        }
 
        String chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindString(6, chatType);
        }
 
        boolean isSender = entity.isSender();
        stmt.bindLong(7, isSender ? 1 : 0);
 
        String msgTime = entity.getMessageTime();
        if (msgTime != null) {
            stmt.bindString(8, msgTime);
        }
 
        stmt.bindString(9, entity.getLinkText());
 
        Boolean isFavourite = entity.isFavourite();
        stmt.bindLong(10, isFavourite ? 1 : 0);
 
        Boolean isDeleted = entity.isDeleted();
        stmt.bindLong(11, isDeleted ? 1 : 0);
 
        Boolean isMarkDeleted = entity.isMarkDeleted();
        stmt.bindLong(12, isMarkDeleted ? 1 : 0);
 
        String linkTitle = entity.getLinkTitle();
        if (linkTitle != null) {
            stmt.bindString(13, linkTitle);
        }
 
        String linkDescription = entity.getLinkDescription();
        if (linkDescription != null) {
            stmt.bindString(14, linkDescription);
        }
 
        String linkImage = entity.getLinkImage();
        if (linkImage != null) {
            stmt.bindString(15, linkImage);
        }
 
        Boolean isFetched = entity.isFetched();
        stmt.bindLong(16, isFetched ? 1 : 0);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is the column at this entity's offset, and a NULL LINK_ID is returned as null
        // rather than read as text.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    protected Link readEntity(Cursor cursor, int offset) {
        // Unlike readKey, these columns are read without isNull checks, and each flag is true only
        // when the stored integer equals 1.
        Link entity = new Link();
        // offset is where this entity's columns start in the cursor row. With offset 0, for
        // example, LINK is read from column 8.
        entity.setLinkID(cursor.getString(offset + 0));
        entity.setChatSender(cursor.getString(offset + 1));
        entity.setChatId(cursor.getString(offset + 2));
        entity.setMessageId(cursor.getString(offset + 3));
        entity.setMessageType(cursor.getString(offset + 4));
        entity.setChatType(cursor.getString(offset + 5));
        entity.setSender(cursor.getLong(offset + 6) == 1L);
        entity.setMessageTime(cursor.getString(offset + 7));
        entity.setLinkText(cursor.getString(offset + 8));
        entity.setFavourite(cursor.getLong(offset + 9) == 1L);
        entity.setDeleted(cursor.getLong(offset + 10) == 1L);
        entity.setMarkDeleted(cursor.getLong(offset + 11) == 1L);
        entity.setLinkTitle(cursor.getString(offset + 12));
        entity.setLinkDescription(cursor.getString(offset + 13));
        entity.setLinkImage(cursor.getString(offset + 14));
        entity.setFetched(cursor.getLong(offset + 15) == 1L);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, Link entity, int offset) {
        // Refreshes an existing Link in place, using the same offsets as the overload that creates
        // one and overwriting every field.
        entity.setLinkID(cursor.getString(offset + 0));
        entity.setChatSender(cursor.getString(offset + 1));
        entity.setChatId(cursor.getString(offset + 2));
        entity.setMessageId(cursor.getString(offset + 3));
        entity.setMessageType(cursor.getString(offset + 4));
        entity.setChatType(cursor.getString(offset + 5));
        entity.setSender(cursor.getLong(offset + 6) == 1L);
        entity.setMessageTime(cursor.getString(offset + 7));
        entity.setLinkText(cursor.getString(offset + 8));
        entity.setFavourite(cursor.getLong(offset + 9) == 1L);
        entity.setDeleted(cursor.getLong(offset + 10) == 1L);
        entity.setMarkDeleted(cursor.getLong(offset + 11) == 1L);
        entity.setLinkTitle(cursor.getString(offset + 12));
        entity.setLinkDescription(cursor.getString(offset + 13));
        entity.setLinkImage(cursor.getString(offset + 14));
        entity.setFetched(cursor.getLong(offset + 15) == 1L);
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Link entity, long rowId) {
        // The text key is already on the entity before the insert, so the SQLite rowId is ignored
        // and LINK_ID is returned unchanged.
        return entity.getLinkID();
    }
    
    /** @inheritdoc */
    @Override
    protected String getKey(Link entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getLinkID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean hasKey(Link entity) {
        // An entity counts as keyed only when it is non-null and its LINK_ID is set.
        return entity != null && entity.getLinkID() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refresh already loaded entities through the
        // three-argument readEntity.
        return true;
    }
    
    /**
     * Query metadata for each column. Every index equals the column's position in createTable, and
     * only LinkID is flagged as the primary key. The property names are the literal strings given
     * here (for example chatUser for CHAT_ID), not the Link getter names.
     */
    public static class Properties{
         public static final Property LinkID = new Property(0, String.class, "linkID", true, "LINK_ID");
         public static final Property GroupChatSender = new Property(1, String.class, "groupChatSender", false, "GROUP_CHAT_SENDER");
         public static final Property ChatUser = new Property(2, String.class, "chatUser", false, "CHAT_ID");
         public static final Property Mid = new Property(3, String.class, "mid", false, "MID");
         public static final Property MsgType = new Property(4, String.class, "msgType", false, "MSG_TYPE");
         public static final Property ChatType = new Property(5, String.class, "chatType", false, "CHAT_TYPE");
         public static final Property IsSender = new Property(6, Boolean.class, "isSender", false, "IS_SENDER");
         public static final Property MsgTime = new Property(7, String.class, "msgTime", false, "MSG_TIME");
         public static final Property Link = new Property(8, String.class, "link", false, "LINK");
         public static final Property IsFavourite = new Property(9, Boolean.class, "isFavourite", false, "IS_FAVOURITE");
         public static final Property IsDeleted = new Property(10, Boolean.class, "isDeleted", false, "IS_DELETED");
         public static final Property IsMarkDeleted = new Property(11, boolean.class, "isMarkDeleted", false, "IS_MARK_DELETED");
         public static final Property LinkTitle = new Property(12, String.class, "linkTitle", false, "LINK_TITLE");
         public static final Property LinkDescription = new Property(13, String.class, "linkDescription", false, "LINK_DESCRIPTION");
         public static final Property LinkImage = new Property(14, String.class, "linkImage", false, "LINK_IMAGE");
         public static final Property IsFetched = new Property(15, Integer.class, "isFetched", false, "IS_FETCHED");
    }
}
