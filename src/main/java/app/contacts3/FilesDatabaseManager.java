/*
 * Keeps a local table of DbFileMessage rows that mirror chat messages of type file, keyed by mid
 * and grouped by chat user. saveFileMessage and insertFileMessage create or refresh rows from
 * Message objects. No method here deletes rows: deleting only sets one of two flags, deleted or
 * mark-deleted. The download queries count or page through a conversation's downloaded files and
 * exclude rows with either flag set. All access goes through the shared Core.INSTANCE DAO session.
 */
package app.contacts3;

import com.ixnenex.core.Core;
import com.ixnenex.dao.FilesDao;
import com.ixnenex.model.DbFileMessage;
import com.ixnenex.model.Message;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MessageHelper;

import java.util.Date;
import java.util.List;

import app.core.DaoSession;
import app.error.DebugLog;
import org.greenrobot.greendao.query.QueryBuilder;

public class FilesDatabaseManager {
    /**
     * Sets the deleted flag on every file row whose mid is in the list. mids must be non-null, and
     * an empty list skips the query. The separate mark-deleted flag is set by
     * markFilesMarkDeleted.
     */
    public void markFilesDeleted(List<String> mids) {
        if (!mids.isEmpty()) {
            DaoSession session = Core.INSTANCE.getDaoSession();
            List<DbFileMessage> fileMessageList =
                    session.queryBuilder(DbFileMessage.class).
                            where(FilesDao.Properties.Mid.in(mids)).
                            list();

            if (!fileMessageList.isEmpty()) {
                for (DbFileMessage fileEntity : fileMessageList) {
                    fileEntity.setDeleted(true);
                    session.getFilesDao().update(fileEntity);
                }
            }
        }
    }

    /**
     * Flags a chat's files as deleted, matched by chat user. Ids without mix also match the
     * stripDomain result at each of the two stream hosts; ids containing mix match only exactly.
     * Rows already flagged deleted are not loaded.
     */
    public void markChatFilesDeleted(String messageId) {
        if (messageId == null) {
            return;
        }

        List<DbFileMessage> dbFileMessages = null;
        if (!messageId.contains("mix")) {
            String strippedMessageId = MessageHelper.stripDomain(messageId);
            if (strippedMessageId != null) {
                String primaryMessageId = strippedMessageId + "@" + ApiUrls.kcaStreamHost;
                String secondaryMessageId = strippedMessageId + "@" + ApiUrls.hrcStreamHost;
                QueryBuilder queryBuilder = Core.INSTANCE.getDaoSession().queryBuilder(DbFileMessage.class);
                dbFileMessages =
                        queryBuilder.whereOr(FilesDao.Properties.ChatUser.eq(messageId),
                                FilesDao.Properties.ChatUser.eq(primaryMessageId),
                                FilesDao.Properties.ChatUser.eq(secondaryMessageId)).
                                where(FilesDao.Properties.IsDeleted.eq(false)).
                                list();
            }
        } else {
            dbFileMessages = Core.INSTANCE.getDaoSession().
                    queryBuilder(DbFileMessage.class).
                    where(FilesDao.Properties.ChatUser.eq(messageId)).
                    where(FilesDao.Properties.IsDeleted.eq(false)).list();
        }

        if (dbFileMessages != null && !dbFileMessages.isEmpty()) {
            for (DbFileMessage fileEntity : dbFileMessages) {
                fileEntity.setDeleted(true);
                Core.INSTANCE.getDaoSession().getFilesDao().update(fileEntity);
            }
        }

    }

    /**
     * Returns the first file row for the mid, or null. There is no deleted-database check or
     * exception handling here.
     */
    public DbFileMessage findFileByMid(String mid) {
        List<DbFileMessage> fileMessageList = Core.INSTANCE.getDaoSession().
                queryBuilder(DbFileMessage.class).
                where(FilesDao.Properties.Mid.eq(mid)).
                list();

        if (fileMessageList != null && !fileMessageList.isEmpty()) {
            return fileMessageList.get(0);
        }

        return null;
    }

    /**
     * Number of the conversation's downloaded files that have neither delete flag set, with
     * IsDownloaded compared to the integer 1. The rows are loaded as a list and only its size is
     * returned, so the ordering does not change the result. A null conversation gives 0.
     */
    public int countDownloadedFiles(String conversation) {
        if (conversation == null) {
            return 0;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();
        QueryBuilder<DbFileMessage> queryBuilder = session.getFilesDao().queryBuilder().
                where(FilesDao.Properties.IsDeleted.notEq(true),
                        (FilesDao.Properties.IsMarkDeleted).notEq(true)).
                where(FilesDao.Properties.IsDownloaded.eq(1)).
                where(FilesDao.Properties.ChatUser.eq(conversation));

        List<DbFileMessage> fileMessageList = null;

        fileMessageList = queryBuilder.
                orderDesc(FilesDao.Properties.MsgTime).
                orderAsc(FilesDao.Properties.MsgTime).
                list();

        return fileMessageList.size();
    }

    /**
     * Loads one page of a conversation's downloaded, undeleted files: at most imagesPerPage rows
     * whose message time is at or before dateTime and whose mid is not in mids. dateTime must be
     * non-null because its getTime is read. A null conversation returns null.
     */
    public List<DbFileMessage> getDownloadedFilesBefore(String conversation,
                                                        Date dateTime,
                                                        List<String> mids,
                                                        int imagesPerPage) {
        if (conversation == null) {
            return null;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();
        QueryBuilder<DbFileMessage> queryBuilder = session.getFilesDao().queryBuilder().
                where(FilesDao.Properties.IsDeleted.notEq(true),
                        (FilesDao.Properties.IsMarkDeleted).notEq(true)).
                where(FilesDao.Properties.IsDownloaded.eq(1)).
                where(FilesDao.Properties.ChatUser.eq(conversation));

        List<DbFileMessage> fileMessageList = null;

        fileMessageList = queryBuilder.
                where(FilesDao.Properties.MsgTime.le(dateTime.getTime()),
                        FilesDao.Properties.Mid.notIn(mids)).
                orderDesc(FilesDao.Properties.MsgTime).
                limit(imagesPerPage).
                orderAsc(FilesDao.Properties.MsgTime).
                list();

        return fileMessageList;
    }


    /**
     * Only messages whose type is file, in any letter case, are stored. insertOrReplace overwrites
     * a row with the same key, and failures are logged.
     */
    public void insertFileMessage(Message message) {
        if (message != null && message.getMsgType() != null) {
            if (message.getMsgType().equalsIgnoreCase("file")) {
                DbFileMessage fileMessage = new DbFileMessage(message);
                DaoSession session = Core.INSTANCE.getDaoSession();
                if (session != null) {
                    if (session.getFilesDao() != null) {
                        try {
                            session.getFilesDao().insertOrReplace(fileMessage);
                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }
                    }

                }
            }
        }
    }

    /**
     * Sets the mark-deleted flag, not the deleted flag, on each row whose mid is in the list.
     * Either flag hides a file from the download queries.
     */
    public void markFilesMarkDeleted(List<String> mids) {
        if (!mids.isEmpty()) {
            DaoSession session = Core.INSTANCE.getDaoSession();
            List<DbFileMessage> fileMessageList =
                    session.queryBuilder(DbFileMessage.class).
                            where(FilesDao.Properties.Mid.in(mids)).
                            list();

            if (!fileMessageList.isEmpty()) {
                for (DbFileMessage fileEntity : fileMessageList) {
                    fileEntity.setMarkDeleted(true);
                    session.getFilesDao().update(fileEntity);
                }
            }
        }
    }

    /**
     * Upserts by mid. An existing row is refreshed from the message through updateFrom and then
     * updated; otherwise insertFileMessage builds and stores a new row. Messages whose type is not
     * file are ignored.
     */
    public void saveFileMessage(Message fileMessage) {
        if (fileMessage != null && fileMessage.getMsgType() != null) {
            if (fileMessage.getMsgType().equalsIgnoreCase("file")) {
                DaoSession session = Core.INSTANCE.getDaoSession();
                List<DbFileMessage> dbFileMessageList =
                        session.queryBuilder(DbFileMessage.class).
                                where(FilesDao.Properties.Mid.eq(fileMessage.
                                        getMid())).
                                list();
                if (dbFileMessageList != null && !dbFileMessageList.isEmpty()) {
                    DbFileMessage fileMessageEntity =
                            dbFileMessageList.get(0);
                    fileMessageEntity = fileMessageEntity.updateFrom(fileMessage);
                    // The session is fetched again and null-checked before the write, and a
                    // failing update is logged, not thrown.
                    session = Core.INSTANCE.getDaoSession();
                    if (session != null) {
                        if (session.getFilesDao() != null) {
                            try {
                                session.getFilesDao().update(fileMessageEntity);
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                        }

                    }
                } else {
                    insertFileMessage(fileMessage);
                }
            }
        }
    }
}
