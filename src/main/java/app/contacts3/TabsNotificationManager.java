/*
 * Reads and updates TabsNotification rows, grouped by category and content identifier and flagged
 * with IS_NEW and IS_OPENED as 1 or 0, with "discover" as the menu used for unseen counts. Each
 * method first checks that the database isn't deleted and a session exists, and reports trouble
 * through a sentinel result of 0, -1, null or false. Queries load matching rows newest first, and
 * the mark methods update each loaded row one at a time, so a failure partway leaves earlier rows
 * changed.
 */
package app.contacts3;

import com.ixnenex.core.Core;
import com.ixnenex.dao.TabsNotificationsDao;
import com.ixnenex.model.TabsNotification;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.error.DebugLog;
import app.core.DaoSession;

import org.greenrobot.greendao.query.WhereCondition;

public class TabsNotificationManager {
    /**
     * A null notification or missing session is ignored.
     */
    public void deleteNotification(TabsNotification nt) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return;
        }
        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null) {
            return;
        }
        if (nt != null) {
            daoSession.getTabsNotificationsDao().delete(nt);
        }
    }

    /**
     * Counts rows that are new, unopened, under the discover menu and outside the "smiles"
     * category by loading them into a list; 0 is also returned on any failure, so it can't be told
     * apart from no matches.
     */
    public int countUnseenDiscover() {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return 0;
        }
        try {
            DaoSession daoSession = core.getDaoSession();
            if (daoSession == null) {
                return 0;
            }
            TabsNotificationsDao discoverDao = daoSession.getTabsNotificationsDao();
            if (discoverDao == null) {
                return 0;
            }
            return discoverDao.queryBuilder().orderDesc(TabsNotificationsDao.Properties.CREATED_AT).where(TabsNotificationsDao.Properties.IS_NEW.eq(Integer.valueOf(1)), new WhereCondition[0]).where(TabsNotificationsDao.Properties.IS_OPENED.eq(Integer.valueOf(0)), new WhereCondition[0]).where(TabsNotificationsDao.Properties.MENU.eq("discover"), new WhereCondition[0]).where(TabsNotificationsDao.Properties.CATEGORY.notEq("smiles"), new WhereCondition[0]).list().size();
        } catch (Exception e) {
            DebugLog.logError(e);
            return 0;
        }
    }

    /**
     * Keys the map by content identifier; rows arrive newest first and later puts overwrite, so
     * for a shared identifier the oldest row wins: rows created at 30 and 10 leave the one from
     * 10. Null on failure, an empty map when the category has no rows.
     */
    public HashMap<String, TabsNotification> getNotificationsByCategory(String category) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return null;
        }
        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null) {
            return null;
        }
        try {
            List<TabsNotification> notifications = daoSession.getTabsNotificationsDao().queryBuilder().orderDesc(TabsNotificationsDao.Properties.CREATED_AT).where(TabsNotificationsDao.Properties.CATEGORY.eq(category), new WhereCondition[0]).list();
            if (notifications != null) {
                HashMap<String, TabsNotification> notificationsMmp = new HashMap<>();
                for (TabsNotification notification : notifications) {
                    notificationsMmp.put(notification.getContentIdentifier(), notification);
                }
                return notificationsMmp;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * Lists each distinct category that has unopened rows, in order of its newest such row; the
     * contains check makes this quadratic in the row count. Null signals failure.
     */
    public ArrayList<String> getUnopenedCategories() {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return null;
        }
        try {
            DaoSession daoSession = core.getDaoSession();
            if (daoSession == null) {
                return null;
            }
            TabsNotificationsDao discoverDao = daoSession.getTabsNotificationsDao();
            if (discoverDao == null) {
                return null;
            }
            List<TabsNotification> notifications = discoverDao.queryBuilder().orderDesc(TabsNotificationsDao.Properties.CREATED_AT).where(TabsNotificationsDao.Properties.IS_OPENED.eq(Integer.valueOf(0)), new WhereCondition[0]).list();
            if (notifications != null) {
                ArrayList<String> unopenedCategories = new ArrayList<>();
                for (TabsNotification notification : notifications) {
                    if (!unopenedCategories.contains(notification.getCategory())) {
                        unopenedCategories.add(notification.getCategory());
                    }
                }
                return unopenedCategories;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * Counts unopened rows matching both category and content identifier; -1 marks failure so it
     * differs from a real count of 0.
     */
    public int countUnopened(String category, String contentIdentifier) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return -1;
        }
        try {
            DaoSession daoSession = core.getDaoSession();
            if (daoSession == null) {
                return -1;
            }
            TabsNotificationsDao discoverDao = daoSession.getTabsNotificationsDao();
            if (discoverDao == null) {
                return -1;
            }
            List<TabsNotification> notifications =
                    discoverDao.queryBuilder()
                            .orderDesc(TabsNotificationsDao.Properties.CREATED_AT)
                            .where(TabsNotificationsDao.Properties.IS_OPENED.eq(Integer.valueOf(0)), new WhereCondition[0])
                            .where(TabsNotificationsDao.Properties.CONTENT_IDENTIFIER.eq(contentIdentifier), new WhereCondition[0])
                            .where(TabsNotificationsDao.Properties.CATEGORY.eq(category), new WhereCondition[0]).list();
            if (notifications != null) {
                return notifications.size();
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return -1;
    }

    /**
     * Deduplicates by ID: returns false without writing when the database is deleted, the session
     * is missing, the ID, content identifier or category is null or empty, or a row with that ID
     * exists, and true only after inserting. Query and insert errors are not caught here.
     */
    public boolean addNotificationIfAbsent(TabsNotification notification) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted() || notification == null || StringHelper.isNullOrEmptyString(notification.getId())) {
            return false;
        }

        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null) {
            return false;
        }
        String id = notification.getId();
        String contentIdentifier = notification.getContentIdentifier();
        String category = notification.getCategory();
        if (StringHelper.isNullOrEmptyString(id) || StringHelper.isNullOrEmptyString(contentIdentifier) || StringHelper.isNullOrEmptyString(category)) {
            return false;
        }
        List<TabsNotification> notifications = daoSession.getTabsNotificationsDao().queryBuilder()
                .where(TabsNotificationsDao.Properties.ID.eq(id), new WhereCondition[0]).list();
        if (notifications != null && notifications.size() != 0) {
            return false;
        }
        daoSession.getTabsNotificationsDao().insert(notification);
        return true;
    }

    /**
     * Unlike addNotificationIfAbsent, inserts with no duplicate or field checks; a null
     * notification is ignored.
     */
    public void insertNotification(TabsNotification nt) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return;
        }
        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null) {
            return;
        }
        if (nt != null) {
            daoSession.getTabsNotificationsDao().insert(nt);
        }
    }

    /**
     * Clears IS_NEW on new, unopened discover rows; unlike countUnseenDiscover it includes the
     * "smiles" category. Returns 0 on every path, so the result carries no count.
     */
    public int markDiscoverAsSeen() {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return 0;
        }
        try {
            DaoSession daoSession = core.getDaoSession();
            if (daoSession == null) {
                return 0;
            }
            TabsNotificationsDao discoverDao = daoSession.getTabsNotificationsDao();
            if (discoverDao == null) {
                return 0;
            }
            List<TabsNotification> notifications = discoverDao.queryBuilder()
                                                                     .orderDesc(
                                                                             TabsNotificationsDao.Properties.CREATED_AT)
                                                                     .where(TabsNotificationsDao.Properties.IS_NEW.eq(
                                                                             Integer.valueOf(1)), new WhereCondition[0])
                                                                     .where(TabsNotificationsDao.Properties.IS_OPENED.eq(
                                                                             Integer.valueOf(0)), new WhereCondition[0])
                                                                     .where(TabsNotificationsDao.Properties.MENU.eq(
                                                                             "discover"), new WhereCondition[0])
                                                                     .list();
            if (notifications == null || notifications.size() <= 0) {
                return 0;
            }

            for (TabsNotification notification : notifications) {
                notification.setIsNew(Integer.valueOf(0));
                discoverDao.update(notification);
            }
            return 0;
        } catch (Exception e) {
            DebugLog.logError(e);
            return 0;
        }
    }

    /**
     * Marks every row of the category opened and returns true even when none match; false only for
     * a deleted database, a missing session or DAO, or an exception.
     */
    public boolean markCategoryOpened(String filter) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return false;
        }
        try {
            DaoSession daoSession = core.getDaoSession();
            if (daoSession == null) {
                return false;
            }
            TabsNotificationsDao discoverDao = daoSession.getTabsNotificationsDao();
            if (discoverDao == null) {
                return false;
            }
            List<TabsNotification> notifications = discoverDao.queryBuilder().orderDesc(TabsNotificationsDao.Properties.CREATED_AT).where(TabsNotificationsDao.Properties.CATEGORY.eq(filter), new WhereCondition[0]).list();
            if (notifications != null && notifications.size() > 0) {
                for (TabsNotification notification : notifications) {
                    notification.setIsOpened(1);
                    discoverDao.update(notification);
                }
            }
            return true;
        } catch (Exception e) {
            DebugLog.logError(e);
            return false;
        }
    }

    /**
     * Marks opened only the rows matching both content identifier and category; with none, or on a
     * logged failure, nothing changes.
     */
    public void markOpened(String category, String contentId) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return;
        }
        try {
            DaoSession daoSession = core.getDaoSession();
            if (daoSession == null) {
                return;
            }
            TabsNotificationsDao discoverDao = daoSession.getTabsNotificationsDao();
            if (discoverDao != null) {
                List<TabsNotification> notifications = discoverDao.queryBuilder()
                                                                       .orderDesc(TabsNotificationsDao.Properties.CREATED_AT)
                                                                       .where(TabsNotificationsDao.Properties.CONTENT_IDENTIFIER.eq(
                                                                               contentId), new WhereCondition[0])
                                                                       .where(TabsNotificationsDao.Properties.CATEGORY.eq(
                                                                               category), new WhereCondition[0])
                                                                       .list();
                if (notifications == null || notifications.size() <= 0) {
                    return;
                }

                for (TabsNotification nt : notifications) {
                    nt.setIsOpened(1);
                    discoverDao.update(nt);
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }
}
