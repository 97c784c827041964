/*
 * Stores and queries channel messages through the greenDAO session from Core.INSTANCE, looking
 * rows up by the message id column rather than the integer primary key. getMessagesBefore,
 * getMessagesAfter and getRecent slice one channel's messages by CREATED_AT, while deleteExcept
 * and deleteAll clear a channel, optionally keeping listed message ids. upsert merges an incoming
 * message with the stored row, carrying over the key, the sender and a status that is not allowed
 * to move backward, then writes through update. setImpressionDate and setDbMessage serialize a
 * Message to JSON with the Gson from DbUtils and store it on the row, sharing this instance's
 * monitor.
 */
package app.contacts3;

import app.core.DaoSession;
import app.core.DbUtils;
import app.error.DebugLog;

import com.ixnenex.core.Core;
import com.ixnenex.dao.ChannelMessageDao;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.model.Message;
import com.ixnenex.utils.Logger;

import app.json.JsonUtils;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;

public class ChannelMessageRepository {
    private static final String TAG = "c";

    /**
     * With a non-empty list, rows whose message id is in the list survive; with a null or empty
     * list every row of the channel is deleted.
     */
    public void deleteExcept(String channelId, List<String> unreadMesageList) {
        final DeleteQuery<ChannelMessage> deleteQuery;
        if (unreadMesageList != null && unreadMesageList.size() > 0) {
            // The session is not null-checked and isDBDeleted is not consulted here, and
            // exceptions while building the query are not caught, only those from executing it.
            deleteQuery = Core.INSTANCE.getDaoSession().getChannelMessageDao().queryBuilder()
                    .where(ChannelMessageDao.Properties.CHANNEL_ID.eq(channelId),
                            ChannelMessageDao.Properties.CHAN_MESSAGE_ID.notIn(unreadMesageList))
                    .buildDelete();
        } else {
            deleteQuery = Core.INSTANCE.getDaoSession().getChannelMessageDao().queryBuilder()
                    .where(ChannelMessageDao.Properties.CHANNEL_ID.eq(channelId))
                    .buildDelete();
        }
        if (deleteQuery != null) {
            try {
                // The delete runs in SQL without removing already loaded entities from greenDAO's
                // identity scope, so objects fetched earlier can still be handed out from memory.
                deleteQuery.executeDeleteWithoutDetachingEntities();
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * A null id or missing session does nothing; when several rows share the id only the first
     * returned is deleted.
     */
    public void deleteByMessageId(String messageId) {
        final DaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null || messageId == null) {
            return;
        }
        try {
            List<ChannelMessage> storedMessages = daoSession.queryBuilder(ChannelMessage.class).where(ChannelMessageDao.Properties.CHAN_MESSAGE_ID.eq(messageId)).list();
            if (!storedMessages.isEmpty()) {
                ChannelMessage channelMessage = storedMessages.get(0);
                AbstractDao<ChannelMessage, Integer> dao = daoSession.getChannelMessageDao();
                if (dao != null) {
                    dao.delete(channelMessage);
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }

    }

    /**
     * If several rows share the id, the newest by CREATED_AT is returned; no match or any
     * exception, including a missing session, gives null.
     */
    public ChannelMessage findByMessageId(String messageId) {
        try {
            List<ChannelMessage> messages = Core.INSTANCE.getDaoSession()
                    .queryBuilder(ChannelMessage.class)
                    .where(ChannelMessageDao.Properties.CHAN_MESSAGE_ID.eq(messageId))
                    .orderDesc(ChannelMessageDao.Properties.CREATED_AT).list();
            if (messages != null && messages.size() > 0) {
                return messages.get(0);
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * Selects messages strictly later than date, minus the listed ids; greenDAO appends both
     * orderings, so rows come back newest first and the limit keeps the newest pageSize of them.
     */
    public List<ChannelMessage> getMessagesAfter(String channelId, String date, int pageSize, List<String> unreadMessages) {
        if (Core.INSTANCE.getDaoSession() == null || Core.INSTANCE.isDBDeleted()) {
            return null;
        }
        if (channelId != null && !channelId.isEmpty() && date != null && !date.isEmpty()) {
            if (unreadMessages != null && unreadMessages.size() > 0) {
                return Core.INSTANCE.getDaoSession().getChannelMessageDao().queryBuilder()
                        .where(ChannelMessageDao.Properties.CHANNEL_ID.eq(channelId))
                        .where(ChannelMessageDao.Properties.CREATED_AT.gt(date))
                        .where(ChannelMessageDao.Properties.CHAN_MESSAGE_ID.notIn(unreadMessages))
                        .orderDesc(ChannelMessageDao.Properties.CREATED_AT)
                        .limit(pageSize)
                        .orderAsc(ChannelMessageDao.Properties.CREATED_AT).list();
            } else {
                return Core.INSTANCE.getDaoSession().getChannelMessageDao().queryBuilder()
                        .where(ChannelMessageDao.Properties.CHANNEL_ID.eq(channelId))
                        .where(ChannelMessageDao.Properties.CREATED_AT.gt(date))
                        .orderDesc(ChannelMessageDao.Properties.CREATED_AT)
                        .limit(pageSize)
                        .orderAsc(ChannelMessageDao.Properties.CREATED_AT).list();
            }
        }
        return null;
    }

    /**
     * Uses le where getMessagesAfter uses gt, so a message stamped exactly at date falls in this
     * page only; for date T the two methods split the channel into at-or-before T and after T with
     * no overlap.
     */
    public List<ChannelMessage> getMessagesBefore(String channelId, String date, int pageSize, List<String> unreadMessages) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }
        final DaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null) {
            return null;
        }
        if (channelId != null && !channelId.isEmpty() && date != null && !date.isEmpty()) {
            if (daoSession.getChannelMessageDao() == null) {
                return null;
            }
            if (unreadMessages != null && unreadMessages.size() > 0) {
                return daoSession.getChannelMessageDao().queryBuilder()
                        .where(ChannelMessageDao.Properties.CHANNEL_ID.eq(channelId))
                        .where(ChannelMessageDao.Properties.CREATED_AT.le(date))
                        .where(ChannelMessageDao.Properties.CHAN_MESSAGE_ID.notIn(unreadMessages))
                        .orderDesc(ChannelMessageDao.Properties.CREATED_AT)
                        .limit(pageSize)
                        .orderAsc(ChannelMessageDao.Properties.CREATED_AT).list();
            } else {
                return daoSession.getChannelMessageDao().queryBuilder()
                        .where(ChannelMessageDao.Properties.CHANNEL_ID.eq(channelId))
                        .where(ChannelMessageDao.Properties.CREATED_AT.le(date))
                        .orderDesc(ChannelMessageDao.Properties.CREATED_AT)
                        .limit(pageSize)
                        .orderAsc(ChannelMessageDao.Properties.CREATED_AT).list();
            }
        }
        return null;
    }

    /**
     * A deleted database or missing session returns 0, which cannot be told apart from an empty
     * channel.
     */
    public long countByChannel(String channel) {
        if (Core.INSTANCE.isDBDeleted()) {
            Logger.debug(TAG, "-->db is deleted!!");
            return 0;
        }
        final DaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null) {
            return 0;
        }
        return daoSession.getChannelMessageDao().queryBuilder()
                .where(ChannelMessageDao.Properties.CHANNEL_ID.eq(channel))
                .count();
    }

    /**
     * A limit of 0 means 30; other values, negative ones included, go to the query unchanged, and
     * the result is newest first.
     */
    public List<ChannelMessage> getRecent(String channelId, int limit) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }
        if (limit == 0) {
            limit = 30;
        }
        // The session is used here without a null check, so a missing session throws to the
        // caller.
        QueryBuilder<ChannelMessage> qb = Core.INSTANCE.getDaoSession().getChannelMessageDao().queryBuilder();
        if (channelId != null && !channelId.isEmpty()) {
            return qb.where(ChannelMessageDao.Properties.CHANNEL_ID.eq(channelId))
                    .orderDesc(ChannelMessageDao.Properties.CREATED_AT)
                    .limit(limit).list();
        }
        return null;
    }

    /**
     * Matches the text anywhere in the precomputed SEARCH_KEY column, with no limit, newest first.
     */
    public List<ChannelMessage> search(String text) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }
        final DaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null) {
            return null;
        }
        final QueryBuilder<ChannelMessage> qb = daoSession.getChannelMessageDao().queryBuilder();

        String likePattern = "%" + text + "%";
        return qb.where(ChannelMessageDao.Properties.SEARCH_KEY.like(likePattern))
                .orderDesc(ChannelMessageDao.Properties.CREATED_AT).list();
    }

    /**
     * Always returns false, whether it inserted, updated or failed; callers cannot learn the
     * outcome from the result.
     */
    public boolean upsert(ChannelMessage messageVO) {
        try {
            if (messageVO != null && messageVO.getMessageId() != null && !messageVO.getMessageId().isEmpty()) {
                String id = messageVO.getMessageId();
                List<ChannelMessage> storedMessages = Core.INSTANCE.getDaoSession().queryBuilder(ChannelMessage.class).where(ChannelMessageDao.Properties.CHAN_MESSAGE_ID.eq(id)).list();
                if (storedMessages == null || storedMessages.size() == 0) {
                    try {
                        Logger.debug(TAG, "-->inserting channel message id=" + messageVO.getMessageId());
                        Core.INSTANCE.getDaoSession().getChannelMessageDao().insert(messageVO);
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                } else {
                    ChannelMessage storedMessage = storedMessages.get(0);
                    if (storedMessage != null) {
                        // update finds the row by primary key, so an incoming object without one
                        // borrows the stored key; otherwise the write would fail and only be
                        // logged.
                        if (messageVO.getId() == null) messageVO.setId(storedMessage.getId());
                        String dbStatus = storedMessage.getStatus();
                        String dbSender = storedMessage.getSender();
                        // A non-empty stored sender overrides whatever sender the incoming message
                        // carries.
                        if (dbSender != null && !dbSender.isEmpty()) {
                            messageVO.setSender(dbSender);
                        }
                        // Status merge when the stored status is numeric: stored 1 forces "1";
                        // stored above 1 is kept when the incoming status is missing, non-numeric
                        // or negative, e.g. stored "3" with incoming "-1" stays "3", while
                        // incoming "2" is taken; stored 0, negative or non-numeric leaves the
                        // incoming status as is.
                        if (JsonUtils.isNumeric(dbStatus)) {
                            final int intDBStatus = Integer.parseInt(dbStatus);
                            if (intDBStatus == 1) {
                                messageVO.setStatus("1");
                            } else if (intDBStatus > 0) {
                                String newStatus = messageVO.getStatus();
                                if (newStatus == null || newStatus.isEmpty() || !JsonUtils.isNumeric(newStatus)) {
                                    messageVO.setStatus(dbStatus);
                                } else if (Integer.parseInt(newStatus) < 0) {
                                    messageVO.setStatus(dbStatus);
                                }
                            }

                        }
                    }
                    // The write happens even when the stored row is null, using the incoming
                    // object unchanged.
                    update(messageVO);
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return false;
    }

    public void update(ChannelMessage message) {
        if (Core.INSTANCE.isDBDeleted()) {
            Logger.debug(TAG, "-->db is deleted!!");
            return;
        }
        if (message == null) {
            Logger.debug(TAG, "-->channel message is null!!");
            return;
        }
        try {
            Core.INSTANCE.getDaoSession().getChannelMessageDao().update(message);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Decodes the stored Message, sets its impression date, re-encodes it to JSON and writes the
     * row; if encoding fails the row is still written with its previous JSON.
     */
    public synchronized void setImpressionDate(String messageId, String timestamp) {
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }
        final ChannelMessage cMessage = findByMessageId(messageId);
        if (cMessage == null) {
            return;
        }
        final Message message = cMessage.getDatabaseMessage();
        if (message != null) {
            message.setImpressionDate(timestamp);
            try {
                final String objectToJson = DbUtils.createGson().toJson(message);
                cMessage.setDBMessage(objectToJson);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
            update(cMessage);
        }
    }

    /**
     * cMessage must be non-null; a null throws inside the try and then update only logs it as
     * null.
     */
    public synchronized void setDbMessage(ChannelMessage cMessage, Message message) {
        // As in setImpressionDate, the row is written even when serialization fails, so it keeps
        // whatever JSON it held before.
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }
        try {
            final String objectToJson = DbUtils.createGson().toJson(message);
            cMessage.setDBMessage(objectToJson);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        update(cMessage);
    }

    /**
     * Passing null picks deleteExcept's branch that removes every row of the channel.
     */
    public void deleteAll(String channelId) {
        deleteExcept(channelId, null);
    }

    /**
     * Any exception inside findByMessageId is logged there and counts here as not existing.
     */
    public boolean exists(String messageId) {
        return findByMessageId(messageId) != null;
    }

}
