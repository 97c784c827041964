/*
 * Reads and writes group membership rows (GroupUser) through the greenDAO session held by
 * Core.INSTANCE, one row per group and member, each with an admin flag and an item id. Most
 * lookups and deletes expand a jid with MessageHelper.toChatPair and match both halves of the
 * pair, so a row stored under either form is found. findByJidAndItemId,
 * listGroupMembersExcludingSelf and listGroupsOfUser match the stored value exactly instead. Every
 * method returns early once Core reports the database deleted, giving null or false where a value
 * is expected. findUser is the shared lookup behind updateAdminFlag, insertOrUpdateGroupUser and
 * hasUser.
 */
package app.contacts3;

import android.util.Pair;

import app.core.DaoSession;
import app.error.DebugLog;

import com.ixnenex.core.Core;
import com.ixnenex.dao.GroupUserDao;
import com.ixnenex.model.GroupUser;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.DeleteQuery;

public class GroupUserManager {
    private static final String TAG = "j";
    /**
     * Changes only a row that already exists. When findUser finds none, including when the session
     * is missing, nothing is inserted. Any role other than "o", null included, clears the admin
     * flag.
     */
    public void updateAdminFlag(String groupJid, String userJid, String role) {
        if (groupJid == null || userJid == null) return;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        GroupUser groupUser = findUser(groupJid, userJid);

        if (groupUser != null) {
            // the role "o" marks a group admin
            groupUser.setIsAdmin("o".equals(role));
            core.getDaoSession().getGroupUserDao().insertOrReplace(groupUser);
        }
    }

    public void deleteMembership(String groupJid, String userJid) {
        if (userJid == null || groupJid == null) return;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        Pair<String, String> chatPair = MessageHelper.toChatPair(groupJid);
        Pair<String, String> chatPair2 = MessageHelper.toChatPair(userJid);
        // Removes every row whose group jid equals either form of groupJid and whose user jid
        // equals either form of userJid. A membership stored under any combination of the forms is
        // therefore removed.
        DeleteQuery<GroupUser> deleteQuery = core.getDaoSession().getGroupUserDao().queryBuilder()
                .whereOr(GroupUserDao.Properties.Jid.eq(chatPair.first), GroupUserDao.Properties.Jid.eq(chatPair.second))
                .whereOr(GroupUserDao.Properties.UserJid.eq(chatPair2.first), GroupUserDao.Properties.UserJid.eq(chatPair2.second))
                .buildDelete();
        if (deleteQuery != null) {
            // Rows are deleted in the database without detaching loaded entities from the session,
            // so objects fetched earlier stay in memory.
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    public void deleteUser(GroupUser groupUser) {
        if (groupUser == null) return;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;
        core.getDaoSession().getGroupUserDao().delete(groupUser);
    }

    /**
     * Removes all member rows of the group under either form of groupJid, with the same delete
     * behavior as deleteMembership.
     */
    public void deleteByJid(String groupJid) {
        if (groupJid == null) return;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        Pair<String, String> chatPair = MessageHelper.toChatPair(groupJid);
        DeleteQuery<GroupUser> deleteQuery = core.getDaoSession().getGroupUserDao().queryBuilder()
                .whereOr(GroupUserDao.Properties.Jid.eq(chatPair.first), GroupUserDao.Properties.Jid.eq(chatPair.second))
                .buildDelete();
        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * Returns the first row that matches both jids in either form, or null. The query sets no
     * order, so which row comes first among several matches is not fixed. Unlike most methods
     * here, it also returns null when the session is missing.
     */
    public GroupUser findUser(String groupJid, String userJid) {
        if (groupJid == null || userJid == null) return null;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return null;
        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null) return null;

        Pair<String, String> chatPair = MessageHelper.toChatPair(groupJid);
        Pair<String, String> chatPair2 = MessageHelper.toChatPair(userJid);
        List<GroupUser> list = daoSession.queryBuilder(GroupUser.class).whereOr(GroupUserDao.Properties.Jid.eq(chatPair.first), GroupUserDao.Properties.Jid.eq(chatPair.second)).whereOr(GroupUserDao.Properties.UserJid.eq(chatPair2.first), GroupUserDao.Properties.UserJid.eq(chatPair2.second)).list();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Matches groupJid exactly as given, not its toChatPair forms, together with the item id.
     */
    public GroupUser findByJidAndItemId(String groupJid, String itemId) {
        if (itemId == null || groupJid == null) return null;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return null;

        List<GroupUser> list = core.getDaoSession().queryBuilder(GroupUser.class).where(GroupUserDao.Properties.Jid.eq(groupJid), GroupUserDao.Properties.ItemId.eq(itemId)).list();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * The group jid must match exactly. The user jid matches if the stored value equals userJid,
     * its stripDomain form, or that form passed through core.usernameToJid, so one call covers
     * rows stored under any of the three.
     */
    public GroupUser findByJidAndUser(String groupJid, String userJid) {
        if (userJid == null || groupJid == null) return null;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return null;

        List<GroupUser> list = core.getDaoSession().queryBuilder(GroupUser.class).where(GroupUserDao.Properties.Jid.eq(groupJid)).whereOr(GroupUserDao.Properties.UserJid.eq(userJid), GroupUserDao.Properties.UserJid.eq(MessageHelper.stripDomain(userJid)),
                GroupUserDao.Properties.UserJid.eq(core.usernameToJid(MessageHelper.stripDomain(userJid)))).list();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Null here means a null jid, a deleted database, a missing session or DAO, or a query
     * exception, which is logged. An empty list means the group has no stored members.
     */
    public List<GroupUser> findGroupUsers(String groupJid) {
        if (groupJid == null) return null;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return null;
        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null) return null;

        GroupUserDao groupUserDao = daoSession.getGroupUserDao();
        if (groupUserDao == null) return null;

        Pair<String, String> chatPair = MessageHelper.toChatPair(groupJid);
        String bareJid = chatPair.first;
        String userPart = chatPair.second;
        try {
            return groupUserDao.queryBuilder().whereOr(GroupUserDao.Properties.Jid.eq(userPart), GroupUserDao.Properties.Jid.eq(bareJid)).list();
        } catch (Exception e) {
            DebugLog.logError(e);
            return null;
        }
    }

    public List<GroupUser> listGroupMembersExcludingSelf(String groupJid) {
        if (groupJid == null) return null;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return null;

        // Rows whose user jid equals the own jid from AppPreferences are left out. The group jid
        // is matched exactly.
        return core.getDaoSession().getGroupUserDao().queryBuilder().where(GroupUserDao.Properties.Jid.eq(groupJid)).where(GroupUserDao.Properties.UserJid.notEq(AppPreferences.instance.getOwnJid())).list();
    }

    public List<GroupUser> listGroupsOfUser(String userJid) {
        if (userJid == null) return null;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return null;

        // Returns every membership row of one user across all groups, matching userJid exactly.
        return core.getDaoSession().queryBuilder(GroupUser.class)
                .where(GroupUserDao.Properties.UserJid.eq(userJid)).list();
    }

    /**
     * Synchronized so that, on this instance, the lookup and the write below cannot interleave
     * with another call. Neither jid is checked for null: findUser returns null for a null jid, so
     * a new row is built holding that null.
     */
    public synchronized void insertOrUpdateGroupUser(String groupJid, String userJid, String role, String itemId) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        GroupUser groupUser = findUser(groupJid, userJid);
        if (groupUser == null) {
            groupUser = new GroupUser();
            groupUser.setJid(groupJid);
            groupUser.setUserJid(userJid);
        }
        // The admin flag is recomputed on every call, so an existing admin passed any role other
        // than "o" loses the flag.
        groupUser.setIsAdmin("o".equals(role));
        // A null item id is stored as an empty string, and a non-null one replaces any stored id.
        if (itemId == null) {
            groupUser.setItemId("");
        } else {
            groupUser.setItemId(itemId);
        }

        DaoSession daoSession = core.getDaoSession();
        // A newly built row exists only in memory until this point; with no session it is dropped
        // without being stored.
        if (daoSession == null) return;

        AbstractDao groupUserDao = daoSession.getGroupUserDao();
        if (groupUserDao != null) {
            groupUserDao.insertOrReplace(groupUser);
        } else {
            Logger.debug(TAG, "insertOrUpdateGroupUsers:null");
        }
    }

    public boolean hasUser(String groupJid, String userJid) {
        // Also false for null jids, a deleted database or a missing session, since findUser
        // returns null in each of those cases.
        return findUser(groupJid, userJid) != null;
    }
}
