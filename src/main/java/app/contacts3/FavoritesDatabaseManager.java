/*
 * Maintains the locally stored starred messages, keyed by message mid and grouped by chat user.
 * When a row for the mid exists, starMessage and updateStarredMessage both end in
 * applyStarredUpdate. That method removes the row if the source message is deleted and refreshes
 * it otherwise; only starMessage creates new rows. Removing a whole chat's stars is a soft delete
 * that sets the deleted flag, and the count and list queries skip rows with that flag set. Every
 * method returns early, doing nothing or giving 0 or null, when Core reports the database as
 * deleted.
 */
package app.contacts3;

import com.ixnenex.core.Core;
import com.ixnenex.dao.FavoritesDao;
import com.ixnenex.model.Message;
import com.ixnenex.model.StarredMessage;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MessageHelper;

import java.util.List;

import app.core.DaoSession;
import org.greenrobot.greendao.query.QueryBuilder;

public class FavoritesDatabaseManager {


    public void starMessage(Message message) {
        if (message == null) {
            return;
        }

        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }

        // A message counts as deleted if either its mark-deleted flag or its deleted flag is set.
        boolean isDeletedBool = (message.isMarkDeleted() || message.getIsDeleted());

        List<StarredMessage> starredMessages = Core.INSTANCE.getDaoSession().
                queryBuilder(StarredMessage.class).
                where(FavoritesDao.Properties.FavMid.eq(message.getMid())).
                list();

        // An existing row goes through applyStarredUpdate, so starring a deleted message that is
        // already starred removes its row.
        if (starredMessages != null && !starredMessages.isEmpty()) {
            StarredMessage starredMessage = starredMessages.get(0);
            if (starredMessage != null) {
                applyStarredUpdate(message, starredMessage);
            }
        } else {
            // New rows start as not deleted and favourite. A deleted message gets no new row at
            // all.
            StarredMessage starredMessage = new StarredMessage(message);
            starredMessage.setIsDeleted(false);
            starredMessage.setFavourite(true);
            if (!isDeletedBool) {
                //insert the message locally only if it is not deleted
                Core.INSTANCE.getDaoSession().getFavoritesDao().insert(starredMessage);
            }

        }
    }

    /**
     * Hard-deletes the first starred row for this mid. If nothing matches, nothing changes.
     */
    public void unstarMessage(String mid) {
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }

        List<StarredMessage> starredMessages = Core.INSTANCE.getDaoSession().
                queryBuilder(StarredMessage.class).
                where(FavoritesDao.Properties.FavMid.eq(mid)).
                list();
        if (!starredMessages.isEmpty()) {
            StarredMessage messageToUnstar = starredMessages.get(0);
            Core.INSTANCE.getDaoSession().getFavoritesDao().delete(messageToUnstar);
        }
    }

    /**
     * Hard-deletes every starred row whose mid is in the list, found with one query. The list must
     * be non-null, and an empty list skips the query.
     */
    public void unstarMessages(List<String> messageIds) {
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }

        if (!messageIds.isEmpty()) {
            List<StarredMessage> starredMessages = Core.INSTANCE.getDaoSession().
                    queryBuilder(StarredMessage.class).
                    where(FavoritesDao.Properties.FavMid.in(messageIds)).
                    list();

            for (StarredMessage starredMessage : starredMessages) {
                if (starredMessages.isEmpty()) {
                    continue;
                }

                Core.INSTANCE.getDaoSession().getFavoritesDao().delete(starredMessage);
            }
        }
    }

    /**
     * Soft-deletes a chat's starred messages by setting their deleted flag. They drop out of the
     * count and list queries but stay in the table.
     */
    public void markStarredMessagesDeleted(String chatUser) {
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }

        if (chatUser == null) {
            return;
        }

        List<StarredMessage> starredMessageList = null;
        // A chat user without mix in it is matched under three forms: the id as given, and the
        // stripDomain result joined with @ to each of the two stream hosts from ApiUrls. An id
        // that contains mix is matched only exactly.
        if (!chatUser.contains("mix")) {
            String messageId = MessageHelper.stripDomain(chatUser);
            if (messageId != null) {
                String primaryMessageId = messageId + "@" + ApiUrls.kcaStreamHost;
                String secondaryMessageId = messageId + "@" + ApiUrls.hrcStreamHost;

                QueryBuilder queryBuilder = Core.INSTANCE.getDaoSession().queryBuilder(StarredMessage.class);
                starredMessageList = queryBuilder.
                        whereOr(FavoritesDao.Properties.FavChatUser.eq(chatUser),
                                FavoritesDao.Properties.FavChatUser.eq(primaryMessageId),
                                FavoritesDao.Properties.FavChatUser.eq(secondaryMessageId)).
                        where(FavoritesDao.Properties.FavIsDeleted.eq(false)).
                        list();
            }
        } else {
            starredMessageList =
                    Core.INSTANCE.getDaoSession().
                            queryBuilder(StarredMessage.class).
                            where(FavoritesDao.Properties.FavChatUser.eq(chatUser)).
                            where(FavoritesDao.Properties.FavIsDeleted.eq(false)).list();
        }

        // Each row is updated on its own. Rows already flagged deleted were left out by the
        // queries above.
        if (starredMessageList != null && !starredMessageList.isEmpty()) {
            for (StarredMessage fileEntity : starredMessageList) {
                fileEntity.setIsDeleted(true);
                Core.INSTANCE.getDaoSession().getFavoritesDao().update(fileEntity);
            }
        }

    }

    /**
     * Counts the conversation's starred rows whose deleted flag is not true, without loading them.
     */
    public long countStarredMessages(String conversation) {
        if (Core.INSTANCE.isDBDeleted()) {
            return 0;
        }

        return
                Core.INSTANCE.getDaoSession().
                        getFavoritesDao().
                        queryBuilder().
                        where(FavoritesDao.Properties.FavChatUser.eq(conversation),
                                FavoritesDao.Properties.FavIsDeleted.
                                        notEq(true)).
                        count();
    }

    /**
     * All non-deleted starred rows, newest message time first. Returns null, not an empty list,
     * when the database is flagged deleted or when there is no session or DAO.
     */
    public List<StarredMessage> getAllStarredMessages() {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();
        if (session == null || session.getFavoritesDao() == null) {
            return null;
        }


        return session.
                getFavoritesDao().
                queryBuilder().
                where(FavoritesDao.Properties.FavIsDeleted.notEq(true)).
                orderDesc(FavoritesDao.Properties.FavMsgTime).
                list();
    }

    /**
     * messageId is compared with the chat user column, so it must hold a chat user value. The
     * result is the non-deleted rows, newest first.
     */
    public List<StarredMessage> getStarredMessagesByChatUser(String messageId) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }

        return
                Core.INSTANCE.getDaoSession().
                        getFavoritesDao().
                        queryBuilder().
                        where(FavoritesDao.Properties.FavChatUser.eq(messageId),
                                FavoritesDao.Properties.FavIsDeleted.
                                        notEq(true)).
                        orderDesc(FavoritesDao.Properties.FavMsgTime).
                        list();
    }

    /**
     * Refreshes an existing starred row from the message. Unlike starMessage it never creates a
     * row, so messages that are not starred are left alone.
     */
    public void updateStarredMessage(Message message) {
        if (message == null) {
            return;
        }

        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }

        List<StarredMessage> starredMessageList =
                Core.INSTANCE.getDaoSession().
                        queryBuilder(StarredMessage.class).
                        where(FavoritesDao.Properties.FavMid.eq(message.getMid())).
                        list();
        if (starredMessageList == null || starredMessageList.size() <= 0) {
            return;
        }

        StarredMessage starredMessage = starredMessageList.get(0);
        applyStarredUpdate(message, starredMessage);

    }

    /**
     * Deletes the row when the message is deleted or mark-deleted; otherwise it copies the message
     * into the row and updates it. The object returned by updateFrom is the one written back.
     */
    public void applyStarredUpdate(Message message, StarredMessage starredMessage) {
        if (message == null) {
            return;
        }

        if (starredMessage == null) {
            return;
        }

        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }

        boolean isDeletedBool = (message.isMarkDeleted() || message.getIsDeleted());

        if (isDeletedBool) {
            Core.INSTANCE.getDaoSession().getFavoritesDao().delete(starredMessage);
        } else {
            starredMessage = starredMessage.updateFrom(message);
            Core.INSTANCE.getDaoSession().getFavoritesDao().update(starredMessage);
        }

    }
}
