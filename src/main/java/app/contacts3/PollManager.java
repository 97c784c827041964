/*
 * Stores polls, one Poll row per poll id, built either from a received PollMessage or from a
 * MessageDetail of type poll_message, and offers lookups by group, poll id and message id. Both
 * save methods read their fields and flatten option lists into comma-joined strings. They then
 * insert or update depending on whether a row with that poll id already exists. Lookups return the
 * first match or null, and most database failures are logged through DebugLog and swallowed rather
 * than thrown.
 */
package app.contacts3;

import android.text.TextUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.dao.PollDao;
import com.ixnenex.model.Message;
import com.ixnenex.model.Poll;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageHelper;

import app.core.DaoSession;
import app.error.DebugLog;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONObject;

public class PollManager {
    /**
     * Matches the group id as given or after MessageHelper.stripDomain, so rows saved under either
     * form are found, newest POLL_TIME first. Returns null, not an empty list, for a null or empty
     * id.
     */
    public List<Poll> getPollsByGroup(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return null;
        }
        QueryBuilder<Poll> qb = Core.INSTANCE.getDaoSession().getPollDao().queryBuilder();

        return qb.whereOr(PollDao.Properties.GROUP_ID.eq(groupId),
                        PollDao.Properties.GROUP_ID.eq(MessageHelper.stripDomain(groupId)))

                .orderDesc(PollDao.Properties.POLL_TIME)
                .list();
    }

    /**
     * Returns the first row with this poll id, or null when none exists, the database is deleted
     * or the query throws.
     */
    public Poll getPollByPollId(String pollId) {
        if (Core.INSTANCE.isDBDeleted()) return null;

        try {
            QueryBuilder<Poll> qb = Core.INSTANCE.getDaoSession().queryBuilder(Poll.class)
                    .where(PollDao.Properties.POLL_ID.eq(pollId));
            List<Poll> list = qb.list();
            if (list == null || list.isEmpty()) return null;
            return list.get(0);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return null;
    }

    /**
     * The same lookup, keyed by the message that carried the poll.
     */
    public Poll getPollByMessageId(String messageId) {
        if (Core.INSTANCE.isDBDeleted()) return null;

        try {
            QueryBuilder<Poll> qb = Core.INSTANCE.getDaoSession().queryBuilder(Poll.class)
                    .where(PollDao.Properties.MSG_ID.eq(messageId));
            List<Poll> list = qb.list();
            if (list == null || list.isEmpty()) return null;
            return list.get(0);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return null;
    }


    /**
     * Upserts a poll from a PollMessage. Every field is rewritten on update, so a value missing
     * from this message replaces the stored one with null or an empty string.
     */
    public void savePollMessage(PollMessage pollMessage) {
        String pollMessageId = pollMessage.getPollID();
        String pollName = pollMessage.getPollQuestion();
        PollMessageModel pollMessageModel = pollMessage.getPollMessage();
        String pollCreator = pollMessage.getPollCreator();
        // When the message names no creator, it is taken from the poll_creator key of the stored
        // message body with the same id. If that is also missing, the creator stays null or empty.
        if (pollCreator == null || pollCreator.isEmpty()) {
            String msgID = pollMessage.getId();
            Message m = DatabaseHub.messageRepository.findMessageById(msgID);
            if (m != null) {
                JSONObject body = m.getBodyObject();
                if (body != null) {
                    if (!body.optString("poll_creator").isEmpty()) {
                        pollCreator = body.optString("poll_creator");
                    }
                }
            }
        }
        List<String> pollOptions = null;
        if (pollMessageModel != null) {
            pollOptions = pollMessageModel.getPollOptions();
        }

        List<String> pollImage = pollMessage.getPollImages();

        String pollImages = "";
        String pollChoices = "";
        // Options are stored as one comma-joined string, so [Yes, No] becomes "Yes,No"; a null or
        // empty list stores "".
        if (pollOptions != null && pollOptions.size() > 0) {
            pollChoices = TextUtils.join(",", pollOptions);
        }

        // The image list is also copied onto the in-memory PollMessageModel, unless the join is a
        // lone comma, as two empty image names ["", ""] would give.
        if (pollImage != null && pollImage.size() > 0) {
            pollImages = TextUtils.join(",", pollImage);
            if (pollMessageModel != null) {
                if (pollImages != null && !pollImages.equalsIgnoreCase(",")) {
                    pollMessageModel.setPollChoicesImages(pollImage);
                }
            }
        }

        String endDate = pollMessage.getPollEndDate();
        String newOption = pollMessage.getAllowNewOptions();
        String multiSelection = pollMessage.getAllowMultiVote();
        String pollCreatedUser = pollMessage.getPollSender();
        String messageId = pollMessage.getId();
        String pollCreationTime;
        // The creation date takes precedence over the message date, and with neither the stored
        // time is null. For example, 1500 ms is stored as "1500000".
        if (pollMessage.getPollCreationDate() != null) {
            pollCreationTime = String.valueOf(pollMessage.getPollCreationDate().getTime() * 1000);

        } else if (pollMessage.getDate() != null) {
            pollCreationTime = String.valueOf(pollMessage.getDate().getTime() * 1000);//Converted it to microseconds
        } else {
            pollCreationTime = null;
        }


        String groupId = pollMessage.getGroupID();

        try {
            QueryBuilder<Poll> qb = Core.INSTANCE.getDaoSession().queryBuilder(Poll.class)
                    .where(PollDao.Properties.POLL_ID.eq(pollMessageId));
            List<Poll> list = qb.list();
            // The poll id is the key: no row means insert, otherwise the first row is updated in
            // place.
            if (list == null || list.size() == 0) {
                // Call insert
                Poll poll = new Poll(pollMessageId);
                poll.setPollUser(pollCreatedUser);
                poll.setPollName(pollName);
                poll.setMessageID(messageId);
                poll.setPollChoices(pollChoices);
                poll.setPollImages(pollImages);
                poll.setPollCreationDate(pollCreationTime);
                poll.setGroupID(groupId);
                poll.setPollEndDate(endDate);
                // Flags are true only for "1" in any case; null, "0" or any other text gives
                // false.
                poll.setAllowMultipleVotes("1".equalsIgnoreCase(multiSelection));
                poll.setAllowToAddOptions("1".equalsIgnoreCase(newOption));
                poll.setPollCreator(pollCreator);
                Core.INSTANCE.getDaoSession().getPollDao().insert(poll);
            } else {
                // Call update
                Poll poll = list.get(0);
                poll.setPollUser(pollCreatedUser);
                poll.setPollName(pollName);
                poll.setMessageID(messageId);
                poll.setPollChoices(pollChoices);
                poll.setPollImages(pollImages);
                poll.setPollCreationDate(pollCreationTime);
                poll.setGroupID(groupId);
                poll.setPollEndDate(endDate);
                poll.setAllowMultipleVotes("1".equalsIgnoreCase(multiSelection));
                poll.setAllowToAddOptions("1".equalsIgnoreCase(newOption));
                poll.setPollCreator(pollCreator);
                Core.INSTANCE.getDaoSession().getPollDao().update(poll);
            }

        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Upserts a poll from a MessageDetail. Any other message type, or a null detail or type, is
     * ignored without a log. The creation time is stored exactly as passed, with no unit
     * conversion, and poll images are never written, so an update keeps the stored images.
     */
    public void savePollFromDetail(String groupId, String pollCreatedUser, String messageId, String pollCreationTime, MessageDetail messageDetail) {
        if (messageDetail != null && messageDetail.getMessageType() != null && (messageDetail.getMessageType().equalsIgnoreCase("poll_message"))) {

            List<String> pollOptions = null;

            PollMessageModel pollMessageModel = messageDetail.getPollMessage();
            String pollMessageId = pollMessageModel.getPollID();
            String pollName = pollMessageModel.getPollQuestion();
            pollOptions = pollMessageModel.getPollOptions();
            String pollChoices = "";
            if (pollOptions != null && pollOptions.size() > 0) {
                pollChoices = TextUtils.join(",", pollOptions);
            }


            String endDate = messageDetail.getPollEndDate();
            String newOption = messageDetail.getPollAddNewOptions();
            String multiSelection = messageDetail.getPollMultiVote();


            try {
                QueryBuilder<Poll> qb = Core.INSTANCE.getDaoSession().queryBuilder(Poll.class)
                        .where(PollDao.Properties.POLL_ID.eq(pollMessageId));
                List<Poll> list = qb.list();
                if (list == null || list.size() == 0) {
                    // Call insert
                    Poll poll = new Poll(pollMessageId);
                    poll.setPollUser(pollCreatedUser);
                    poll.setPollName(pollName);
                    poll.setMessageID(messageId);
                    poll.setPollChoices(pollChoices);
                    poll.setPollCreationDate(pollCreationTime);
                    poll.setGroupID(groupId);
                    poll.setPollEndDate(endDate);
                    poll.setAllowMultipleVotes("1".equalsIgnoreCase(multiSelection));
                    poll.setAllowToAddOptions("1".equalsIgnoreCase(newOption));
                    poll.setPollCreator(messageDetail.getPollCreator());
                    // Insert and update have their own try blocks, so their failures are logged
                    // apart from a query failure.
                    try {
                        Core.INSTANCE.getDaoSession().getPollDao().insert(poll);
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }

                } else {
                    // Call update
                    Poll poll = list.get(0);
                    poll.setPollUser(pollCreatedUser);
                    poll.setPollName(pollName);
                    poll.setMessageID(messageId);
                    poll.setPollChoices(pollChoices);
                    poll.setPollCreationDate(pollCreationTime);
                    poll.setGroupID(groupId);
                    poll.setPollEndDate(endDate);
                    poll.setAllowMultipleVotes("1".equalsIgnoreCase(multiSelection));
                    poll.setAllowToAddOptions("1".equalsIgnoreCase(newOption));
                    poll.setPollCreator(messageDetail.getPollCreator());
                    try {
                        Core.INSTANCE.getDaoSession().getPollDao().update(poll);
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                }

            } catch (Exception e) {
                DebugLog.logError(e);
            }


        }
    }

    /**
     * Reloads the row by id before deleting, so a missing poll or a deleted database, for which
     * getPollByPollId returns null, makes this a no-op. The session and DAO are null-checked too.
     */
    public void deletePoll(String pollId) {
        if (pollId == null) return;

        Poll poll = getPollByPollId(pollId);
        if (poll != null) {
            try {
                DaoSession session = Core.INSTANCE.getDaoSession();
                if (session != null) {
                    AbstractDao<Poll, ?> pollDao = session.getPollDao();
                    if (pollDao != null) {
                        pollDao.delete(poll);
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * Writes an already loaded Poll back; a null poll is ignored and errors are logged.
     */
    public void updatePoll(Poll poll) {
        if (poll != null) {
            try {
                DaoSession session = Core.INSTANCE.getDaoSession();
                if (session != null) {
                    AbstractDao<Poll, ?> pollDao = session.getPollDao();
                    if (pollDao != null) {
                        pollDao.update(poll);
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }
}
