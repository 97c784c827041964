package app.contacts3;

import android.util.Pair;

import app.error.DebugLog;
import com.ixnenex.core.Core;
import com.ixnenex.dao.RecentDao;
import com.ixnenex.dao.RosterDao;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;

import java.util.Date;
import java.util.List;

import app.json.JsonUtils;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONObject;

public class RecentChatManager {

    private final String tag = RecentChatManager.class.getSimpleName();

    public synchronized void insertSecurityMessage(Recent recentEntity) {
        MessageRepository msgRepo = DatabaseHub.messageRepository;
        msgRepo.deleteSecurityMessages(recentEntity.getJid());
        List<Message> msgList = msgRepo.getMessagesOfType(recentEntity.getJid(), "chat_security_message");
        Message latestMessage = null;
        if (msgList != null && msgList.size() > 0) {
            for (int i = 0, l = msgList.size(); i < l; i++) {
                Message tempMessage = msgList.get(i);
                String tempMessagetype = tempMessage.getMsgType();
                if (tempMessagetype != null &&
                        !tempMessagetype.equalsIgnoreCase("chat_security_message")) {
                    latestMessage = tempMessage;
                    break;
                }
            }
        }

        Message message = new Message(Core.INSTANCE.getMessageId());
        message.setMsgType("chat_security_message");
        message.setIsSender(true);
        message.setGroupChatSender(Core.INSTANCE.getJID());
        message.setChatUser(recentEntity.getJid());
        // The security notice is placed one minute before the found message
        if (latestMessage != null)
            message.setMsgTime(String.valueOf(Long.parseLong(latestMessage.getMsgTime()) - 60 * 1000));
        else
            message.setMsgTime(DateHelper.getStartOfDayTimestamp());
        message.setChatType(recentEntity.getChatType());
        DatabaseHub.messageRepository.insertMessage(message);
    }

    public void archiveAll() {
        if (Core.INSTANCE.isDBDeleted())
            return;

        List<Recent> recents = getRecents();

        for (Recent recent : recents) {
            if (recent.getArchived() != null && recent.getArchived() == -1)
                continue;

            recent.setArchived(1);
            saveRecent(recent);
        }
    }

    public void archiveChat(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return;

        Recent chat = findRecent(jid);

        if (chat != null) {
            chat.setArchived(1);
            saveRecent(chat);
        }
    }

    public void clearLastMessage(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return;

        Recent chat = findRecent(jid);

        if (chat != null) {
            chat.setLastMessage("");
            saveRecent(chat);
        }
    }


    public void markAsRead(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return;

        Recent chat = findRecentByJid(jid);

        if (chat != null) {
            chat.setUnReadCount(0);
            Core.INSTANCE.getDaoSession().update(chat);
        }
    }

    public void deleteChat(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return;

        Recent chat = findRecent(jid);
        if (chat != null && Core.INSTANCE.getDaoSession() != null && Core.INSTANCE.getDaoSession().getRecentDao() != null) {
            try {
                Core.INSTANCE.getDaoSession().getRecentDao().delete(chat);
            } catch (Exception e) {
                DebugLog.logError(e);
                Logger.logError(tag, "-->Unable to delete:" + jid);
            }
        } else {
            Logger.logError(tag, "-->Unable to delete:" + jid);
        }
    }

    public List<Recent> getRecentsByChatType(String chatType) {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        if (Core.INSTANCE.getDaoSession() == null)
            return null;

        AbstractDao<Recent, Long> recentDao = Core.INSTANCE.getDaoSession().getRecentDao();
        if (recentDao == null)
            return null;

        QueryBuilder<Recent> queryBuilder = recentDao.queryBuilder();
        if (queryBuilder == null)
            return null;

        if (chatType != null)
            queryBuilder = queryBuilder.where(RecentDao.Properties.CHAT_TYPE.eq(chatType));

        return queryBuilder.orderDesc(RecentDao.Properties.Id).list();
    }

    public List<Recent> getArchivedRecents() {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        return Core.INSTANCE.getDaoSession().getRecentDao().queryBuilder().where(RecentDao.Properties.Archived.eq(1)).orderDesc(RecentDao.Properties.Id).list();
    }

    synchronized public Recent getChat(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return null;
        try {
            Recent chat = findRecent(jid);
            if (chat != null) {
                return chat;
            }
        } catch (Exception e) {
            Logger.logError(tag, "Exception in getChat!");
            DebugLog.logError(e);
        }
        return null;
    }

    synchronized public String getChatCreationDate(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return null;
        try {
            Recent chat = findRecent(jid);
            if (chat != null) {
                return chat.getCreationDate();
            }
        } catch (Exception e) {
            Logger.logError(tag, "Exception in getChatCreationDate!");
            DebugLog.logError(e);
        }
        return null;
    }

    public String getChatCreator(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return null;
        try {
            Recent chat = findRecent(jid);
            if (chat != null) {
                return chat.getCreator();
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    public List<Recent> getGroupChats() {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        QueryBuilder<Recent> queryBuilder = Core.INSTANCE.getDaoSession().getRecentDao().queryBuilder();
        queryBuilder.join(RecentDao.Properties.Jid, Roster.class, RosterDao.Properties.Jid).where(RosterDao.Properties.RosterType.eq("groupchat"));
        queryBuilder.orderDesc(RecentDao.Properties.Id);
        return queryBuilder.list();
    }

    public Recent findRecent(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        if (Core.INSTANCE.getDaoSession() == null) {
            Logger.logError(tag, "Lena-->null DaoSession!!");
            return null;
        }
        if (Core.INSTANCE.getDaoSession().getRecentDao() == null) {
            Logger.logError(tag, "Lena-->null RecentDao!!");
            return null;
        }
        if (jid == null) {
            Logger.logError(tag, "Lena-->null chatJid!!");
            return null;
        }

        Pair<String, String> pair = MessageHelper.toChatPair(jid);
        String userBareJid = pair.first;
        String userJid = pair.second;
        QueryBuilder<Recent> queryBuilder = Core.INSTANCE.getDaoSession().getRecentDao().queryBuilder();
        queryBuilder = queryBuilder.whereOr(RecentDao.Properties.Jid.eq(userJid), RecentDao.Properties.Jid.eq(userBareJid));
        List<Recent> recentChats = queryBuilder.list();
        if (recentChats != null && recentChats.size() > 0)
            return recentChats.get(0);
        return null;
    }

    public Recent findRecentByJid(String jid) {
        if (Core.INSTANCE.getDaoSession() == null)
            return null;

        if (Core.INSTANCE.isDBDeleted())
            return null;

        if (!Core.INSTANCE.isDBOpened()) return null;

        Query<Recent> query = Core.INSTANCE.getDaoSession().queryBuilder(Recent.class).where(RecentDao.Properties.Jid.eq(jid)).build();

        List<Recent> list = query.list();
        if (!ListUtils.isListEmpty(list))
            return list.get(0);
        else
            return null;
    }

    public List<Recent> getAllRecents() {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        try {
            if (Core.INSTANCE.getDaoSession() != null && Core.INSTANCE.getDaoSession().getRecentDao() != null) {
                return Core.INSTANCE.getDaoSession().getRecentDao().queryBuilder().orderDesc(RecentDao.Properties.Id).list();
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return null;
    }

    public List<Recent> getUnreadRecents() {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        if (Core.INSTANCE.getDaoSession() != null) {
            return Core.INSTANCE.getDaoSession().queryBuilder(Recent.class).where(RecentDao.Properties.UnReadCount.ge(1)).list();
        }
        return null;
    }

    public synchronized boolean hasChat(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return false;

        try {
            Pair<String, String> pair = MessageHelper.toChatPair(jid);
            String bareJid = pair.first;
            String userJid = pair.second;

            long count = Core.INSTANCE.getDaoSession().queryBuilder(Recent.class).whereOr(RecentDao.Properties.Jid.eq(jid),
                    RecentDao.Properties.Jid.eq(bareJid), RecentDao.Properties.Jid.eq(userJid)).count();
            if (count > 0)
                return true;
        } catch (Exception e) {
            Logger.logError(tag, "Exception in getChat!");
            DebugLog.logError(e);
        }
        return false;
    }

    public synchronized void updateCreationDate(String jid, String creationDate) {
        if (Core.INSTANCE.isDBDeleted())
            return;

        Recent recent = findRecent(jid);
        if (recent != null) {
            recent.setCreationDate(creationDate);
            saveRecent(recent);
        }
    }

    public synchronized Recent addRecentWithDate(String msgId, String jid, String chatType, int unReadCount, String lastMessage, Date time) {

        if (Core.INSTANCE.isDBDeleted())
            return null;

        boolean isDBOpened = Core.INSTANCE.isDBOpened();
        boolean isDBReady = Core.INSTANCE.isDBReady();
        Logger.debug("app_vns", "isDBOpened=" + isDBOpened);
        Logger.debug("app_vns", "isDBReady=" + isDBReady);

        Recent recent = null;
        try {
            Pair<String, String> pair = MessageHelper.buildJidPair(jid, chatType);

            jid = pair.first;
            String userJid = pair.second;

            List<Recent> list = Core.INSTANCE.getDaoSession().queryBuilder(Recent.class).whereOr(RecentDao.Properties.Jid.eq(jid),
                    RecentDao.Properties.Jid.eq(userJid), RecentDao.Properties.Jid.eq(MessageHelper.stripDomain(jid))).list();

            String newLastMessage = null;
            Recent existedRecent = null;

            if (!list.isEmpty()) {
                existedRecent = list.get(0);
                Recent previousRecent = list.get(0);
                newLastMessage = previousRecent.getLastMessage();

                unReadCount += previousRecent.getUnReadCount();
                Core.INSTANCE.getDaoSession().getRecentDao().deleteInTx(list);
            }

            recent = new Recent();
            recent.setMid(msgId);
            recent.setJid(jid);
            recent.setArchived(0);
            recent.setUnReadCount(unReadCount);
            recent.setChatType(chatType);

            if (existedRecent != null) {
                recent.setCreator(existedRecent.getCreator());
                recent.setCreationDate(existedRecent.getCreationDate());
            } else if (time != null) {
                String messageTime = DateHelper.formatDate(time, "yyyy-MM-dd HH:mm:ss");
                recent.setCreationDate(messageTime);
            }

            int newMessage = 0;

            if (lastMessage != null && !lastMessage.isEmpty()) {
                JSONObject jo = JsonUtils.toJsonObject(lastMessage);
                if (jo != null) {
                    if (!jo.optString("msgType").equalsIgnoreCase("chat_security_message"))
                        newMessage = 1;
                    if (jo.optString("msgType").equalsIgnoreCase("event_message")) {
                        String eventMessage = jo.optString("event_message");
                        if (!eventMessage.isEmpty()) {
                            JSONObject joEvent = JsonUtils.toJsonObject(eventMessage);
                            if (joEvent != null) {
                                if (joEvent.optString("event_type").equalsIgnoreCase("event_attendance"))
                                    newMessage = 0;
                            }
                        }
                    }
                }
            }
            if (newMessage != 0)
                recent.setLastMessage(lastMessage);
            else
                recent.setLastMessage(newLastMessage);

            Core.INSTANCE.getDaoSession().insert(recent);

            //Insert Security Message
            if (list.isEmpty())
                insertSecurityMessage(recent);

        } catch (Exception e) {
            Logger.logStackTrace(e);
        }

        return recent;
    }

    public void saveRecent(Recent recent) {
        if (Core.INSTANCE.isDBDeleted())
            return;

        Pair<String, String> pair = MessageHelper.toChatPair(recent.getJid());
        String jid = pair.first;
        recent.setJid(jid);
        Core.INSTANCE.getDaoSession().getRecentDao().update(recent);
    }

    public synchronized void updateRecent(String msgId, String jid, String chatType, int mailStatus, int unReadCount, boolean isDeleted) {
        updateRecentDetails(msgId, jid, chatType, null, null, null, mailStatus, unReadCount, isDeleted);
    }

    public synchronized void updateRecentWithArchive(String msgId, String jid, String chatType, int archived, int unReadCount, boolean forceArchive, boolean keepLastMessage) {
        updateRecentFull(msgId, jid, chatType, null, null, null, archived, unReadCount, forceArchive, keepLastMessage);
    }

    public synchronized void updateRecentDetails(String msgId, String jid, String chatType, String lastMessage, String creationDate, String creator, int archived, int unReadCount, boolean forceArchive) {
        updateRecentFull(msgId, jid, chatType, lastMessage, creationDate, creator, archived, unReadCount, forceArchive, true);
    }

    public synchronized void updateRecentFull(String msgId, String jid, String chatType, String lastMessage, String creationDate, String creator, int archived, int unReadCount, boolean forceArchive, boolean keepLastMessage) {
        if (Core.INSTANCE.isDBDeleted())
            return;

        try {
            Pair<String, String> pair = MessageHelper.buildJidPair(jid, chatType);

            jid = pair.first;
            String userJid = pair.second;

            List<Recent> list = Core.INSTANCE.getDaoSession().queryBuilder(Recent.class).whereOr(RecentDao.Properties.Jid.eq(userJid),
                    RecentDao.Properties.Jid.eq(jid), RecentDao.Properties.Jid.eq(MessageHelper.stripDomain(jid))).list();

            Recent existedRecent = null;

            if (!list.isEmpty()) {
                Recent previousRecent = list.get(0);
                existedRecent = list.get(0);
                unReadCount += previousRecent.getUnReadCount();
                Core.INSTANCE.getDaoSession().getRecentDao().deleteInTx(list);

                if (!forceArchive)
                    archived = list.get(0).getArchived();
            }

            if (lastMessage == null && keepLastMessage && existedRecent != null)
                lastMessage = existedRecent.getLastMessage();

            Recent recent = new Recent();
            recent.setMid(msgId);
            recent.setJid(jid);
            recent.setArchived(archived);
            recent.setUnReadCount(unReadCount);
            recent.setChatType(chatType);

            if (lastMessage != null)
                recent.setLastMessage(lastMessage);

            if (creationDate != null)
                recent.setCreationDate(creationDate);

            if (creator != null)
                recent.setCreator(creator);
            else if (existedRecent != null && existedRecent.getCreator() != null)
                recent.setCreator(existedRecent.getCreator());

            Core.INSTANCE.getDaoSession().insert(recent);

            //Insert Security Message
            if (list.isEmpty())
                insertSecurityMessage(recent);

        } catch (Exception e) {
            Logger.logStackTrace(e);
        }
    }

    public List<Recent> getRecents() {
        return getRecentsByChatType(null);
    }

    public synchronized Recent addRecent(String msgId, String jid, String chatType, int unReadCount, String lastMessage) {
        return addRecentWithDate(msgId, jid, chatType, unReadCount, lastMessage, null);
    }
}
