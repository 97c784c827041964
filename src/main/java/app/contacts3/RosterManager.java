/*
 * Keeps the local roster table in step with contacts: it creates, looks up, updates, blocks,
 * unblocks and deletes Roster rows through the DaoSession held by the Core singleton. Every method
 * returns early, with null, false or nothing, once Core reports the database deleted. Lookups by
 * JID go through findRoster, which also matches other forms of the JID, and hasRoster and
 * saveContact are built on it. saveContact is the main write path: it merges a Contact into the
 * roster's Vcard, creating the roster first when none exists, and then refreshes the linked
 * UserInfo for chat contacts.
 */
package app.contacts3;

import android.util.Pair;

import com.ixnenex.core.Core;
import com.ixnenex.dao.RosterDao;
import com.ixnenex.library.models.Contact;
import com.ixnenex.model.Roster;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.ContactUtils;
import com.ixnenex.utils.StringHelper;

import java.util.HashMap;
import java.util.List;

import app.error.DebugLog;
import app.core.DaoSession;

import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.json.JSONObject;

public class RosterManager {

    /**
     * Runs only for the exact, case-sensitive type "chat" and only when the vcard already has a
     * UserInfo; it copies mobile number, status and the contact's JID (stored as email) and writes
     * that row. contactType must be non-null here; saveContact, the caller shown, catches and logs
     * what it would throw.
     */
    private void updateChatUserInfo(String contactType, Vcard vcard, Contact contact) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        if (contactType.equals("chat")) {
            UserInfo userInfo = vcard.getUserInfo();
            if (userInfo != null) {
                userInfo.setMobileNo(contact.getMobileNumber());
                userInfo.setStatus(contact.getStatus());
                userInfo.setEmail(contact.getJid());
                core.getDaoSession().getUserInfoDao().update(userInfo);
            }
        }
    }

    /**
     * Sets IsBlock to 1 on the single roster whose JID matches exactly; unique() expects at most
     * one such row, and an unknown JID or a missing session leaves the table untouched.
     */
    public void blockRoster(String jid) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        org.greenrobot.greendao.query.QueryBuilder queryBuilder;
        Roster roster;

        if (core.getDaoSession() != null) {
            queryBuilder = core.getDaoSession().queryBuilder(Roster.class);
            roster = (Roster) queryBuilder.where(RosterDao.Properties.Jid.eq(jid), new org.greenrobot.greendao.query.WhereCondition[0]).unique();

            if (roster != null) {
                roster.setIsBlock(1);
                core.getDaoSession().getRosterDao().update(roster);
            }
        }
    }

    public void resetActiveTypes() {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        // The first bound value is the new type and the second is the one matched, so every
        // live_contact row becomes unknown_contact in one raw statement that does not go through
        // the Roster entities.
        String sqlCommand = "update ROSTER set " + RosterDao.Properties.IsActiveType.columnName + "=? where " + RosterDao.Properties.IsActiveType.columnName + "=?";
        core.getDaoSession().getDatabase().execSQL(sqlCommand, new Object[]{"unknown_contact", "live_contact"});
    }

    /**
     * Removes all local_contact rows in one transaction; on failure the error is logged and the
     * rows stay.
     */
    public void deleteLocalContacts() {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        if (core.getDaoSession() != null && core.getDaoSession().getRosterDao() != null) {
            try {
                List<Roster> rosters = core.getDaoSession().queryBuilder(Roster.class).where(RosterDao.Properties.IsActiveType.eq("local_contact"), new WhereCondition[0]).list();
                core.getDaoSession().getRosterDao().deleteInTx(rosters);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }

    public void deleteRosterByJid(String jid) {
        DeleteQuery deleteQuery;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        // toChatPair gives two JID forms and a row matching either is deleted; the delete runs as
        // SQL without detaching entities the session already holds, so those objects are left as
        // they were.
        Pair<String, String> pair = MessageHelper.toChatPair(jid);
        deleteQuery = core.getDaoSession().queryBuilder(Roster.class)
                .whereOr(
                        RosterDao.Properties.Jid.eq(pair.first),
                        RosterDao.Properties.Jid.eq(pair.second),
                        new WhereCondition[0]
                ).buildDelete();
        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * The three conditions are ORed: every live_contact row, plus every groupchat or broadcast row
     * whatever its active type.
     */
    public List<Roster> getLiveRosters() {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return null;
        }
        QueryBuilder<Roster> queryBuilder = core.getDaoSession().getRosterDao().queryBuilder();
        return queryBuilder.whereOr(RosterDao.Properties.IsActiveType.eq("live_contact"), RosterDao.Properties.RosterType.eq("groupchat"), RosterDao.Properties.RosterType.eq("broadcast")).list();
    }

    public List<Roster> getRostersByType(String type) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return null;
        return core.getDaoSession().getRosterDao().queryBuilder().where(RosterDao.Properties.RosterType.eq(type), new WhereCondition[0]).list();
    }

    /**
     * Returns blocked rows of the given type, leaving out local contacts; null means the database
     * or DAO is unavailable, whereas no matches gives an empty list.
     */
    public List<Roster> getBlockedRosters(String type) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return null;

        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null || daoSession.getRosterDao() == null) return null;

        QueryBuilder<Roster> queryBuilder = core.getDaoSession().getRosterDao().queryBuilder();
        return queryBuilder.where(queryBuilder.and(
                RosterDao.Properties.IsBlock.eq(Integer.valueOf(1)),
                RosterDao.Properties.RosterType.eq(type),
                RosterDao.Properties.IsActiveType.notEq("local_contact")),
                new WhereCondition[0]).list();
    }

    /**
     * Returns null rather than an empty map when the database is deleted, nobody is logged in, the
     * session or DAO is missing, or the DAO's JSON for this type is null or has no entries;
     * otherwise the repository fills a new map from that JSON.
     */
    public HashMap<String, com.ixnenex.core.sample.model.Contact> getContactsMap(String type) {
        Core core = Core.INSTANCE;
        DaoSession daoSession = core.getDaoSession();
        if (core.isDBDeleted() || !core.isLoggedIn() || daoSession == null) {
            return null;
        }
        RosterDao rosterDao = daoSession.getRosterDao();
        if (rosterDao == null) {
            return null;
        }
        HashMap<String, com.ixnenex.core.sample.model.Contact> callsMap = new HashMap<>();
        JSONObject jsonObject = rosterDao.getContactsJson(type);
        if (jsonObject == null || jsonObject.length() == 0) {
            return null;
        }
        DatabaseHub.goChatContactRepository.fillContactMap(callsMap, jsonObject);
        return callsMap;
    }

    public Roster findRoster(String jid) {
        String userPart;
        String domainJid;
        Core core = Core.INSTANCE;
        // A null JID yields null, so hasRoster(null) is false.
        if (core.isDBDeleted() || jid == null) {
            return null;
        }
        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null) {
            return null;
        }
        // Match the given JID, its bare user part and that user part on the XMPP domain.
        if (!jid.contains("mix")) {
            userPart = MessageHelper.stripDomain(jid);
            domainJid = userPart + "@" + core.getXmppDomainName();
        } else {
            // For a JID containing "mix" no domain form is built, so the query below reduces to
            // the JID matched twice.
            userPart = jid;
            domainJid = null;
        }
        QueryBuilder queryBuilder = daoSession.queryBuilder(Roster.class);
        if (queryBuilder == null) {
            return null;
        }
        QueryBuilder<Roster> query;
        if (domainJid != null) {
            query = queryBuilder.whereOr(RosterDao.Properties.Jid.eq(jid), RosterDao.Properties.Jid.eq(userPart), RosterDao.Properties.Jid.eq(domainJid));
        } else {
            query = queryBuilder.whereOr(RosterDao.Properties.Jid.eq(jid), RosterDao.Properties.Jid.eq(userPart));
        }
        List<Roster> rosters = query.list();
        // Several rows can match the candidate forms and no order is set, so whichever row the
        // query returns first is taken.
        return rosters.isEmpty() ? null : rosters.get(0);
    }

    /**
     * The two where calls are joined with AND, so only live_contact rows of the type come back;
     * the opened and ready flags are only logged and do not affect the result.
     */
    public List<Roster> getLiveRostersByType(String type) {
        Core core = Core.INSTANCE;
        boolean isDBDeleted = core.isDBDeleted();
        boolean daoSessionIsNull = core.getDaoSession() == null;
        Logger.debug("app_vns", "isDBDeleted=" + isDBDeleted);
        Logger.debug("app_vns", "daoSessionIsNull=" + daoSessionIsNull);
        if (isDBDeleted || daoSessionIsNull || core.getDaoSession().getRosterDao() == null) {
            Logger.debug("app_vns", "rosterDaoIsNull");
            return null;
        }
        boolean isDBOpened = core.isDBOpened();
        boolean isDBReady = core.isDBReady();
        Logger.debug("app_vns", "isDBOpened=" + isDBOpened);
        Logger.debug("app_vns", "isDBReady=" + isDBReady);

        return core.getDaoSession().getRosterDao().queryBuilder()
                .where(RosterDao.Properties.RosterType.eq(type))
                .where(RosterDao.Properties.IsActiveType.eq("live_contact"))
                .list();
    }

    /**
     * Synchronized on this manager, so concurrent saves do not interleave. With an existing
     * roster, the contact's fields are merged into its Vcard and stored. With none, a contact
     * whose nickname and name are both blank is dropped; otherwise a roster is inserted and the
     * method calls itself, which now finds the roster and takes the update path, while if the row
     * still isn't found the chain ends. Any exception is logged and swallowed.
     */
    public synchronized void saveContact(Contact contact, String contactType) {
        Roster rosterByJid;
        Vcard vcard;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        if (contactType != null && contactType.equalsIgnoreCase("chat")) {
            Logger.debug("roster", "rosterType=" + contactType);
        }

        try {
            if (hasRoster(contact.getJid())) {
                rosterByJid = findRoster(contact.getJid());

                if (rosterByJid.getVcard() != null) {
                    vcard = rosterByJid.getVcard();
                } else {
                    vcard = new Vcard();
                }
                // The stored nickname is kept before it is overwritten because broadcast rosters
                // of unknown contacts restore it below.
                String nickName = vcard.getNickName();

                String vcardJid = contact.getJid();

                // Same rule as findRoster: JIDs containing "mix" are kept whole, others are stored
                // in their stripDomain form.
                if (!vcardJid.contains("mix")) vcardJid = MessageHelper.stripDomain(vcardJid);
                vcard.setJid(vcardJid);
                vcard.setNickName(contact.getNickName());
                vcard.setLevel(contact.getLevel());

                rosterByJid.setIsActiveType(StringHelper.trimOrEmpty(contact.getIsActiveType()));

                String image = StringHelper.trimOrEmpty(contact.getImage());
                String number = contact.getMobileNumber();
                // The number is stored only when present and not judged identical to the JID; the
                // cached phone-book name is added only when it exists and differs from the number,
                // ignoring case, and otherwise any phone name already on the vcard stays.
                if (number != null && !number.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(contact.getJid(), number)) {
                    vcard.setMobileNumber(number);
                    String cachedName = ContactUtils.getCachedName(number);
                    if (cachedName != null && !cachedName.equalsIgnoreCase(number)) {
                        vcard.setPhoneName(cachedName);
                    }
                }
                vcard.setImage(image);

                // Trace for an unknown contact: the contact's nickname set above is replaced by
                // stripDomain of the vcard JID unless that JID equals the admin_user preference; a
                // broadcast roster then gets its earlier nickname back, also as server user name,
                // while any other roster gets its server user name from getContactName.
                if (rosterByJid.getIsActiveType().equals("unknown_contact") && !AppPreferences.instance.getJsonString("admin_user").equals(vcard.getJid())) {
                    vcard.setNickName(MessageHelper.stripDomain(vcard.getJid()));
                }
                if (rosterByJid.getIsActiveType().equals("unknown_contact")) {
                    if (rosterByJid.getRosterType().equals("broadcast")) {
                        vcard.setNickName(nickName);
                        vcard.setServerUserName(StringHelper.trimOrEmpty(nickName));
                    } else {
                        vcard.setServerUserName(MessageHelper.getContactName(contact));
                    }
                } else {
                    vcard.setServerUserName(MessageHelper.getContactName(contact));
                }
                vcard.setEmail(StringHelper.trimOrEmpty(contact.getEmail()));
                vcard.setDescription(StringHelper.trimOrEmpty(contact.getDescription()));

                // The vcard is attached before the roster row is written, then stored with
                // insertOrReplace, and the roster is written again after UserInfo is refreshed.
                rosterByJid.setVcard(vcard);
                core.getDaoSession().getRosterDao().update(rosterByJid);
                core.getDaoSession().getVcardDao().insertOrReplace(vcard);
                updateChatUserInfo(contactType, vcard, contact);
                core.getDaoSession().getRosterDao().update(rosterByJid);
            } else {
                if (StringHelper.trimOrEmpty(contact.getNickName()).isEmpty() && StringHelper.trimOrEmpty(contact.getName()).isEmpty())
                    return;
                insertRoster(contact.getJid(), contactType, StringHelper.trimOrEmpty(contact.getIsActiveType()));
                if (hasRoster(contact.getJid())) saveContact(contact, contactType);
            }
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }
    }

    /**
     * Builds an unblocked roster and writes it with insertOrReplace; the object is returned even
     * when the write fails and is only logged, so a non-null result does not prove the row exists.
     */
    public Roster insertRoster(String jid, String type, String activeType) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()){
            return null;
        }
        Roster roster = new Roster();
        roster.setJid(jid);
        roster.setRosterType(type);
        roster.setIsActiveType(activeType);
        roster.setIsBlock(Integer.valueOf(0));
        try {
            core.getDaoSession().getRosterDao().insertOrReplace(roster);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return roster;
    }

    /**
     * Writes the whole list in one transaction, only while logged in and with a session and DAO;
     * otherwise, or on a logged failure, nothing is stored.
     */
    public void insertRosters(List<Roster> rosters) {
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) {
            return;
        }
        if (core.isLoggedIn() && core.getDaoSession() != null && core.getDaoSession().getRosterDao() != null) {
            try {
                core.getDaoSession().getRosterDao().insertOrReplaceInTx(rosters);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * Runs the full findRoster query, so its JID matching rules apply here too.
     */
    public boolean hasRoster(String jid) {
        if (Core.INSTANCE.isDBDeleted()) return false;
        return findRoster(jid) != null;
    }

    public void unblockAll() {
        org.greenrobot.greendao.database.Database database;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        // Clears IsBlock on every blocked row in one raw statement; with no session or database
        // nothing happens.
        String sql = "update ROSTER set " + RosterDao.Properties.IsBlock.columnName + "==? where " + RosterDao.Properties.IsBlock.columnName + "==?";
        if (!(core.getDaoSession() == null || core.getDaoSession().getDatabase() == null)) {
            database = core.getDaoSession().getDatabase();
            database.execSQL(sql, new Object[]{Integer.valueOf(0), Integer.valueOf(1)});
        }
    }

    /**
     * Counterpart of blockRoster: sets IsBlock to 0 on the one exact JID match, if any.
     */
    public void unblockRoster(String jid) {
        Roster roster;
        Core core = Core.INSTANCE;
        if (core.isDBDeleted()) return;

        if (core.getDaoSession() != null) {
            roster = core.getDaoSession().queryBuilder(Roster.class).where(RosterDao.Properties.Jid.eq(jid), new WhereCondition[0]).unique();
            if (roster != null) {
                roster.setIsBlock(0);
                core.getDaoSession().getRosterDao().update(roster);
            }
        }
    }
}
