/*
 * Maps Message entities to rows of the MESSAGE SQLite table for greenDAO's AbstractDao, using the
 * text MID column as the key. getCreateTableSql fixes 41 columns whose order sets every position
 * used elsewhere. bindValues writes entity fields into a cleared insert or update statement at
 * index ordinal+1, and readEntity reads them back from a cursor at offset+ordinal, matching the
 * ordinals in Properties. There are two bindValues variants, one per statement type, and two
 * readEntity variants, one building a new Message and one refilling an existing one. attachEntity
 * gives each loaded entity the DaoSession this DAO was constructed with.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Message;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.DaoSession;
import app.core.Logger2;

/**
 * DAO for table "MESSAGE".
 */
public class MessageDao extends AbstractDao<Message, String> {

    /**
     * Bare table name; quotedTableName wraps it before it goes into the CREATE TABLE text.
     */
    public static final String TABLENAME = "MESSAGE";
    /**
     * Kept here as well as being passed to the superclass, so that attachEntity can hand the same
     * session to every Message it attaches.
     */
    private DaoSession daoSession;

    public MessageDao(DaoConfig config,
                      DaoSession daoSession) {
        // AbstractDao receives the config describing the table and the session; the local copy in
        // the next line is what attachEntity uses.
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing MESSAGE table is left as it is; with false, SQLite
        // reports an error if the table already exists.
        db.execSQL(getCreateTableSql(ifNotExists));
    }

    /**
     * Returns the quoted table name.
     */
    protected static String quotedTableName() {
        // Produces 'MESSAGE' in single quotes, which SQLite accepts where an identifier is
        // expected.
        return "'" + TABLENAME + "'";
    }

    /**
     * Builds the CREATE TABLE statement. The trailing numbers are property ordinals: column k is
     * Properties ordinal k, cursor position offset+k in readEntity, and bind index k+1 in
     * bindValues, so adding or moving a column means changing all four places together.
     */
    public static String getCreateTableSql(boolean ifNotExists) {
        // For example, ifNotExists true yields "CREATE TABLE IF NOT EXISTS 'MESSAGE' (" followed
        // by the column list.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        String name = quotedTableName();

        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE ").append(constraint).append(name).append(" (");
        builder.append("'GROUP_CHAT_SENDER' TEXT,"); // 0: groupChatSender
        // CHAT_USER is NOT NULL, which is why readEntity reads it without an isNull check.
        builder.append("'CHAT_USER' TEXT NOT NULL ,"); // 1: chatUser
        builder.append("'MSG_BODY' TEXT,"); // 2: msgBody
        // MID is the text primary key used by readKey, getKey and hasKey; inserting a second row
        // with an existing MID through a plain insert violates this constraint.
        builder.append("'MID' TEXT PRIMARY KEY NOT NULL ,"); // 3: mid
        builder.append("'MSG_TYPE' TEXT,"); // 4: msgType
        builder.append("'CHAT_TYPE' TEXT,"); // 5: chatType
        // Boolean flags are stored as INTEGER 0 or 1 and turned back into booleans by comparing
        // with zero when read.
        builder.append("'IS_SENDER' INTEGER,"); // 6: isSender
        builder.append("'MSG_TIME' TEXT,"); // 7: msgTime
        builder.append("'STATUS' TEXT,"); // 8: status
        builder.append("'DURATION' TEXT,"); // 9: duration
        builder.append("'FILE_SIZE' TEXT,"); // 10: fileSize
        builder.append("'FILE_TYPE' TEXT,"); // 11: fileType
        builder.append("'FILE_URL' TEXT,"); // 12: fileUrl
        builder.append("'IS_UPLOADING' INTEGER,"); // 13: isUploading
        builder.append("'IS_DOWNLOADED' INTEGER,"); // 14: isDownloaded
        builder.append("'LOCAL_PATH' TEXT,"); // 15: localPath
        builder.append("'THUMB_IMAGE' TEXT,");// 16: thumbImage
        builder.append("'CAPTION' TEXT,");// 17: caption
        builder.append("'FILE_NAME' TEXT,"); // 18: fileName
        builder.append("'PROGRESS_STATUS' TEXT,"); // 19: progressStatus
        builder.append("'DATA_TRANSFERRED' TEXT,"); // 20: dataTransferred
        builder.append("'IS_CARBON' INTEGER,"); // 21: isCarbon
        builder.append("'IS_FAVOURITE' INTEGER,"); // 22: isFavourite
        builder.append("'REPLY_TO' TEXT,"); // 23: replyTo
        builder.append("'IS_DELETED' INTEGER,"); // 24: isDeleted
        builder.append("'IS_MARK_DELETED' INTEGER,"); // 25: isMarkDeleted
        builder.append("'IS_HEARD' INTEGER,"); // 26: isHeard
        builder.append("'MSG_TEXT' TEXT,");// 27: msgText
        // IS_FORWARDED is a TEXT column: bindValues writes the string "1" or "0", and readEntity
        // compares the stored text with "1".
        builder.append("'IS_FORWARDED' TEXT,");// 28: isForwarded
        builder.append("'IS_UPLOADING_CANCELLED' INTEGER,");// 29: isUploadingCancelled
        builder.append("'MOBILE_NUMBER' TEXT,");// 30: mobileNumber
        builder.append("'IS_BROADCAST_MESSAGE' INTEGER,");// 31: isBroadcastMessage
        builder.append("'PAYMENT_STATUS' TEXT,");// 32: paymentStatus
        builder.append("'ORIGINAL_MEDIA_PATH' TEXT,");// 33: originalMediaPath
        builder.append("'COMPRESSED_MEDIA_PATH' TEXT,");// 34: compressedMediaPath
        builder.append("'COMPRESSION_PROGRESS' TEXT,");// 35: compressionProgress
        builder.append("'SIGNATURE' TEXT,");// 36: signature
        builder.append("'REQUEST_ID' TEXT,");// 37: request_id
        builder.append("'IS_ANSWERED' INTEGER,");// 38: isAnswered
        builder.append("'IMPRESSION_COUNT' INTEGER,");// 39: impressionsCount
        // The last column also closes the parenthesis and ends the statement, so a new column has
        // to be inserted before it and the ");" moved to the new last line.
        builder.append("'IMPRESSION_DATE' TEXT);");// 40: impressionDate

        return builder.toString();
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement statement,
                              Message message) {
        // Writes one Message into a prepared statement, binding column ordinal k at index k+1. A
        // nullable field that is null is simply not bound. The initial false is replaced below
        // before it is used.
        Boolean isBroadcastMessage = false;
        // Clearing first matters because skipped fields must end up NULL; without it a value bound
        // for the previous entity on the same reused statement would be written into this row.
        statement.clearBindings();

        String groupChatSender = message.getGroupChatSender();
        if (groupChatSender != null) {
            statement.bindString(1, groupChatSender);
        }
        // Bound without a null check, so this variant needs a non-null chat user; the column is
        // NOT NULL.
        statement.bindString(2, message.getChatUser());

        String msgBody = message.getMsgBody();
        if (msgBody != null) {
            statement.bindString(3, msgBody);
        }
        String mid = message.getMid();
        if (mid != null) {
            // MID is ordinal 3, hence bind index 4.
            statement.bindString(4, mid);
        }
        String msgType = message.getMsgType();
        if (msgType != null) {
            statement.bindString(5, msgType);
        }
        String chatType = message.getChatType();
        if (chatType != null) {
            statement.bindString(6, chatType);
        }
        Boolean isSender = message.getIsSender();
        if (isSender != null) {
            // A non-null Boolean becomes 1 or 0; a null one stays unbound and is stored as NULL,
            // and readEntity turns that back into null.
            statement.bindLong(7, isSender.booleanValue() ? 1L : 0L);
        }
        String msgTime = message.getMsgTime();
        if (msgTime != null) {
            statement.bindString(8, msgTime);
        }
        String status = message.getStatus();
        if (status != null) {
            statement.bindString(9, status);
        }
        String duration = message.getDuration();
        if (duration != null) {
            statement.bindString(10, duration);
        }
        String fileSize = message.getFileSize();
        if (fileSize != null) {
            statement.bindString(11, fileSize);
        }
        // 11: fileType
        String fileType = message.getFileType();
        if (fileType != null) {
            statement.bindString(12, fileType);
        }
        String fileUrl = message.getFileUrl();
        if (fileUrl != null) {
            statement.bindString(13, fileUrl);
        }
        Integer isUploading = message.getIsUploading();
        if (isUploading != null) {
            // The Integer is unboxed into the long binding; null stays unbound and reads back as
            // null.
            statement.bindLong(14, isUploading);
        }
        Integer isDownloaded = message.getIsDownloaded();
        if (isDownloaded != null) {
            statement.bindLong(15, isDownloaded);
        }
        String localPath = message.getLocalPath();
        if (localPath != null) {
            statement.bindString(16, localPath);
        }
        String thumbImage = message.getThumbImage();
        if (thumbImage != null) {
            statement.bindString(17, thumbImage);
        }
        String caption = message.getCaption();
        if (caption != null) {
            statement.bindString(18, caption);
        }
        String fileName = message.getFileName();
        if (fileName != null) {
            statement.bindString(19, fileName);
        }
        String progressStatus = message.getProgressStatus();
        if (progressStatus != null) {
            statement.bindString(20, progressStatus);
        }
        String dataTransferred = message.getDataTransferred();
        if (dataTransferred != null) {
            statement.bindString(21, dataTransferred);
        }
        Boolean isCarbon = message.getIsCarbon();
        if (isCarbon != null) {
            statement.bindLong(22, isCarbon.booleanValue() ? 1L : 0L);
        }
        Boolean favourite = message.getFavourite();
        if (favourite != null) {
            statement.bindLong(23, favourite.booleanValue() ? 1L : 0L);
        }
        String replyTo = message.getReplyTo();
        if (replyTo != null) {
            statement.bindString(24, replyTo);
        }
        Boolean isDeleted = message.getIsDeleted();
        if (isDeleted != null) {
            statement.bindLong(25, isDeleted.booleanValue() ? 1L : 0L);
        }
        // Mark-deleted and heard come from primitive getters and are bound every time, so these
        // two columns are never NULL after a write through this method.
        statement.bindLong(26, message.isMarkDeleted() ? 1L : 0L);
        statement.bindLong(27, message.isHeard() ? 1L : 0L);
        String msgText = message.getMsgText();
        if (msgText != null) {
            statement.bindString(28, msgText);
        }
        // The forwarded flag is stored as the text "1" or "0" to match the TEXT column, never as
        // an integer.
        String isForwarded = message.isForwarded() ? "1" : "0";
        statement.bindString(29, isForwarded);
        statement.bindLong(30, message.isUploadingCancelled() ? 1L : 0L);
        String mobileNumber = message.getMobileNumber();
        // A null mobile number is stored as the empty string rather than NULL; readEntity treats
        // an empty stored number as the cue to look in the message body JSON.
        if (mobileNumber != null) {
            statement.bindString(31, mobileNumber);
        } else {
            statement.bindString(31, "");
        }
        // Replaces the false the variable was declared with; the flag is always bound as 1 or 0.
        isBroadcastMessage = message.isBroadcastMessage();

        statement.bindLong(32, isBroadcastMessage ? 1L : 0L);

        String paymentStatus = message.getPaymentStatus();
        // A null payment status is stored as "", so it reads back as an empty string, not null.
        if (paymentStatus != null) {
            statement.bindString(33, paymentStatus);
        } else {
            statement.bindString(33, "");
        }

        String original_media_path = message.getOriginalLocalPath();
        // A null or empty path is left unbound and stored as NULL. readEntity then skips the
        // setter, so an empty string does not come back as an empty string.
        if (original_media_path != null && !original_media_path.isEmpty()) {
            statement.bindString(34, original_media_path);
        }
        String compressed_media_path = message.getCompressedLocalPath();
        if (compressed_media_path != null && !compressed_media_path.isEmpty()) {
            statement.bindString(35, compressed_media_path);
        }
        String compression_progress = message.getCompressionProgress();
        if (compression_progress != null && !compression_progress.isEmpty()) {
            // As with the paths, null and empty compression progress both end up as NULL.
            statement.bindString(36, compression_progress);
        }

        String signature = message.getSignature();
        if (signature != null && !signature.isEmpty()) {
            // Signature follows the same rule: null or empty becomes NULL.
            statement.bindString(37, signature);
        }

        String request_id = message.getRequestId();
        if (request_id != null && !request_id.isEmpty()) {
            // Request id follows the same rule: null or empty becomes NULL.
            statement.bindString(38, request_id);
        }

        // The answered flag comes from a primitive getter and is bound as 0 or 1 every time.
        Integer is_answered = message.isAnswered() ? 1 : 0;
        statement.bindLong(39, is_answered);

        Integer impressionsCount = message.getImpressionsCount();

        // A null impressions count is left unbound and read back as absent.
        if (impressionsCount != null) {
            statement.bindLong(40, impressionsCount);
        }

        String impressionDate = message.getImpressionDate();
        // A null or empty impression date is stored as NULL in this variant.
        if (impressionDate!=null && !impressionDate.isEmpty()) {
            statement.bindString(41, impressionDate);

        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(DatabaseStatement statement,
                              Message message) {
        // Same column layout and index rule as the SQLiteStatement variant, binding through
        // greenDAO's DatabaseStatement wrapper. It differs in the handling of a null chatUser, the
        // impressions count and a null impressionDate, so changes to one variant need checking
        // against the other.
        Boolean isBroadcastMessage = false;
        statement.clearBindings();

        String groupChatSender = message.getGroupChatSender();
        if (groupChatSender != null) {
            statement.bindString(1, groupChatSender);
        }
        String chatUser = message.getChatUser();
        // Here a null chat user is left unbound. The row then carries NULL, which the NOT NULL
        // constraint on CHAT_USER rejects when the statement runs.
        if (chatUser != null) {
            statement.bindString(2, chatUser);
        }

        String msgBody = message.getMsgBody();
        if (msgBody != null) {
            statement.bindString(3, msgBody);
        }
        String mid = message.getMid();
        if (mid != null) {
            // MID at bind index 4, as in the other variant.
            statement.bindString(4, mid);
        }
        String msgType = message.getMsgType();
        if (msgType != null) {
            statement.bindString(5, msgType);
        }
        String chatType = message.getChatType();
        if (chatType != null) {
            statement.bindString(6, chatType);
        }
        Boolean isSender = message.getIsSender();
        if (isSender != null) {
            // Nullable Boolean to 1 or 0. Null stays unbound and becomes NULL.
            statement.bindLong(7, isSender.booleanValue() ? 1L : 0L);
        }
        String msgTime = message.getMsgTime();
        if (msgTime != null) {
            statement.bindString(8, msgTime);
        }
        String status = message.getStatus();
        if (status != null) {
            statement.bindString(9, status);
        }
        String duration = message.getDuration();
        if (duration != null) {
            statement.bindString(10, duration);
        }
        String fileSize = message.getFileSize();
        if (fileSize != null) {
            statement.bindString(11, fileSize);
        }
        // 11: fileType
        String fileType = message.getFileType();
        if (fileType != null) {
            statement.bindString(12, fileType);
        }
        String fileUrl = message.getFileUrl();
        if (fileUrl != null) {
            statement.bindString(13, fileUrl);
        }
        Integer isUploading = message.getIsUploading();
        if (isUploading != null) {
            statement.bindLong(14, isUploading);
        }
        Integer isDownloaded = message.getIsDownloaded();
        if (isDownloaded != null) {
            statement.bindLong(15, isDownloaded);
        }
        String localPath = message.getLocalPath();
        if (localPath != null) {
            statement.bindString(16, localPath);
        }
        String thumbImage = message.getThumbImage();
        if (thumbImage != null) {
            statement.bindString(17, thumbImage);
        }
        String caption = message.getCaption();
        if (caption != null) {
            statement.bindString(18, caption);
        }
        String fileName = message.getFileName();
        if (fileName != null) {
            statement.bindString(19, fileName);
        }
        String progressStatus = message.getProgressStatus();
        if (progressStatus != null) {
            statement.bindString(20, progressStatus);
        }
        String dataTransferred = message.getDataTransferred();
        if (dataTransferred != null) {
            statement.bindString(21, dataTransferred);
        }
        Boolean isCarbon = message.getIsCarbon();
        if (isCarbon != null) {
            statement.bindLong(22, isCarbon.booleanValue() ? 1L : 0L);
        }
        Boolean favourite = message.getFavourite();
        if (favourite != null) {
            statement.bindLong(23, favourite.booleanValue() ? 1L : 0L);
        }
        String replyTo = message.getReplyTo();
        if (replyTo != null) {
            statement.bindString(24, replyTo);
        }
        Boolean isDeleted = message.getIsDeleted();
        if (isDeleted != null) {
            statement.bindLong(25, isDeleted.booleanValue() ? 1L : 0L);
        }
        // Primitive flags, always bound as 1 or 0.
        statement.bindLong(26, message.isMarkDeleted() ? 1L : 0L);
        statement.bindLong(27, message.isHeard() ? 1L : 0L);
        String msgText = message.getMsgText();
        if (msgText != null) {
            statement.bindString(28, msgText);
        }
        String isForwarded = message.isForwarded() ? "1" : "0";
        // Text "1" or "0" for the TEXT column IS_FORWARDED.
        statement.bindString(29, isForwarded);
        statement.bindLong(30, message.isUploadingCancelled() ? 1L : 0L);
        String mobileNumber = message.getMobileNumber();
        if (mobileNumber != null) {
            statement.bindString(31, mobileNumber);
        } else {
            // Null mobile number stored as "" so readEntity falls back to the JSON body.
            statement.bindString(31, "");
        }
        isBroadcastMessage = message.isBroadcastMessage();

        statement.bindLong(32, isBroadcastMessage ? 1L : 0L);

        String paymentStatus = message.getPaymentStatus();
        if (paymentStatus != null) {
            statement.bindString(33, paymentStatus);
        } else {
            // Null payment status stored as "".
            statement.bindString(33, "");
        }

        String original_media_path = message.getOriginalLocalPath();
        // Null or empty media paths, progress, signature and request id are left unbound, so they
        // are stored as NULL.
        if (original_media_path != null && !original_media_path.isEmpty()) {
            statement.bindString(34, original_media_path);
        }
        String compressed_media_path = message.getCompressedLocalPath();
        if (compressed_media_path != null && !compressed_media_path.isEmpty()) {
            statement.bindString(35, compressed_media_path);
        }
        String compression_progress = message.getCompressionProgress();
        if (compression_progress != null && !compression_progress.isEmpty()) {
            statement.bindString(36, compression_progress);
        }

        String signature = message.getSignature();
        if (signature != null && !signature.isEmpty()) {
            statement.bindString(37, signature);
        }

        String request_id = message.getRequestId();
        if (request_id != null && !request_id.isEmpty()) {
            statement.bindString(38, request_id);
        }

        Integer is_answered = message.isAnswered() ? 1 : 0;
        // Always bound as 0 or 1 from the primitive getter.
        statement.bindLong(39, is_answered);

        // Binds the count unboxed, with no null check in this variant.
        statement.bindLong(40, message.getImpressionsCount());

        String impressionDate = message.getImpressionDate();
        // Unlike the SQLiteStatement variant, a null date is stored as "" here and an empty date
        // is stored as given, so readEntity hands back "" rather than leaving the field unset.
        if (impressionDate != null) {
            statement.bindString(41, impressionDate);
        } else {
            statement.bindString(41, "");
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void attachEntity(Message message) {
        // After the base class has processed the entity, it gets the same session this DAO was
        // built with.
        super.attachEntity(message);
        message.__setDaoSession(daoSession);
    }

    /**
     * @inheritdoc
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is MID, ordinal 3, so it is read at offset+3; a NULL cell gives a null key.
        return cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Builds a new Message from a cursor row starting at offset. Ordinals 0–26 go to the
        // constructor in column order. NULL becomes null for the nullable fields, while
        // mark-deleted and heard become primitive false when NULL. For example, with offset 0 a
        // row whose IS_SENDER is 1 yields Boolean.TRUE, and one where it is NULL yields null.
        // CHAT_USER is read without an isNull check because the column is NOT NULL.
        Message message = new Message(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset
                + 0),
                cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : Boolean.valueOf(cursor.getShort
                        (offset + 6) != 0),
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10),
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11),
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12),
                cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13),
                cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14),
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15),
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16),
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17),
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18),
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19),
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20),
                cursor.isNull(offset + 21) ? null : Boolean.valueOf(cursor.getInt
                        (offset + 21) != 0),
                cursor.isNull(offset + 22) ? null : Boolean.valueOf(cursor.getInt
                        (offset + 22) != 0),
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23),
                cursor.isNull(offset + 24) ? null : Boolean.valueOf(cursor.getShort
                        (offset + 24) != 0),
                !cursor.isNull(offset + 25) && (cursor.getShort(offset + 25)) != 0,
                !cursor.isNull(offset + 26) && (cursor.getShort(offset + 26)) != 0);

        // From ordinal 27 on, values are applied through setters. A NULL cell skips the setter and
        // leaves whatever the constructor set.
        int index = offset + 27;// msgText
        if (!cursor.isNull(index)) {
            message.setMsgText(cursor.getString(index));

        }
        index = offset + 28;// IS_FORWARDED
        if (!cursor.isNull(index)) {
            boolean forwarded;
            String isForwarded = cursor.getString(index);
            // Only the text "1", compared ignoring case, counts as forwarded; "0" or any other
            // non-null text gives false.
            if(isForwarded!=null && isForwarded.equalsIgnoreCase("1")){
                forwarded =true ;
            }else {
                forwarded =false ;
            }
            message.setForwarded(forwarded);
        }
        index = offset + 29;// IS_UPLOADING_CANCELLED
        if (!cursor.isNull(index)) {
            // Any non-zero integer counts as cancelled.
            message.setUploadingCancelled(cursor.getInt(index) != 0);
        }
        index = offset + 30;//MOBILE_NUMBER
        if (!cursor.isNull(index)) {
            String mobileNum = cursor.getString(index);
            // An empty stored number, which bindValues writes for a null number, triggers a lookup
            // of the "mobile_number" key in MSG_BODY, which the constructor has already set from
            // ordinal 2. For example, MOBILE_NUMBER "" and body {"mobile_number":"12345"} set the
            // number to "12345". A missing key gives "" from optString and leaves the number
            // unset.
            if (mobileNum.isEmpty()) {
                // fall back to the number stored in the JSON body
                String msgbody = message.getMsgBody();
                if(msgbody!=null && !msgbody.isEmpty()) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(msgbody);
                        if (!object.optString("mobile_number").isEmpty()) {
                            mobileNum = object.optString("mobile_number");
                            message.setMobileNumber(mobileNum);
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON is logged and the mobile number stays
                        // unset; reading continues with the next column.
                        Logger2.logException(e);
                    }
                }

            } else {
                message.setMobileNumber(mobileNum);
            }
        }
        index = offset + 31;//IS_BROADCAST_MESSAGE
        if (!cursor.isNull(index)) {
            // Non-zero means broadcast.
            message.setIsBroadcastMessage(cursor.getInt(index) != 0);
        }

        index = offset + 32;//PAYMENT_STATUS
        if (!cursor.isNull(index)) {
            String paymentStatus = cursor.getString(index);
            // Stored "" comes back as "", since bindValues writes "" for a null status.
            message.setPaymentStatus(paymentStatus);

        }
        index = offset + 33;// original_local_Path
        if (!cursor.isNull(index)) {
            message.setOriginalLocalPath(cursor.getString(index));
        }
        index = offset + 34;// compressed_local_Path
        if (!cursor.isNull(index)) {
            message.setCompressedLocalPath(cursor.getString(index));
        }
        index = offset + 35;// compression_progress
        if (!cursor.isNull(index)) {
            message.setCompressionProgress(cursor.getString(index));
        }

        index = offset + 36;// signature
        if (!cursor.isNull(index)) {
            message.setSignature(cursor.getString(index));
        }

        index = offset + 37;// request_id
        if (!cursor.isNull(index)) {
            message.setRequestId(cursor.getString(index));
        }

        index = offset + 38;// is_answered
        if (!cursor.isNull(index)) {
            // Any non-zero value counts as answered.
            message.setIsAnswered(cursor.getInt(index) == 0 ? false : true);
        }
        index = offset + 39;// impressionsCount
        if (!cursor.isNull(index)) {
            // Restored only when the cell is not NULL; otherwise the constructor's value stands.
            message.setImpressionsCount(cursor.getInt(index));
        }
        index = offset + 40;// impressionDate
        if (!cursor.isNull(index)) {
            // An impression date is set when non-NULL, including "" written by the
            // DatabaseStatement variant.
            message.setImpressionDate(cursor.getString(index));
        }
        // The entity is returned without attachEntity; attaching is left to the AbstractDao load
        // path.
        return message;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor,
                           Message message, int offset) {
        // Refreshes an existing Message in place from a cursor row. For ordinals 0–23 every setter
        // is called, so a NULL clears any stale value to null. From ordinal 27 on, a NULL skips
        // the setter and the entity keeps its previous value.
        message.setGroupChatSender(cursor.isNull(offset + 0) ? null :
                cursor.getString(offset + 0));
        // Read without an isNull check because CHAT_USER is NOT NULL.
        message.setChatUser(cursor.getString(offset + 1));
        message.setMsgBody(cursor.isNull(offset + 2) ? null : cursor.getString
                (offset + 2));
        // Overwrites the key field with MID from offset+3.
        message.setMid(cursor.isNull(offset + 3) ? null : cursor.getString
                (offset + 3));
        message.setMsgType(cursor.isNull(offset + 4) ? null : cursor.getString
                (offset + 4));
        message.setChatType(cursor.isNull(offset + 5) ? null : cursor.getString
                (offset + 5));
        message.setIsSender(cursor.isNull(offset + 6) ? null : Boolean.valueOf
                (cursor.getShort(offset + 6) != 0));
        message.setMsgTime(cursor.isNull(offset + 7) ? null : cursor.getString
                (offset + 7));
        message.setStatus(cursor.isNull(offset + 8) ? null : cursor.getString
                (offset + 8));
        message.setDuration(cursor.isNull(offset + 9) ? null : cursor.getString
                (offset + 9));
        message.setFileSize(cursor.isNull(offset + 10) ? null : cursor.getString
                (offset + 10));

        // 11: fileType
        int index = offset + 11;

        message.setFileType(cursor.isNull(index) ? null : cursor.getString(index));
        message.setFileUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        message.setIsUploading(cursor.isNull(offset + 13) ? null : cursor
                .getInt(offset + 13));
        message.setIsDownloaded(cursor.isNull(offset + 14) ? null : cursor
                .getInt(offset + 14));
        message.setLocalPath(cursor.isNull(offset + 15) ? null : cursor
                .getString(offset + 15));

        message.setThumbImage(cursor.isNull(offset + 16) ? null : cursor
                .getString(offset + 16));
        message.setCaption(cursor.isNull(offset + 17) ? null : cursor
                .getString(offset + 17));
        message.setFileName(cursor.isNull(offset + 18) ? null : cursor
                .getString(offset + 18));
        message.setProgressStatus(cursor.isNull(offset + 19) ? null : cursor
                .getString(offset + 19));
        message.setDataTransferred(cursor.isNull(offset + 20) ? null : cursor
                .getString(offset + 20));
        message.setIsCarbon(cursor.isNull(offset + 21) ? null : Boolean.valueOf
                (cursor.getShort(offset + 21) != 0));

        message.setFavourite(cursor.isNull(offset + 22) ? null : Boolean.valueOf
                (cursor.getShort(offset + 22) != 0));
        message.setReplyTo(cursor.isNull(offset + 23) ? null : cursor
                .getString(offset + 23));

        // Here a NULL IS_DELETED becomes false, whereas readEntity(Cursor, int) produces null for
        // it.
        message.setIsDeleted(!cursor.isNull(offset + 24) && cursor
                .getShort(offset + 24) != 0);
        // In this variant mark-deleted and heard are true only for a stored 1, while the
        // new-entity path treats any non-zero value as true; NULL gives false.
        message.setMarkDeleted(!cursor.isNull(offset + 25) && cursor
                .getShort(offset + 25) == 1);
        message.setHeard(!cursor.isNull(offset + 26) && cursor
                .getShort(offset + 26) == 1);
        index = offset + 27;// msgText
        if (!cursor.isNull(index)) {
            message.setMsgText(cursor.getString(index));

        }
        index = offset + 28;// IS_FORWARDED
        if (!cursor.isNull(index)) {
            boolean forwarded;
            String isForwarded = cursor.getString(index);
            // Same rule as the new-entity path: only the text "1" marks the message as forwarded.
            if(isForwarded!=null && isForwarded.equalsIgnoreCase("1")){
                forwarded =true ;
            }else {
                forwarded =false ;
            }
            message.setForwarded(forwarded);
        }
        index = offset + 29;// IS_UPLOADING_CANCELLED
        if (!cursor.isNull(index)) {
            // Any non-zero integer means the upload was cancelled.
            message.setUploadingCancelled(cursor.getInt(index) != 0);
        }
        index = offset + 30;//MOBILE_NUMBER
        if (!cursor.isNull(index)) {
            String mobileNum = cursor.getString(index);
            // Same fallback as in the new-entity path, using the body set a few lines above from
            // ordinal 2.
            if (mobileNum.isEmpty()) {
                // fall back to the number stored in the JSON body
                String msgbody = message.getMsgBody();
                if(msgbody!=null && !msgbody.isEmpty()) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(msgbody);
                        if (!object.optString("mobile_number").isEmpty()) {
                            mobileNum = object.optString("mobile_number");
                            message.setMobileNumber(mobileNum);
                        }
                    } catch (JSONException e) {
                        // Invalid JSON is logged, the mobile number is left as it was, and the
                        // remaining columns are still read.
                        Logger2.logException(e);
                    }
                }

            } else {
                message.setMobileNumber(mobileNum);
            }

            // the remaining columns are only read when MOBILE_NUMBER is not null
            index = offset + 31;//IS_BROADCAST_MESSAGE
            if (!cursor.isNull(index)) {
                // Non-zero means broadcast.
                message.setIsBroadcastMessage(cursor.getInt(index) != 0);
            }
            index = offset + 32;//PAYMENT_STATUS
            if (!cursor.isNull(index)) {
                String paymentStatus = cursor.getString(index);
                message.setPaymentStatus(paymentStatus);

            }

            index = offset + 33;// original_local_Path
            if (!cursor.isNull(index)) {
                message.setOriginalLocalPath(cursor.getString(index));

            }
            index = offset + 34;// compressed_local_Path
            if (!cursor.isNull(index)) {
                message.setCompressedLocalPath(cursor.getString(index));

            }
            index = offset + 35;// compression_progress
            if (!cursor.isNull(index)) {
                message.setCompressionProgress(cursor.getString(index));
            }

            index = offset + 36;// signature
            if (!cursor.isNull(index)) {
                message.setSignature(cursor.getString(index));
            }

            index = offset + 37;// request_id
            if (!cursor.isNull(index)) {
                message.setRequestId(cursor.getString(index));
            }

            index = offset + 38;// is_answered
            if (!cursor.isNull(index)) {
                // Non-zero means answered.
                message.setIsAnswered(cursor.getInt(index) == 0 ? false : true);
            }
            index = offset + 39;// impressionsCount
            if (!cursor.isNull(index)) {
                message.setImpressionsCount(cursor.getInt(index));
            }
            index = offset + 40;// impressionDate
            if (!cursor.isNull(index)) {
                // Non-NULL dates, including "", are copied onto the entity.
                message.setImpressionDate(cursor.getString(index));
            }
        }

    }

    /**
     * Returning true lets AbstractDao's update and refresh paths accept Message entities.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected String updateKeyAfterInsert(Message message, long rowId) {
        // The key is the text MID rather than the SQLite rowid, so the rowId from the insert is
        // ignored and the entity's own mid serves as its key.
        return message.getMid();
    }

    /** @inheritdoc */
    @Override
    public String getKey(Message message) {
        // A null entity yields a null key instead of an exception.
        if (message != null) {
            return message.getMid();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(Message message) {
        // A Message without a mid counts as having no key.
        return message != null && message.getMid() != null;
    }

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property is built from the ordinal, the Java type, the entity property name, the
         * primary-key flag and the column name. The ordinal must equal the column's position in
         * getCreateTableSql, because queries and readEntity rely on the same numbering.
         */
        public final static Property GroupChatSender = new Property(0, String.class,
                "groupChatSender", false, "GROUP_CHAT_SENDER");
        public final static Property ChatUser = new Property(1, String.class, "chatUser", false,
                "CHAT_USER");
        public final static Property MsgBody = new Property(2, String.class, "msgBody", false,
                "MSG_BODY");
        /**
         * The only Property whose primary-key flag is true: MID.
         */
        public final static Property Mid = new Property(3, String.class, "mid", true, "MID");
        public final static Property MsgType = new Property(4, String.class, "msgType", false,
                "MSG_TYPE");
        public final static Property ChatType = new Property(5, String.class, "chatType", false,
                "CHAT_TYPE");
        public final static Property IsSender = new Property(6, Boolean.class, "isSender", false,
                "IS_SENDER");
        public final static Property MsgTime = new Property(7, String.class, "msgTime", false,
                "MSG_TIME");
        public final static Property Status = new Property(8, String.class, "status", false,
                "STATUS");
        public final static Property Duration = new Property(9, String.class, "duration", false,
                "DURATION");
        public final static Property FileSize = new Property(10, String.class, "fileSize", false,
                "FILE_SIZE");
        public final static Property FileType = new Property(11, String.class, "fileType", false,
                "FILE_TYPE");
        public final static Property FileUrl = new Property(12, String.class, "fileUrl", false,
                "FILE_URL");
        public final static Property IsUploading = new Property(13, Integer.class, "isUploading",
                false, "IS_UPLOADING");

        public final static Property IsDownloaded = new Property(14, Integer.class, "isDownloaded",
                false, "IS_DOWNLOADED");
        public final static Property LocalPath = new Property(15, String.class, "localPath", false,
                "LOCAL_PATH");
        public final static Property ThumbImage = new Property(16, String.class, "thumbImage",
                false, "THUMB_IMAGE");
        public final static Property Caption = new Property(17, String.class, "caption",
                false, "CAPTION");
        public final static Property FileName = new Property(18, String.class, "fileName", false,
                "FILE_NAME");
        public final static Property ProgressStatus = new Property(19, String.class, "progressStatus", false,
                "PROGRESS_STATUS");
        public final static Property DataTransferred = new Property(20, String.class, "dataTransferred", false,
                "DATA_TRANSFERRED");
        public final static Property IsCarbon = new Property(21, Boolean.class, "isCarbon", false,
                "IS_CARBON");
        public final static Property IsFavourite = new Property(22, Boolean.class, "isFavourite",
                false, "IS_FAVOURITE");
        public final static Property ReplyTo = new Property(23, String.class, "replyTo", false,
                "REPLY_TO");
        public final static Property IsDeleted = new Property(24, Boolean.class, "isDeleted",
                false, "IS_DELETED");
        /**
         * Declared with the primitive boolean type, unlike the boxed types used for the other
         * flags.
         */
        public final static Property IsMarkDeleted = new Property(25, boolean.class,
                "isMarkDeleted", false, "IS_MARK_DELETED");
        public final static Property IsHeard = new Property(26, Integer.class, "isHeard",
                false, "IS_HEARD");
        public final static Property MessageText = new Property(27, String.class, "msgText",
                false, "MSG_TEXT");
        /**
         * Declared as String to match the TEXT column, so query conditions on it compare against
         * the text "1" or "0".
         */
        public final static Property FORWARDED = new Property(28, String.class, "isForwarded",
                false, "IS_FORWARDED");
        public final static Property IS_UPLOADING_CANCELLED = new Property(29, Integer.class, "isUploadingCancelled",
                false, "IS_UPLOADING_CANCELLED");
        /**
         * Holds "" rather than NULL when written with a null number, so an "is null" query on this
         * column does not match those rows.
         */
        public final static Property MOBILE_NUMBER = new Property(30, String.class, "mobileNumber",
                false, "MOBILE_NUMBER");
        public final static Property IS_BROADCAST_MESSAGE = new Property(31, Integer.class, "isBroadcastMessage",
                false, "IS_BROADCAST_MESSAGE");
        /**
         * Holds "" rather than NULL when written with a null payment status.
         */
        public final static Property PAYMENT_STATUS = new Property(32, String.class, "paymentStatus",
                false, "PAYMENT_STATUS");
        public final static Property ORIGINAL_MEDIA_PATH = new Property(33, String.class, "originalMediaPath",
                false, "ORIGINAL_MEDIA_PATH");
        public final static Property COMPRESSED_MEDIA_PATH = new Property(34, String.class, "compressedMediaPath",
                false, "COMPRESSED_MEDIA_PATH");
        public final static Property COMPRESSION_PROGRESS = new Property(35, String.class, "compressionProgress",
                false, "COMPRESSION_PROGRESS");

        public final static Property SIGNATURE = new Property(36, String.class, "signature",
                false, "SIGNATURE");

        public final static Property REQUEST_ID = new Property(37, String.class, "request_id",
                false, "REQUEST_ID");

        public final static Property IS_ANSWERED = new Property(38, Integer.class, "is_answered",
                false, "IS_ANSWERED");

        public final static Property IMPRESSION_COUNT = new Property(39, Integer.class, "impressionCount",
                false, "IMPRESSION_COUNT");
        /**
         * Written as NULL or "" for a missing date depending on which bindValues variant stored
         * the row.
         */
        public static final Property IMPRESSION_DATE =new Property(40, String.class, "impressionDate",
                false, "IMPRESSION_DATE");
    }
}
