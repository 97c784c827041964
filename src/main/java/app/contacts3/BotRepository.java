/*
 * Reads and writes Bot rows through the greenDAO session held by Core.INSTANCE, and most methods
 * return null or do nothing when the database is flagged deleted or the session is missing. Bulk
 * changes such as archiveAll and unarchiveAll load every bot through getAll and write each changed
 * row separately through update. Lookups by bot id take the first matching row. upsert either
 * merges an incoming bot into the stored row, optionally keeping local-only fields, or inserts it
 * with its welcome message marked unread.
 */
package app.contacts3;

import android.util.Log;

import app.core.DaoSession;
import app.error.DebugLog;

import com.ixnenex.core.Core;
import com.ixnenex.dao.BotDao;
import com.ixnenex.model.Bot;
import com.ixnenex.utils.Logger;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;

public class BotRepository {
    private static final String TAG = "a";

    /**
     * Only bots whose archive flag is exactly 0 are changed and written, so rows already archived
     * cost no write.
     */
    public void archiveAll() {
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }
        // getAll returns null for a deleted database, a missing session or DAO, or a failed query,
        // so this one check covers all of them.
        final List<Bot> allBot = getAll();
        if (allBot == null) {
            return;
        }
        Log.d("blahhh", "archiveAll: " + allBot.size());
        for (Bot bot : allBot) {
            if (bot != null && bot.isArchived() == 0) {
                bot.setIsArchived(1);
                update(bot);
            }
        }
    }

    /**
     * The last message becomes an empty string, not null; an unknown, null or empty id does
     * nothing because findById returns null for it.
     */
    public void clearLastMessage(String botId) {
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }
        final Bot bot = findById(botId);
        if (bot != null) {
            bot.setLastMessage("");
            update(bot);
        }
    }

    /**
     * Both unread markers are cleared because getUnread selects a bot when either one is set;
     * clearing only one would leave it listed.
     */
    public void markRead(String botId) {
        if (Core.INSTANCE.isDBDeleted() || Core.INSTANCE.getDaoSession() == null) {
            return;
        }
        final Bot bot = findById(botId);
        if (bot != null) {
            bot.setUnreadCount(0);
            bot.setIsWelcomeMsgUnread(0);
            update(bot);
        }
    }

    /**
     * Unlike its neighbours this does not consult isDBDeleted; only the first row with the id is
     * deleted.
     */
    public void deleteById(String botId) {
        final AbstractDaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null) {
            return;
        }
        List<Bot> bots = daoSession.queryBuilder(Bot.class).where(BotDao.Properties.BOT_ID.eq(botId)).list();
        if (bots != null && !bots.isEmpty()) {
            Bot bot = bots.get(0);
            if (bot != null) {
                Core.INSTANCE.getDaoSession().getBotDao().delete(bot);
            }
        }

    }

    /**
     * Returns archived bots (flag 1) with visibility above 0, sorted by bot id descending rather
     * than by time; any exception is logged and gives null.
     */
    public List<Bot> getArchived() {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }
        try {
            final DaoSession daoSession = Core.INSTANCE.getDaoSession();
            if (daoSession == null) {
                return null;
            }
            AbstractDao<Bot, String> botDao = daoSession.getBotDao();
            if (botDao != null) {
                return botDao.queryBuilder()
                        .where(BotDao.Properties.BOT_ARCHIVED.eq(1))
                        .where(BotDao.Properties.BOT_VISIBILITY.gt(0))
                        .orderDesc(BotDao.Properties.BOT_ID).list();
            }
            return null;
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * A null or empty id returns null before the session is touched; several rows with one id
     * yield the first the query returns.
     */
    public Bot findById(String botId) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }
        if (botId == null || botId.isEmpty()) {
            return null;
        }
        final AbstractDaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null) {
            return null;
        }
        try {
            List<Bot> bots = daoSession.queryBuilder(Bot.class).where(BotDao.Properties.BOT_ID.eq(botId)).list();
            if (bots != null && bots.size() > 0) {
                return bots.get(0);
            }
        } catch (Exception e) {
            DebugLog.logError(e);

        }
        return null;
    }

    public List<Bot> getAll() {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }
        try {
            final DaoSession daoSession = Core.INSTANCE.getDaoSession();
            if (daoSession == null) {
                return null;
            }
            AbstractDao<Bot, String> botDao = daoSession.getBotDao();
            if (botDao != null) {
                return botDao.queryBuilder().orderDesc(BotDao.Properties.BOT_ID).list();
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * The text is wrapped as %text% so it matches anywhere in the name or the description, e.g.
     * "news" finds "Daily News Bot" by LIKE; a null text becomes "%null%" through string
     * concatenation.
     */
    public List<Bot> search(String text) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }
        try {
            final DaoSession daoSession = Core.INSTANCE.getDaoSession();
            if (daoSession == null) {
                return null;
            }
            AbstractDao<Bot, String> botDao = daoSession.getBotDao();
            if (botDao != null) {
                String likePattern = "%" + text + "%";
                return botDao.queryBuilder()
                        .where(BotDao.Properties.BOT_VISIBILITY.gt(0))
                        .whereOr(BotDao.Properties.BOT_NAME.like(likePattern),
                                BotDao.Properties.BOT_DESCRIPTION.like(likePattern))
                        .orderDesc(BotDao.Properties.BOT_ID).list();
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * A bot counts as unread with an unread count of 1 or more or a welcome flag of 1; query
     * errors are not caught here and reach the caller.
     */
    public List<Bot> getUnread() {
        if (Core.INSTANCE.isDBDeleted() || Core.INSTANCE.getDaoSession() == null) {
            return null;
        }
        return Core.INSTANCE.getDaoSession().queryBuilder(Bot.class)
                .whereOr(BotDao.Properties.BOT_UNREAD_COUNT.ge(1), BotDao.Properties.IS_WELCOME_MSG_UNREAD.eq(1)).list();
    }

    /**
     * Returns true only when an existing row was updated; the insert path and every rejected input
     * (null bot, null or empty id, no session) return false.
     */
    public boolean upsert(Bot bot, boolean keepLocalData) {
        if (bot != null && bot.getId() != null && !bot.getId().isEmpty()) {
            final AbstractDaoSession daoSession = Core.INSTANCE.getDaoSession();
            if (daoSession == null) {
                return false;
            }
            List<Bot> bots = daoSession.queryBuilder(Bot.class).where(BotDao.Properties.BOT_ID.eq(bot.getId())).list();
            if (bots != null && bots.size() > 0) {
                // update
                Bot oldBot = bots.get(0);
                // With keepLocalData the stored archive, favorite, last message and unread state
                // are copied onto the incoming bot, so a refresh from elsewhere does not wipe
                // them.
                if (keepLocalData && oldBot != null) {
                    bot.setIsArchived(oldBot.isArchived());
                    bot.setIsFavorite(oldBot.isFavorite());
                    bot.setLastMessage(oldBot.getLastMessage());
                    bot.setIsWelcomeMsgUnread(oldBot.isWelcomeMsgUnread());
                    bot.setUnreadCount(oldBot.getUnreadCount());
                }
                update(bot);
                return true;
            } else {
                try {
                    final DaoSession daoSession1 = Core.INSTANCE.getDaoSession();
                    if (daoSession1 != null) {
                        AbstractDao<Bot, String> userDao = daoSession1.getBotDao();
                        if (userDao != null) {
                            // New bots start with the welcome message unread, which makes them
                            // appear in getUnread until markRead clears it.
                            bot.setIsWelcomeMsgUnread(1);
                            userDao.insert(bot);

                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
        }
        return false;

    }

    /**
     * Mirrors archiveAll: only flags equal to 1 are reset to 0 and written.
     */
    public void unarchiveAll() {

        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }
        final List<Bot> allChannels = getAll();
        if (allChannels == null) {
            return;
        }
        for (Bot aChan : allChannels) {
            if (aChan != null && aChan.isArchived() == 1) {
                aChan.setIsArchived(0);
                update(aChan);
            }
        }
    }

    /**
     * greenDAO update matches the row by primary key; a missing session surfaces as an exception
     * that is caught and logged instead of thrown.
     */
    public void update(Bot bot) {
        if (Core.INSTANCE.isDBDeleted()) {
            Logger.debug(TAG, "-->db is deleted!!");
            return;
        }
        if (bot == null) {
            Logger.debug(TAG, "-->bot is null!!");
            return;
        }
        try {
            Core.INSTANCE.getDaoSession().getBotDao().update(bot);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

}
