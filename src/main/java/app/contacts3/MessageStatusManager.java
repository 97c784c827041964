/*
 * Tracks delivery state per recipient in MsgStatus rows and folds it into the status stored on
 * each Message through DatabaseHub.messageRepository. An incoming receipt enters at changeStatus,
 * which finds the row for a message and recipient. updateStatus then compares the request with the
 * message's current status and fills the received, seen or ack time, and updateMessageStatus saves
 * the row and rewrites the message status. Rows that share a broadcastMsgId are counted to give
 * their parent a common status. Each database method first checks Core.INSTANCE.isDBDeleted and
 * then returns zero, null or nothing.
 */
package app.contacts3;

import android.text.TextUtils;

import com.ixnenex.core.Core;
import com.ixnenex.dao.MsgStatusDao;
import com.ixnenex.model.Message;
import com.ixnenex.model.MsgStatus;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class MessageStatusManager {

    /**
     * The four counters differ only in which time column must be non-null, and countTotal requires
     * none; that is what makes the equality tests in computeBroadcastStatus meaningful.
     */
    private static long countAcked(String broadcastMsgId) {
        if (Core.INSTANCE.isDBDeleted()) return 0L;

        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession()
                .queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.BroadcastMsgId.eq(broadcastMsgId),
                        MsgStatusDao.Properties.AckTime.isNotNull());
        return qb.count();
    }

    private static long countReceived(String broadcastMsgId) {
        if (Core.INSTANCE.isDBDeleted()) return 0L;

        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession()
                .queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.BroadcastMsgId.eq(broadcastMsgId),
                        MsgStatusDao.Properties.ReceivedTime.isNotNull());
        return qb.count();
    }

    public static long countTotal(String broadcastMsgId) {
        if (Core.INSTANCE.isDBDeleted()) return 0L;

        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession()
                .queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.BroadcastMsgId.eq(broadcastMsgId));
        return qb.count();
    }

    private static long countSeen(String broadcastMsgId) {
        if (Core.INSTANCE.isDBDeleted()) return 0L;

        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession()
                .queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.BroadcastMsgId.eq(broadcastMsgId),
                        MsgStatusDao.Properties.SeenTime.isNotNull());
        return qb.count();
    }


    /**
     * The seen time is written only once. For a chat whose message status is not D, the received
     * time is also set to this time, overwriting any earlier value, so a seen receipt that arrives
     * first also fills the received time.
     */
    private void handleSeen(String messageStatus, String time, MsgStatus msgStatus,
                            Message message) {
        if (Core.INSTANCE.isDBDeleted()) {
            Logger.debug("vns_seen", "handleSeenStatus:isDBDeleted");
            return;
        }
        String status = StringHelper.trimOrEmpty(message.getStatus());
        // Received timestamp is only set here for single chats
        if (message.getChatType().equals("chat")
                && !status.equals("D")) {
            msgStatus.setReceivedTime(time);
        }
        if (TextUtils.isEmpty(msgStatus.getSeenTime())) {
            msgStatus.setSeenTime(time);
        }
        updateMessageStatus(message, msgStatus, messageStatus);
    }


    /**
     * A row with no broadcast id has no parent to recount.
     */
    private static void refreshBroadcast(String broadcastMsgId) {
        if (Core.INSTANCE.isDBDeleted()) return;

        if (!TextUtils.isEmpty(broadcastMsgId)) {
            computeBroadcastStatus(broadcastMsgId);
        }
    }

    /**
     * Worked example: 5 rows with 3 seen, 5 received and 5 acked fail the seen test and pass the
     * received one, so the parent becomes D. With 4 of 5 acked and fewer received or seen, no test
     * matches and the stored status is kept. With no rows every count is 0, so S is written.
     */
    private static void computeBroadcastStatus(String id) {
        if (Core.INSTANCE.isDBDeleted()) return;

        int numberOfMessages = (int) countTotal(id);
        int numberOfSeen = (int) countSeen(id);
        int numberOfDelivered = (int) countReceived(id);
        int numberOfAcked = (int) countAcked(id);

        String messageStatus = "";

        // Highest status that every recipient has reached
        if (numberOfMessages == numberOfSeen) {
            messageStatus = "S";
        } else if (numberOfMessages == numberOfDelivered) {
            messageStatus = "D";
        } else if (numberOfMessages == numberOfAcked) {
            messageStatus = "A";
        }

        // An empty result leaves the parent's stored status as it was.
        if (!TextUtils.isEmpty(messageStatus))
            DatabaseHub.messageRepository.updateMessageStatus(id, messageStatus);
    }

    /**
     * Saves the changed row first, then propagates. For a chat, the message named by the row's mid
     * takes the new status directly, and its broadcast parent, if any, is recounted. For any other
     * chat type messageStatus is not used; the message's status is derived from all rows whose
     * broadcastMsgId equals that mid.
     */
    private static void updateMessageStatus(Message message, MsgStatus msgStatus,
                                            String messageStatus) {
        if (Core.INSTANCE.isDBDeleted()) {
            Logger.debug("vns_seen", "updateMessageStatus:isDBDeleted");
            return;
        }
        Core.INSTANCE.getDaoSession().getMsgStatusDao().update(msgStatus);
        if ("chat".equals(message.getChatType())) {
            Logger.verbose("updating status", "message status::" + messageStatus);
            String messageId = msgStatus.getMid();
            Logger.debug("vns_seen1", "updateMessageStatus for msg=" + messageId + " with status=" + messageStatus);
            DatabaseHub.messageRepository.updateMessageStatus(messageId, messageStatus);
            refreshBroadcast(msgStatus.getBroadcastMsgId());
        } else {
            computeBroadcastStatus(msgStatus.getMid());
        }
    }


    /**
     * Drops regressions before any time column changes. Both statuses are mapped through
     * MessageHelper.getStatusCode, and a request with a lower code than the message already has is
     * logged and ignored; a request equal to the current status does nothing.
     */
    private void updateStatus(MsgStatus msgStatus, String time, String messageStatus) {
        if (Core.INSTANCE.isDBDeleted()) {
            Logger.debug("vns_seen", "updateStatus isDBDeleted");
            return;
        }


        String msgId = msgStatus.getMid();

        // Both the comparison and the chat type come from the Message, so a receipt for a message
        // not stored locally is ignored.
        Message message = DatabaseHub.messageRepository.findMessageById(msgId);
        if (message == null) {
            Logger.debug("vns_seen", "updateStatus message==null");
            return;
        }

        String status = StringHelper.trimOrEmpty(message.getStatus());
        Logger.debug("vns_seen14", "setting status of messageID=" + msgId + " desired status=" + messageStatus);

        if (MessageHelper.getStatusCode(status) > MessageHelper.getStatusCode(messageStatus)) {
            Logger.debug("vns_seen14", "Receiving status lower than the previous one!");
            Logger.debug("vns_seen14", "status=" + status);
            Logger.debug("vns_seen14", "msgStatus=" + messageStatus);
            return;
        }

        if (!status.equals(messageStatus)) {
            switch (messageStatus) {
                case "D":
                    // Recorded once per row, and skipped when the message already shows S.
                    if (TextUtils.isEmpty(msgStatus.getReceivedTime()) && !status.equals("S")) {
                        msgStatus.setReceivedTime(time);
                        updateMessageStatus(message, msgStatus, messageStatus);
                    }
                    break;

                case "S":
                    handleSeen(messageStatus, time, msgStatus, message);
                    break;

                case "A":
                    // Only the first ack time for a row is kept; later acks for it are ignored.
                    if (TextUtils.isEmpty(msgStatus.getAckTime())) {
                        msgStatus.setAckTime(time);
                        updateMessageStatus(message, msgStatus, messageStatus);
                    }
                    break;

                default:
                    break;
            }


        }

    }

    /**
     * Matches to exactly, with none of the MessageHelper.toChatJid normalisation that insertStatus
     * applies, so callers must pass the stored jid. Only the first matching row is used, and any
     * exception from the lookup or the update chain is logged and swallowed.
     */
    public void changeStatus(String messageId, String messageStatus, String time, String to) {
        Logger.debug("vns_del", "changeMsgStatus=" + messageId);
        Logger.debug("vns_seen11", "changeMsgStatus of=" + messageId);
        if (Core.INSTANCE.isDBDeleted()) {
            Logger.debug("vns_seen", "isDBDeleted");
            return;
        }


        try {
            QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession().queryBuilder(MsgStatus.class)
                    .where(MsgStatusDao.Properties.Mid.eq(messageId), MsgStatusDao.Properties.Jid.eq(to));
            List<MsgStatus> msgStatuses = qb.list();
            if (!ListUtils.isListEmpty(msgStatuses))
                updateStatus(msgStatuses.get(0), time, messageStatus);
            else {
                Logger.debug("vns_seen", "msgStatuses is null or empty!");
            }
        } catch (Exception e) {
            Logger.logStackTrace(e);
            Logger.debug("vns_seen", "Exception on messageID=" + messageId);

        }
    }


    /**
     * Like the other public lookups, this returns null rather than an empty list once the database
     * is deleted, so callers must check for null.
     */
    public List<MsgStatus> getReceivedStatuses(String broadcastMsgId) {
        if (Core.INSTANCE.isDBDeleted()) return null;

        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession()
                .queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.BroadcastMsgId.eq(broadcastMsgId),
                        MsgStatusDao.Properties.ReceivedTime.isNotNull());
        return qb.list();
    }

    public List<MsgStatus> getStatusesByBroadcast(String broadcastMsgId) {
        if (Core.INSTANCE.isDBDeleted()) return null;
        return Core.INSTANCE.getDaoSession()
                .getMsgStatusDao()
                .queryBuilder()
                .where(MsgStatusDao.Properties.BroadcastMsgId.eq(broadcastMsgId))
                .list();
    }

    public List<MsgStatus> getSeenStatuses(String broadcastMsgId) {
        if (Core.INSTANCE.isDBDeleted()) return null;
        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession()
                .queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.BroadcastMsgId.eq(broadcastMsgId),
                        MsgStatusDao.Properties.SeenTime.isNotNull());
        return qb.list();
    }



    public List<MsgStatus> getReceivedByMessage(String messageId) {
        if (Core.INSTANCE.isDBDeleted()) return null;
        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession()
                .queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.Mid.eq(messageId),
                        MsgStatusDao.Properties.ReceivedTime.isNotNull());
        return qb.list();
    }

    /**
     * A message can have one row per recipient; this returns whichever row the query lists first,
     * since no ordering is set. A null or empty mid returns null without querying.
     */
    public MsgStatus getStatusByMid(String mid) {
        if (Core.INSTANCE.isDBDeleted()) return null;
        if (mid == null || mid.isEmpty()) return null;

        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession().queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.Mid.eq(mid));
        List<MsgStatus> list = qb.list();
        if (list == null || list.isEmpty()) return null;
        return list.get(0);
    }

    /**
     * A row is identified by mid, jid and chat type together; insertStatus uses this lookup to
     * avoid duplicates.
     */
    public MsgStatus findStatus(String messageId, String jid, String chatType) {
        if (Core.INSTANCE.isDBDeleted()) return null;
        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession().queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.Mid.eq(messageId), MsgStatusDao.Properties.Jid.eq(jid),
                        MsgStatusDao.Properties.ChatType.eq(chatType));
        List<MsgStatus> list = qb.list();
        if (list == null || list.isEmpty()) return null;
        return list.get(0);
    }

    /**
     * Returns the statuses of a message that have a seen time.
     */
    public List<MsgStatus> getSeenByMessage(String messageId) {
        if (Core.INSTANCE.isDBDeleted()) return null;
        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession().queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.Mid.eq(messageId), MsgStatusDao.Properties.SeenTime.isNotNull());
        return qb.list();
    }

    public void ensureStatus(String mid, String jid, String chatType) {
        if (Core.INSTANCE.isDBDeleted()) return;

        // No broadcast id is set, so this row is never counted by computeBroadcastStatus.
        insertStatus(mid, jid, chatType, null);
    }

    /**
     * Does nothing if a row with the same message, recipient and chat type already exists. The
     * recipient is normalised with MessageHelper.toChatJid before it is stored, and the lookup
     * uses the same normalised jid.
     */
    public void insertStatus(String mid, String jid, String chatType, String broadcastMessageId) {
        if (Core.INSTANCE.isDBDeleted()) return;
        if (findStatus(mid, MessageHelper.toChatJid(jid), chatType) != null) return;

        MsgStatus status = new MsgStatus();
        status.setMid(mid);
        status.setJid(MessageHelper.toChatJid(jid));
        status.setChatType(chatType);
        status.setBroadcastMsgId(broadcastMessageId);
        Core.INSTANCE.getDaoSession().insertOrReplace(status);
    }

    /**
     * Overwrites the ack time on every row of the message in one updateInTx transaction, then sets
     * the message status to status directly, with no status-code comparison and no broadcast
     * recount. If no rows match, only the message status changes.
     */
    public void setAckTimeForMessage(String messageId, String status, String ackTime) {
        if (Core.INSTANCE.isDBDeleted()) return;
        QueryBuilder<MsgStatus> qb = Core.INSTANCE.getDaoSession().queryBuilder(MsgStatus.class)
                .where(MsgStatusDao.Properties.Mid.eq(messageId));
        List<MsgStatus> list = qb.list();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            MsgStatus msgStatus = list.get(i);
            msgStatus.setAckTime(ackTime);
        }
        Core.INSTANCE.getDaoSession().getMsgStatusDao().updateInTx(list);

        DatabaseHub.messageRepository.updateMessageStatus(messageId, status);
    }


}
