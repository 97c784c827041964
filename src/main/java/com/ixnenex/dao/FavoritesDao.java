/*
 * Maps StarredMessage objects to rows of the FAVORITES SQLite table through greenDAO. One column
 * order is shared by the Properties ordinals, the column list in getCreateTableSql, the 1-based
 * indices in both bindValues methods and the cursor offsets in readKey and both readEntity
 * methods, so the column at ordinal n is bound at index n+1 and read at offset+n. Writes go
 * through bindValues, and reads either build a new entity or refill an existing one from a cursor.
 * The text MID column is the primary key that getKey, hasKey and updateKeyAfterInsert return, and
 * the session given to the constructor is handed to each entity the base class attaches.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.StarredMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;

/**
 * DAO for table "FAVORITES".
 */
public class FavoritesDao extends AbstractDao<StarredMessage, String> {

    /**
     * Table name; the CREATE TABLE text in getCreateTableSql hard-codes the same name and does not
     * read this constant, so both must be changed together.
     */
    public static final String TABLENAME = "FAVORITES";
    /**
     * Session received in the constructor; attachEntity passes it to each entity as the entity is
     * attached.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity StarredMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property is built as (ordinal, Java type, entity property name, primary-key flag,
         * column name); the ordinal is the column's position in the table, so GROUP_CHAT_SENDER at
         * ordinal 0 is bound at index 1 and read at offset + 0.
         */
        public final static Property FavChatSender = new Property(0, String.class, "favChatSender", false, "GROUP_CHAT_SENDER");
        public final static Property FavChatUser = new Property(1, String.class, "favChatUser", false, "CHAT_USER");
        public final static Property FavMsgBody = new Property(2, String.class, "favMsgBody", false, "MSG_BODY");
        /**
         * The only property flagged as primary key, matching 'MID' TEXT PRIMARY KEY in the table
         * definition and the column that readKey reads at offset + 3.
         */
        public final static Property FavMid = new Property(3, String.class, "favMid", true, "MID");
        public final static Property FavMsgType = new Property(4, String.class, "favMsgType", false, "MSG_TYPE");
        public final static Property FavChatType = new Property(5, String.class, "favChatType", false, "CHAT_TYPE");
        public final static Property FavIsSender = new Property(6, Boolean.class, "favIsSender", false, "IS_SENDER");
        public final static Property FavMsgTime = new Property(7, String.class, "favMsgTime", false, "MSG_TIME");
        public final static Property FavStatus = new Property(8, String.class, "favStatus", false, "STATUS");
        public final static Property FavDuration = new Property(9, String.class, "favDuration", false, "DURATION");
        public final static Property FavFileSize = new Property(10, String.class, "favFileSize", false, "FILE_SIZE");
        public final static Property FavFileType = new Property(11, String.class, "favFileType", false, "FILE_TYPE");
        public final static Property FavFileUrl = new Property(12, String.class, "favFileUrl", false, "FILE_URL");
        public final static Property FavIsUploading = new Property(13, Integer.class, "favIsUploading", false, "IS_UPLOADING");
        public final static Property FavIsDownloaded = new Property(14, Integer.class, "favIsDownloaded", false, "IS_DOWNLOADED");
        public final static Property FavLocalPath = new Property(15, String.class, "favLocalPath", false, "LOCAL_PATH");
        public final static Property FavThumbImage = new Property(16, String.class, "favThumbImage", false, "THUMB_IMAGE");
        public final static Property FavCaption = new Property(17, String.class, "favCaption", false, "CAPTION");
        public final static Property FavFileName = new Property(18, String.class, "favFileName", false, "FILE_NAME");
        public final static Property FavProgressStatus = new Property(19, String.class, "favProgressStatus", false, "PROGRESS_STATUS");
        public final static Property FavDataTransferred = new Property(20, String.class, "favDataTransferred", false, "DATA_TRANSFERRED");
        public final static Property FavIsCarbon = new Property(21, Boolean.class, "favIsCarbon", false, "IS_CARBON");
        public final static Property FavIsFavourite = new Property(22, Boolean.class, "favIsFavourite", false, "IS_FAVOURITE");
        public final static Property FavReplyTo = new Property(23, String.class, "favReplyTo", false, "REPLY_TO");
        public final static Property FavIsDeleted = new Property(24, Boolean.class, "favIsDeleted", false, "IS_DELETED");
        /**
         * Declared with Boolean.TYPE, the primitive boolean, where the other flag properties use
         * Boolean.class; the bind code writes this flag as 0 or 1 with no null check, and the
         * readers turn NULL into false.
         */
        public final static Property FavIsMarkDeleted = new Property(25, Boolean.TYPE, "favIsMarkDeleted", false, "IS_MARK_DELETED");
        /**
         * Declared as Integer, but both bindValues methods write it from the boolean isHeard() as
         * 1 or 0, and both readEntity methods turn it back into a boolean.
         */
        public final static Property FavIsHeard = new Property(26, Integer.class, "favIsHeard", false, "IS_HEARD");
        /**
         * The constant's name and the entity property name differ (FavMessageText versus
         * favMsgText); queries built with the constant still resolve to the MSG_TEXT column.
         */
        public final static Property FavMessageText = new Property(27, String.class, "favMsgText", false, "MSG_TEXT");

        /**
         * Backed by a TEXT column; the bind code writes the string "1" or "0", and the readers
         * treat only "1", in any case, as forwarded.
         */
        public final static Property FavFORWARDED = new Property(28, String.class, "favIsForwarded", false, "IS_FORWARDED");
    }


    /**
     * Passes config and session to AbstractDao and also keeps the session in a field for
     * attachEntity.
     */
    public FavoritesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // Runs the statement from getCreateTableSql directly; with ifNotExists false and FAVORITES
        // already present, SQLite rejects the CREATE TABLE and execSQL reports the error.
        db.execSQL(getCreateTableSql(ifNotExists));
    }

    /**
     * Builds the statement that creates the underlying database table.
     */
    public static String getCreateTableSql(boolean ifNotExists) {
        // Worked example: true yields "CREATE TABLE IF NOT EXISTS 'FAVORITES' (…" and false yields
        // "CREATE TABLE 'FAVORITES' (…".
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // This column order fixes the ordinals in Properties, the bind indices and the cursor
        // offsets, so adding or moving a column means changing all of them together. CHAT_USER and
        // MID are the only NOT NULL columns, and IS_FORWARDED is TEXT although it holds a flag.
        return "CREATE TABLE " + constraint + "'FAVORITES' (" + //
                "'GROUP_CHAT_SENDER' TEXT," + // 0: favChatSender
                "'CHAT_USER' TEXT NOT NULL ," + // 1: favChatUser
                "'MSG_BODY' TEXT," + // 2: favMsgBody
                "'MID' TEXT PRIMARY KEY NOT NULL ," + // 3: favMid
                "'MSG_TYPE' TEXT," + // 4: favMsgType
                "'CHAT_TYPE' TEXT," + // 5: favChatType
                "'IS_SENDER' INTEGER," + // 6: favIsSender
                "'MSG_TIME' TEXT," + // 7: favMsgTime
                "'STATUS' TEXT," + // 8: favStatus
                "'DURATION' TEXT," + // 9: favDuration
                "'FILE_SIZE' TEXT," + // 10: favFileSize
                "'FILE_TYPE' TEXT," + // 11: favFileType
                "'FILE_URL' TEXT," + // 12: favFileUrl
                "'IS_UPLOADING' INTEGER," + // 13: favIsUploading
                "'IS_DOWNLOADED' INTEGER," + // 14: favIsDownloaded
                "'LOCAL_PATH' TEXT," + // 15: favLocalPath
                "'THUMB_IMAGE' TEXT," + // 16: favThumbImage
                "'CAPTION' TEXT," + // 17: favCaption
                "'FILE_NAME' TEXT," + // 18: favFileName
                "'PROGRESS_STATUS' TEXT," + // 19: favProgressStatus
                "'DATA_TRANSFERRED' TEXT," + // 20: favDataTransferred
                "'IS_CARBON' INTEGER," + // 21: favIsCarbon
                "'IS_FAVOURITE' INTEGER," + // 22: favIsFavourite
                "'REPLY_TO' TEXT," + // 23: favReplyTo
                "'IS_DELETED' INTEGER," + // 24: favIsDeleted
                "'IS_MARK_DELETED' INTEGER," + // 25: favIsMarkDeleted
                "'IS_HEARD' INTEGER," + // 26: favIsHeard
                "'MSG_TEXT' TEXT," + // 27: favMsgText
                "'IS_FORWARDED' TEXT);"; // 28: favIsForwarded
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, StarredMessage entity) {
        // Clears earlier bindings first because null fields are skipped rather than bound; without
        // the clear, a statement that had been bound before would keep the previous entity's
        // values in those slots instead of NULL.
        stmt.clearBindings();

        // Each nullable field is bound only when non-null; an unbound parameter is NULL in SQLite,
        // so a null field is stored as NULL.
        String favChatSender = entity.getGroupChatSender();
        if (favChatSender != null) {
            stmt.bindString(1, favChatSender);
        }

        // In this overload a null chat user is left unbound, so the row reaches the CHAT_USER NOT
        // NULL constraint and SQLite rejects it, instead of the check failing in Java.
        String favChatUser = entity.getChatUser();
        if (favChatUser != null) {
            stmt.bindString(2, favChatUser);
        }

        String favMsgBody = entity.getMsgBody();
        if (favMsgBody != null) {
            stmt.bindString(3, favMsgBody);
        }

        // MID is the primary key; when it is null nothing is bound, and the NOT NULL primary key
        // column rejects the row.
        String favMid = entity.getMid();
        if (favMid != null) {
            stmt.bindString(4, favMid);
        }

        String favMsgType = entity.getMsgType();
        if (favMsgType != null) {
            stmt.bindString(5, favMsgType);
        }

        String favChatType = entity.getChatType();
        if (favChatType != null) {
            stmt.bindString(6, favChatType);
        }

        // Nullable Boolean flags are stored as INTEGER 1 or 0, and as NULL when the object is
        // null; readEntity turns any non-zero value back into true.
        Boolean favIsSender = entity.getIsSender();
        if (favIsSender != null) {
            stmt.bindLong(7, favIsSender ? 1L : 0L);
        }

        String favMsgTime = entity.getMsgTime();
        if (favMsgTime != null) {
            stmt.bindString(8, favMsgTime);
        }

        String favStatus = entity.getStatus();
        if (favStatus != null) {
            stmt.bindString(9, favStatus);
        }

        String favDuration = entity.getDuration();
        if (favDuration != null) {
            stmt.bindString(10, favDuration);
        }

        String favFileSize = entity.getFileSize();
        if (favFileSize != null) {
            stmt.bindString(11, favFileSize);
        }

        String favFileType = entity.getFileType();
        if (favFileType != null) {
            stmt.bindString(12, favFileType);
        }

        String favFileUrl = entity.getFileUrl();
        if (favFileUrl != null) {
            stmt.bindString(13, favFileUrl);
        }

        // Integer fields are auto-unboxed to long for bindLong, so the null check must come first
        // or unboxing a null would throw.
        Integer favIsUploading = entity.getIsUploading();
        if (favIsUploading != null) {
            stmt.bindLong(14, favIsUploading);
        }

        Integer favIsDownloaded = entity.getIsDownloaded();
        if (favIsDownloaded != null) {
            stmt.bindLong(15, favIsDownloaded);
        }

        String favLocalPath = entity.getLocalPath();
        if (favLocalPath != null) {
            stmt.bindString(16, favLocalPath);
        }

        String favThumbImage = entity.getThumbImage();
        if (favThumbImage != null) {
            stmt.bindString(17, favThumbImage);
        }

        String favCaption = entity.getCaption();
        if (favCaption != null) {
            stmt.bindString(18, favCaption);
        }

        String favFileName = entity.getFileName();
        if (favFileName != null) {
            stmt.bindString(19, favFileName);
        }

        String favProgressStatus = entity.getProgressStatus();
        if (favProgressStatus != null) {
            stmt.bindString(20, favProgressStatus);
        }

        String favDataTransferred = entity.getDataTransferred();
        if (favDataTransferred != null) {
            stmt.bindString(21, favDataTransferred);
        }

        Boolean favIsCarbon = entity.getIsCarbon();
        if (favIsCarbon != null) {
            stmt.bindLong(22, favIsCarbon ? 1L : 0L);
        }

        Boolean favIsFavourite = entity.getFavourite();
        if (favIsFavourite != null) {
            stmt.bindLong(23, favIsFavourite ? 1L : 0L);
        }

        String favReplyTo = entity.getReplyTo();
        if (favReplyTo != null) {
            stmt.bindString(24, favReplyTo);
        }

        Boolean favIsDeleted = entity.getIsDeleted();
        if (favIsDeleted != null) {
            stmt.bindLong(25, favIsDeleted ? 1L : 0L);
        }
        // Mark-deleted and heard are bound on every call with no null check, as 1 or 0, so rows
        // written here never leave these two columns NULL.
        stmt.bindLong(26, entity.isMarkDeleted() ? 1L : 0L);
        stmt.bindLong(27, entity.isHeard() ? 1L : 0L);

        String favMsgText = entity.getMsgText();
        if (favMsgText != null) {
            stmt.bindString(28, favMsgText);
        }
        // Forwarded is written as the text "1" or "0" and never as NULL, matching the TEXT column
        // and the equalsIgnoreCase("1") test in the readers.
        stmt.bindString(29, entity.isForwarded() ? "1" : "0");

    }

    @Override
    protected void bindValues(SQLiteStatement stmt, StarredMessage entity) {
        // Binds column by column like the DatabaseStatement overload above, but for Android's
        // SQLiteStatement type; the only difference is the chat user below.
        stmt.clearBindings();

        String favChatSender = entity.getGroupChatSender();
        if (favChatSender != null) {
            stmt.bindString(1, favChatSender);
        }
        // Bound with no null check; Android's SQLiteStatement.bindString throws
        // IllegalArgumentException for a null value, so a null chat user fails here in Java before
        // the database sees it.
        stmt.bindString(2, entity.getChatUser());

        String favMsgBody = entity.getMsgBody();
        if (favMsgBody != null) {
            stmt.bindString(3, favMsgBody);
        }

        String favMid = entity.getMid();
        if (favMid != null) {
            stmt.bindString(4, favMid);
        }

        String favMsgType = entity.getMsgType();
        if (favMsgType != null) {
            stmt.bindString(5, favMsgType);
        }

        String favChatType = entity.getChatType();
        if (favChatType != null) {
            stmt.bindString(6, favChatType);
        }

        Boolean favIsSender = entity.getIsSender();
        if (favIsSender != null) {
            stmt.bindLong(7, favIsSender ? 1L : 0L);
        }

        String favMsgTime = entity.getMsgTime();
        if (favMsgTime != null) {
            stmt.bindString(8, favMsgTime);
        }

        String favStatus = entity.getStatus();
        if (favStatus != null) {
            stmt.bindString(9, favStatus);
        }

        String favDuration = entity.getDuration();
        if (favDuration != null) {
            stmt.bindString(10, favDuration);
        }

        String favFileSize = entity.getFileSize();
        if (favFileSize != null) {
            stmt.bindString(11, favFileSize);
        }

        String favFileType = entity.getFileType();
        if (favFileType != null) {
            stmt.bindString(12, favFileType);
        }

        String favFileUrl = entity.getFileUrl();
        if (favFileUrl != null) {
            stmt.bindString(13, favFileUrl);
        }

        Integer favIsUploading = entity.getIsUploading();
        if (favIsUploading != null) {
            stmt.bindLong(14, favIsUploading);
        }

        Integer favIsDownloaded = entity.getIsDownloaded();
        if (favIsDownloaded != null) {
            stmt.bindLong(15, favIsDownloaded);
        }

        String favLocalPath = entity.getLocalPath();
        if (favLocalPath != null) {
            stmt.bindString(16, favLocalPath);
        }

        String favThumbImage = entity.getThumbImage();
        if (favThumbImage != null) {
            stmt.bindString(17, favThumbImage);
        }

        String favCaption = entity.getCaption();
        if (favCaption != null) {
            stmt.bindString(18, favCaption);
        }

        String favFileName = entity.getFileName();
        if (favFileName != null) {
            stmt.bindString(19, favFileName);
        }

        String favProgressStatus = entity.getProgressStatus();
        if (favProgressStatus != null) {
            stmt.bindString(20, favProgressStatus);
        }

        String favDataTransferred = entity.getDataTransferred();
        if (favDataTransferred != null) {
            stmt.bindString(21, favDataTransferred);
        }

        Boolean favIsCarbon = entity.getIsCarbon();
        if (favIsCarbon != null) {
            stmt.bindLong(22, favIsCarbon ? 1L : 0L);
        }

        Boolean favIsFavourite = entity.getFavourite();
        if (favIsFavourite != null) {
            stmt.bindLong(23, favIsFavourite ? 1L : 0L);
        }

        String favReplyTo = entity.getReplyTo();
        if (favReplyTo != null) {
            stmt.bindString(24, favReplyTo);
        }

        Boolean favIsDeleted = entity.getIsDeleted();
        if (favIsDeleted != null) {
            stmt.bindLong(25, favIsDeleted ? 1L : 0L);
        }
        stmt.bindLong(26, entity.isMarkDeleted() ? 1L : 0L);
        stmt.bindLong(27, entity.isHeard() ? 1L : 0L);

        String favMsgText = entity.getMsgText();
        if (favMsgText != null) {
            stmt.bindString(28, favMsgText);
        }
        // As in the first overload, forwarded is the last parameter, index 29, matching column
        // ordinal 28.
        stmt.bindString(29, entity.isForwarded() ? "1" : "0");

    }

    @Override
    protected void attachEntity(StarredMessage entity) {
        // The base class attaches the entity first, then the entity receives the session held by
        // this DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only MID, at offset + 3, and returns null when that column is NULL; offset is
        // where this entity's columns begin in the cursor row.
        return cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
    }

    /**
     * @inheritdoc
     */
    @Override
    public StarredMessage readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the first 27 columns (offsets 0 to 26) through the constructor,
        // then sets msgText and forwarded afterwards. A NULL nullable column becomes a null
        // object, CHAT_USER is read with no NULL check, and mark-deleted and heard become false on
        // NULL. Flag columns are true for any non-zero value, so a stored 2 reads as true.
        StarredMessage entity = new StarredMessage( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // favChatSender
                cursor.getString(offset + 1), // favChatUser
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // favMsgBody
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // favMid
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // favMsgType
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // favChatType
                cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // favIsSender
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // favMsgTime
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // favStatus
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // favDuration
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // favFileSize
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // favFileType
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // favFileUrl
                cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // favIsUploading
                cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // favIsDownloaded
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // favLocalPath
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // favThumbImage
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // favCaption
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // favFileName
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // favProgressStatus
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // favDataTransferred
                cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21) != 0, // favIsCarbon
                cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22) != 0, // favIsFavourite
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // favReplyTo
                cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // favIsDeleted
                !cursor.isNull(offset + 25) && cursor.getShort(offset + 25) != 0, // favIsMarkDeleted
                !cursor.isNull(offset + 26) && cursor.getShort(offset + 26) != 0 // favIsHeard
        );
        // MSG_TEXT is applied only when the column is not NULL, so on NULL the field keeps
        // whatever the constructor gave it.
        if(!cursor.isNull(offset + 27)) {
            entity.setMsgText(cursor.getString(offset + 27));
        }
        if(!cursor.isNull(offset + 28)) {
            // Only the text "1", in any case, counts as forwarded; for example "0", "true" or
            // "yes" all give false.
            boolean isForwarded = cursor.getString(offset + 28) != null && cursor.getString(offset + 28).equalsIgnoreCase("1");
            entity.setForwarded(isForwarded);
        }
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, StarredMessage entity, int offset) {
        // Refills an existing entity in the same column order as the constructor call in the other
        // readEntity, so the two readers must change together when columns change.
        entity.setGroupChatSender(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setChatUser(cursor.getString(offset + 1));
        entity.setMsgBody(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMsgType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setChatType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsSender(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setMsgTime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDuration(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFileSize(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFileType(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setFileUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setIsUploading(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setIsDownloaded(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setLocalPath(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setThumbImage(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setCaption(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setFileName(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setProgressStatus(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setDataTransferred(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setIsCarbon(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setFavourite(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setReplyTo(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        // Unlike the constructor path, which gives a null favIsDeleted for a NULL column, this
        // setter receives false for NULL.
        entity.setIsDeleted(!cursor.isNull(offset + 24) && cursor.getShort(offset + 24) != 0);
        // Here mark-deleted and heard are true only for exactly 1, while the constructor path
        // accepts any non-zero value; a stored 2 reads as true there and as false here.
        entity.setMarkDeleted(!cursor.isNull(offset + 25) && cursor.getShort(offset + 25) == 1);
        entity.setHeard(!cursor.isNull(offset + 26) && cursor.getShort(offset + 26) == 1);

        // A NULL MSG_TEXT or IS_FORWARDED leaves the entity's current value in place rather than
        // clearing it, so a refilled entity can keep a value it held before the read.
        if(!cursor.isNull(offset + 27)) {
            entity.setMsgText(cursor.getString(offset + 27));
        }
        if(!cursor.isNull(offset + 28)) {
            boolean isForwarded = cursor.getString(offset + 28) != null && cursor.getString(offset + 28).equalsIgnoreCase("1");
            entity.setForwarded(isForwarded);
        }
    }

    @Override
    protected String updateKeyAfterInsert(StarredMessage entity, long rowId) {
        // The key is the entity's own MID string and the SQLite rowId from the insert is ignored,
        // so the entity needs its MID set before it is inserted.
        return entity.getMid();
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getKey(StarredMessage entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getMid();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean hasKey(StarredMessage entity) {
        // An entity counts as having a key only when both the entity and its MID are non-null.
        return entity != null && entity.getMid() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Always true, so the base class treats StarredMessage objects as entities that can be
        // changed and written back.
        return true;
    }

}
