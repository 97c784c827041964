/*
 * Maps DbFileMessage objects to rows of the FILES table for greenDAO, keyed by the text message id
 * in the MID column. createTable builds the eighteen-column table. The two bindValues overloads
 * write an entity's fields into insert or update statements in column order, and the two
 * readEntity overloads turn cursor rows back into entities using that same order. The order is
 * shared by the CREATE statement, the bind indices (1 to 18), the cursor offsets (0 to 17) and the
 * Properties ordinals, so adding or moving a column means changing all four together. Entities
 * passed through attachEntity receive the session held in daoSession.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.DbFileMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;
import app.core.Logger2;

/**
 * The key type is String because MID, a TEXT primary key, identifies each row instead of the
 * SQLite row id.
 */
public class FilesDao extends AbstractDao<DbFileMessage, String> {

    public static final String TABLENAME = "FILES";
    /**
     * Kept so that attachEntity can hand the same session to each entity it attaches.
     */
    private DaoSession daoSession;

    public FilesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * With ifNotExists set, the statement gets IF NOT EXISTS and can be run again on an existing
     * database; without it, a second call raises a table-exists error, which the catch below
     * absorbs.
     */
    public static void createTable(Database db, boolean ifNotExists) {

        try {
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            // MID is the primary key and, like CHAT_ID, is NOT NULL, so an entity with a null
            // message id or chat id is rejected by SQLite on insert.
            db.execSQL("CREATE TABLE " + constraint + "'FILES' (" +
                    "'GROUP_CHAT_SENDER' TEXT," +
                    "'CHAT_ID' TEXT NOT NULL ," +
                    "'MID' TEXT PRIMARY KEY NOT NULL ," +
                    "'MSG_TYPE' TEXT," +
                    "'CHAT_TYPE' TEXT," +
                    "'IS_SENDER' INTEGER," +
                    "'MSG_TIME' TEXT," +
                    "'FILE_SIZE' TEXT," +
                    "'FILE_TYPE' TEXT," +
                    "'FILE_URL' TEXT," +
                    "'IS_DOWNLOADED' INTEGER," +
                    "'LOCAL_PATH' TEXT," +
                    "'THUMB_IMAGE' TEXT," +
                    "'FILE_NAME' TEXT," +
                    "'IS_FAVOURITE' INTEGER," +
                    "'IS_DELETED' INTEGER," +
                    "'IS_MARK_DELETED' INTEGER," +
                    "'PAGES' TEXT);");
        } catch (Exception e) {
            // Any SQL error is only logged, so the caller returns normally whether or not the
            // table now exists.
            Logger2.logException(e);
        }
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, DbFileMessage entity) {
        // Statements are reused between entities, and null fields are skipped below; clearing
        // first makes a skipped index bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        String chatSender = entity.getChatSender();
        if (chatSender != null) {
            stmt.bindString(1, chatSender);
        }

        String chatId = entity.getChatID();
        if (chatId != null) {
            stmt.bindString(2, chatId);
        }

        String mid = entity.getMessageId();
        if (mid != null) {
            stmt.bindString(3, mid);
        }

        String msgType = entity.getMessageType();
        if (msgType != null) {
            stmt.bindString(4, msgType);
        }

        String chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindString(5, chatType);
        }

        // Boolean flags are always bound as 0 or 1, so rows written here never hold NULL in these
        // columns; readEntity maps only a stored 1 back to true.
        boolean isSender = entity.isSender();
        stmt.bindLong(6, isSender ? 1L : 0L);

        String msgTime = entity.getMessageTime();
        if (msgTime != null) {
            stmt.bindString(7, msgTime);
        }

        String fileTime = entity.getFileSize();
        if (fileTime != null) {
            stmt.bindString(8, fileTime);
        }

        String fileType = entity.getFileType();
        if (fileType != null) {
            stmt.bindString(9, fileType);
        }

        String localUrl = entity.getFileUrl();
        if (localUrl != null) {
            stmt.bindString(10, localUrl);
        }

        boolean downloaded = entity.isDownloaded();
        stmt.bindLong(11, downloaded ? 1L : 0L);


        String localPath = entity.getFileLocalPath();
        if (localPath != null) {
            stmt.bindString(12, localPath);
        }

        String thumbImage = entity.getFilePreview();
        if (thumbImage != null) {
            stmt.bindString(13, thumbImage);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(14, fileName);
        }

        boolean favourite = entity.isFavourite();
        stmt.bindLong(15, favourite ? 1L : 0L);

        boolean deleted = entity.isDeleted();
        stmt.bindLong(16, deleted ? 1L : 0L);

        boolean markDeleted = entity.isMarkDeleted();
        stmt.bindLong(17, markDeleted ? 1L : 0L);

        // PAGES is the last column, at index 18; a new column would follow it here, in
        // createTable, in both readEntity overloads and in Properties.
        String Pages = entity.getPages();
        if (Pages != null) {
            stmt.bindString(18, Pages);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DbFileMessage entity) {
        // The same mapping as the DatabaseStatement overload, for the platform SQLiteStatement
        // type; the two must stay identical, or the stored row would depend on which statement
        // type greenDAO uses.
        stmt.clearBindings();

        String chatSender = entity.getChatSender();
        if (chatSender != null) {
            stmt.bindString(1, chatSender);
        }

        String chatId = entity.getChatID();
        if (chatId != null) {
            stmt.bindString(2, chatId);
        }

        String mid = entity.getMessageId();
        if (mid != null) {
            stmt.bindString(3, mid);
        }

        String msgType = entity.getMessageType();
        if (msgType != null) {
            stmt.bindString(4, msgType);
        }

        String chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindString(5, chatType);
        }

        boolean isSender = entity.isSender();
        stmt.bindLong(6, isSender ? 1L : 0L);

        String msgTime = entity.getMessageTime();
        if (msgTime != null) {
            stmt.bindString(7, msgTime);
        }

        String fileTime = entity.getFileSize();
        if (fileTime != null) {
            stmt.bindString(8, fileTime);
        }

        String fileType = entity.getFileType();
        if (fileType != null) {
            stmt.bindString(9, fileType);
        }

        String localUrl = entity.getFileUrl();
        if (localUrl != null) {
            stmt.bindString(10, localUrl);
        }

        boolean downloaded = entity.isDownloaded();
        stmt.bindLong(11, downloaded ? 1L : 0L);


        String localPath = entity.getFileLocalPath();
        if (localPath != null) {
            stmt.bindString(12, localPath);
        }

        String thumbImage = entity.getFilePreview();
        if (thumbImage != null) {
            stmt.bindString(13, thumbImage);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(14, fileName);
        }

        boolean favourite = entity.isFavourite();
        stmt.bindLong(15, favourite ? 1L : 0L);

        boolean deleted = entity.isDeleted();
        stmt.bindLong(16, deleted ? 1L : 0L);

        boolean markDeleted = entity.isMarkDeleted();
        stmt.bindLong(17, markDeleted ? 1L : 0L);

        String Pages = entity.getPages();
        if (Pages != null) {
            stmt.bindString(18, Pages);
        }
    }

    @Override
    protected void attachEntity(DbFileMessage entity) {
        super.attachEntity(entity);
        // The base class registers the entity first; the entity then receives the session this DAO
        // belongs to.
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // MID is the third column, so the key sits at offset + 2; offset is non-zero when this
        // table's columns follow others in a joined row.
        return cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
    }


    @Override
    protected DbFileMessage readEntity(Cursor cursor, int offset) {
        // Only the first three columns go through the constructor, and the rest are set one by
        // one. A boolean column is read through getLong and compared with 1, so only a stored 1
        // gives true; 0, or any other stored number such as 2, gives false.
        DbFileMessage entity = new DbFileMessage(
                cursor.getString(offset + 0), // chatSender
                cursor.getString(offset + 1), // chatId
                cursor.getString(offset + 2) // mid
        );
        entity.setMessageType(cursor.getString(offset + 3));
        entity.setChatType(cursor.getString(offset + 4));
        entity.setSender(cursor.getLong(offset + 5) == 1L);
        entity.setMessageTime(cursor.getString(offset + 6));

        entity.setFileSize(cursor.getString(offset + 7));
        entity.setFileType(cursor.getString(offset + 8));
        entity.setFileUrl(cursor.getString(offset + 9));
        entity.setDownloaded(cursor.getLong(offset + 10) == 1L);
        entity.setFileLocalPath(cursor.getString(offset + 11));
        entity.setFilePreview(cursor.getString(offset + 12));
        entity.setFileName(cursor.getString(offset + 13));
        entity.setFavourite(cursor.getLong(offset + 14) == 1L);
        entity.setDeleted(cursor.getLong(offset + 15) == 1L);
        entity.setMarkDeleted(cursor.getLong(offset + 16) == 1L);
        entity.setPages(cursor.getString(offset + 17));

        return entity;
    }

    /**
     * Refreshes an existing entity in place from the row, key included, using the same offsets as
     * the constructing overload above.
     */
    @Override
    protected void readEntity(Cursor cursor, DbFileMessage entity, int offset) {
        entity.setChatSender(cursor.getString(offset + 0));
        entity.setChatID(cursor.getString(offset + 1));
        entity.setMessageId(cursor.getString(offset + 2));
        entity.setMessageType(cursor.getString(offset + 3));
        entity.setChatType(cursor.getString(offset + 4));
        entity.setSender(cursor.getLong(offset + 5) == 1L);
        entity.setMessageTime(cursor.getString(offset + 6));

        entity.setFileSize(cursor.getString(offset + 7));
        entity.setFileType(cursor.getString(offset + 8));
        entity.setFileUrl(cursor.getString(offset + 9));
        entity.setDownloaded(cursor.getLong(offset + 10) == 1L);
        entity.setFileLocalPath(cursor.getString(offset + 11));
        entity.setFilePreview(cursor.getString(offset + 12));
        entity.setFileName(cursor.getString(offset + 13));
        entity.setFavourite(cursor.getLong(offset + 14) == 1L);
        entity.setDeleted(cursor.getLong(offset + 15) == 1L);
        entity.setMarkDeleted(cursor.getLong(offset + 16) == 1L);
        entity.setPages(cursor.getString(offset + 17));
    }

    @Override
    protected String updateKeyAfterInsert(DbFileMessage entity, long rowId) {
        // The key is the message id that the caller set before the insert, so the rowId reported
        // by SQLite is ignored.
        return entity.getMessageId();
    }

    @Override
    protected String getKey(DbFileMessage entity) {
        if (entity != null) {
            return entity.getMessageId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(DbFileMessage entity) {
        // greenDAO uses this to decide whether an entity can be found or updated by its key; a
        // null entity and a null message id both count as having no key.
        return entity != null && entity.getMessageId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows greenDAO to refresh entities in place through the three-argument
        // readEntity.
        return true;
    }

    /**
     * Column descriptors for query builders. Each ordinal must equal the cursor offset used in
     * readEntity, and Mid is the only one marked as primary key.
     */
    public static class Properties {

        public final static Property GroupChatSender = new Property(0, String.class, "groupChatSender", false, "GROUP_CHAT_SENDER");
        public final static Property ChatUser = new Property(1, String.class, "chatUser", false, "CHAT_ID");
        public final static Property Mid = new Property(2, String.class, "mid", true, "MID");
        public final static Property MsgType = new Property(3, String.class, "msgType", false, "MSG_TYPE");
        public final static Property ChatType = new Property(4, String.class, "chatType", false, "CHAT_TYPE");
        public final static Property IsSender = new Property(5, Boolean.class, "isSender", false, "IS_SENDER");
        public final static Property MsgTime = new Property(6, String.class, "msgTime", false, "MSG_TIME");
        public final static Property FileSize = new Property(7, String.class, "fileSize", false, "FILE_SIZE");
        public final static Property FileType = new Property(8, String.class, "fileType", false, "FILE_TYPE");
        public final static Property FileUrl = new Property(9, String.class, "fileUrl", false, "FILE_URL");
        public final static Property IsDownloaded = new Property(10, Integer.class, "isDownloaded", false, "IS_DOWNLOADED");

        public final static Property LocalPath = new Property(11, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property ThumbImage = new Property(12, String.class, "thumbImage", false, "THUMB_IMAGE");
        public final static Property FileName = new Property(13, String.class, "fileName", false, "FILE_NAME");
        public final static Property IsFavourite = new Property(14, Boolean.class, "isFavourite", false, "IS_FAVOURITE");
        public final static Property IsDeleted = new Property(15, Boolean.class, "isDeleted", false, "IS_DELETED");
        public final static Property IsMarkDeleted = new Property(16, boolean.class, "isMarkDeleted", false, "IS_MARK_DELETED");
        public final static Property Pages = new Property(17, String.class, "pages", false, "PAGES");

    }

}
