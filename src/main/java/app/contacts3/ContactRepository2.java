/*
 * Reads and writes contact records, meaning Vcard rows and their linked UserInfo rows, through the
 * greenDAO session that Core.INSTANCE holds. Every method first checks Core.INSTANCE.isDBDeleted()
 * and, when that is true, returns null, false or nothing. Most methods also stop when the session
 * or DAO is null. Lookups find a Vcard by several forms of a JID or by mobile number.
 * createOrUpdateVcard and updateVcardFromJson merge incoming data into a row found that way and
 * create a new row only when none matches. The bulk save methods write whole lists with
 * insertOrReplaceInTx.
 */
package app.contacts3;

import android.util.Pair;

import app.core.DaoSession;
import app.error.DebugLog;

import com.ixnenex.core.Core;
import com.ixnenex.dao.GroupUserDao;
import com.ixnenex.dao.UserInfoDao;
import com.ixnenex.dao.VcardDao;
import com.ixnenex.library.models.Contact;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONObject;

public class ContactRepository2 {
    private static final String logTag = "w";

    /**
     * Fills the given UserInfo, or a new one when it is null, from the contact and writes it with
     * insertOrReplace. The email is the contact JID with the "domain" preference string appended.
     * The mobile number is copied only when it is non-empty and ContactManager does not judge it
     * identical to the JID; otherwise any stored number is kept.
     */
    private void saveUserInfo(Contact contact, UserInfo userInfo) {
        if (Core.INSTANCE.isDBDeleted())
            return;
        if (userInfo == null)
            userInfo = new UserInfo();
        userInfo.setJid(contact.getJid());
        userInfo.setStatus(StringHelper.trimOrEmpty(contact.getStatus()));
        userInfo.setEmail(contact.getJid() + AppPreferences.instance.getJsonString("domain"));

        String mobileNumber = contact.getMobileNumber();
        if (mobileNumber != null && !mobileNumber.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(contact.getJid(), mobileNumber))
            userInfo.setMobileNo(mobileNumber);
        Core.INSTANCE.getDaoSession().getUserInfoDao().insertOrReplace(userInfo);
    }

    /**
     * Inner-joins Vcard to GroupUser on Vcard.Jid = GroupUser.UserJid, keeps rows whose
     * GroupUser.Jid is the group JID, and sorts them by nickname ascending. A group member with no
     * Vcard row is not returned.
     */
    public List<Vcard> getGroupMembers(String groupJid) {
        if (Core.INSTANCE.isDBDeleted())
            return null;
        QueryBuilder<Vcard> queryBuilder = Core.INSTANCE.getDaoSession().getVcardDao().queryBuilder().orderAsc(VcardDao.Properties.NickName);
        queryBuilder.join(VcardDao.Properties.Jid, GroupUser.class, GroupUserDao.Properties.UserJid)
                .where(GroupUserDao.Properties.Jid.eq(groupJid));
        return queryBuilder.list();
    }

    /**
     * Returns the first non-empty mobile number among the UserInfo rows for this JID that is not
     * identical to the JID itself. It returns null when no row qualifies or when there is no
     * session.
     */
    public String getMobileNumberForJid(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return null;
        if (Core.INSTANCE.getDaoSession() != null) {
            QueryBuilder<UserInfo> qbMobile = Core.INSTANCE.getDaoSession().queryBuilder(UserInfo.class).where(UserInfoDao.Properties.Jid.eq(jid));
            List<UserInfo> mobileResult = qbMobile.list();
            if (mobileResult != null && mobileResult.size() > 0) {
                for (UserInfo ui : mobileResult) {
                    String mobileNumber = ui.getMobileNo();
                    if (mobileNumber != null && !mobileNumber.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(jid, mobileNumber))
                        return mobileNumber;
                }
            }
        }
        return null;
    }

    /**
     * Matches rows whose mobile number equals the argument but whose JID differs from the JID Core
     * derives from that number. A Vcard keyed by the number itself is therefore excluded. On no
     * match, null input or a logged query exception, it returns null rather than an empty list.
     */
    public List<Vcard> findVcardsByMobileNumber(String mobileNumber) {
        if (Core.INSTANCE.isDBDeleted())
            return null;
        if (mobileNumber != null) {
            try {
                List<Vcard> vcardsList = Core.INSTANCE.getDaoSession().getVcardDao().queryBuilder()
                        .where(VcardDao.Properties.MOBILE_NUMBER.eq(mobileNumber), VcardDao.Properties.Jid.notEq(Core.INSTANCE.usernameToJid(mobileNumber)))
                        .list();
                if (!vcardsList.isEmpty())
                    return vcardsList;
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        return null;
    }

    /**
     * Runs one OR query over three JID forms: the JID as given and both values from
     * MessageHelper.toChatPair. No ordering is set, so with several matches the first row of the
     * list wins. It returns null for a null JID, a missing session or DAO, no match, or an
     * exception.
     */
    public Vcard findVcardByJid(String jid) {
        if (Core.INSTANCE.isDBDeleted())
            return null;
        DaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null)
            return null;
        AbstractDao vcardAbstractDao = daoSession.getVcardDao();
        if (vcardAbstractDao == null)
            return null;
        if (jid != null) {
            Pair<String, String> pair = MessageHelper.toChatPair(jid);
            String bareJid = pair.first, userPart = pair.second;
            try {
                Property property = VcardDao.Properties.Jid;
                List<Vcard> vcards = vcardAbstractDao.queryBuilder().whereOr(property.eq(jid),
                        property.eq(userPart), property.eq(bareJid))
                        .list();
                if (!vcards.isEmpty())
                    return vcards.get(0);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        return null;
    }

    /**
     * Matches by mobile number first and then by JID. A row found by number therefore has its JID
     * overwritten with jid. A new row is written with insert, a found row with update.
     */
    public void updateVcardFromJson(String jid, String phoneName, String mobileNumber, JSONObject jsonObject) {
        if (Core.INSTANCE.isDBDeleted())
            return;
        DaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null) {
            Logger.debug(logTag, "NULL DAO SESSION!");
            return;
        }
        AbstractDao vcardAbstractDao = daoSession.getVcardDao();
        if (vcardAbstractDao == null)
            return;

        // optString yields "" for a missing key, so JSON without "nickName", or a null or empty
        // mobileNumber, leaves the database untouched.
        String name = jsonObject.optString("nickName");
        if (!name.isEmpty()) {
            if (mobileNumber != null && !mobileNumber.isEmpty()) {
                List<Vcard> vcards = findVcardsByMobileNumber(mobileNumber);
                Vcard vcard = null;
                boolean newVcardItem = false;
                if (vcards != null && vcards.size() > 0)
                    vcard = vcards.get(0);
                if (vcard == null) {
                    vcard = findVcardByJid(jid);
                    if (vcard == null) {
                        newVcardItem = true;
                        vcard = new Vcard();
                    }
                }
                vcard.setJid(jid);
                vcard.setMobileNumber(mobileNumber);
                vcard.setDescription(jsonObject.optString("status"));
                // optInt gives 0 when "level" is absent or not numeric. In the same way, missing
                // "status" or "image" keys store an empty string over any earlier value.
                vcard.setLevel(jsonObject.optInt("level"));
                vcard.setNickName(name);
                vcard.setServerUserName(name);
                vcard.setPhoneName(phoneName);
                vcard.setImage(jsonObject.optString("image"));
                if (newVcardItem)
                    vcardAbstractDao.insert(vcard);
                else
                    vcardAbstractDao.update(vcard);
            }
        }
    }

    /**
     * Writes the whole list in one transaction, replacing rows that share a key.
     */
    public void saveUserInfoList(List<UserInfo> userInfoList) {
        if (Core.INSTANCE.isDBDeleted())
            return;
        if (Core.INSTANCE.getDaoSession() != null && Core.INSTANCE.getDaoSession().getUserInfoDao() != null)
            Core.INSTANCE.getDaoSession().getUserInfoDao().insertOrReplaceInTx(userInfoList);
    }

    /**
     * Returns null when the database is deleted, the session is missing, or the contact has no
     * nickname, name or mobile number. Otherwise it fills a found or new Vcard, saves it, and
     * saves the UserInfo for "chat" chats. If an exception is thrown after the Vcard is assigned,
     * it is logged and the partly filled Vcard is returned, possibly unsaved.
     */
    public Vcard createOrUpdateVcard(Contact contact, String chatType) {
        if (Core.INSTANCE.isDBDeleted())
            return null;
        if (Core.INSTANCE.getDaoSession() == null) {
            Logger.debug(logTag, "NULL DAO SESSION!");
            return null;
        }
        if (contact.getNickName() == null && contact.getName() == null && contact.getMobileNumber() == null) {
            Logger.debug(logTag, "Vcard has no valid info!, jID = " + contact.getJid());
            return null;
        }
        String originalJid = null;
        Vcard vcard = null;
        try {
            String name = contact.getNickName();
            contact.getName();
            if (name != null)
                name = name.replace("%2C", ",").replace("%2c", ",");

            // originalJid keeps the unmodified JID for the lookup and for the mobile-number
            // identity check further down.
            String jid = originalJid = contact.getJid();
            // JIDs containing "mix" are kept whole, all others lose their domain
            if (!jid.contains("mix"))
                jid = MessageHelper.stripDomain(jid);

            List<Vcard> vcards = Core.INSTANCE.getDaoSession().queryBuilder(Vcard.class)
                    .whereOr(VcardDao.Properties.Jid.eq(originalJid), VcardDao.Properties.Jid.eq(jid)).list();
            // A found row keeps its stored phone name; only a new row takes the contact's phone
            // name.
            if (!ListUtils.isListEmpty(vcards)) {
                vcard = vcards.get(0);
                vcard.setNickName(name);
            } else {
                vcard = new Vcard();
                vcard.setJid(jid);
                vcard.setNickName(name);
                vcard.setPhoneName(contact.getPhoneName());
            }
            vcard.setLevel(contact.getLevel());

            String contactType = StringHelper.trimOrEmpty(contact.getIsActiveType());
            // For the "unknown_contact" type, the nickname becomes the formatted mobile number.
            // The exception is when the contact's JID, with its domain stripped, equals the
            // "admin_user" preference.
            if (contactType.equals("unknown_contact") && !AppPreferences.instance.getJsonString("admin_user").equals(MessageHelper.stripDomain(contact.getJid())))
                vcard.setNickName(MessageHelper.formatPhoneNumber(contact.getMobileNumber()));

            vcard.setImage(StringHelper.trimOrEmpty(contact.getImage()));
            vcard.setServerUserName(MessageHelper.getContactName(contact));
            vcard.setEmail(StringHelper.trimOrEmpty(contact.getEmail()));
            vcard.setDescription(StringHelper.trimOrEmpty(contact.getDescription()));

            // If reading the linked UserInfo throws, the error is logged and a fresh UserInfo is
            // used instead.
            UserInfo userInfo = null;
            try {
                userInfo = vcard.getUserInfo();
            } catch (Exception err) {
                DebugLog.logError(err);
            }
            if (userInfo == null)
                userInfo = new UserInfo();
            String mobileNumber = contact.getMobileNumber();
            // The number is written only when it is not identical to the original JID. When it is
            // not written, the previous values on both objects stay.
            if (mobileNumber != null && !mobileNumber.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(originalJid, mobileNumber)) {
                userInfo.setMobileNo(mobileNumber);
                vcard.setMobileNumber(mobileNumber);
            }

            try {
                vcard.setUserInfo(userInfo);
            } catch (Exception err) {
                DebugLog.logError(err);
            }
            // Set last before saving, so both found and new rows are stored under jid. A row
            // matched by its full original JID is therefore written back under the domain-stripped
            // form, unless the JID contains "mix".
            vcard.setJid(jid);

            Core.INSTANCE.getDaoSession().getVcardDao().insertOrReplace(vcard);

            // The UserInfo is written only for the "chat" type. saveUserInfo reapplies the
            // mobile-number rule and also fills the JID, status and email.
            if ("chat".equals(chatType))
                saveUserInfo(contact, userInfo);

            return vcard;
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }
        return vcard;
    }

    /**
     * Writes the whole list in one transaction, replacing rows that share a key.
     */
    public void saveVcardList(List<Vcard> vcards) {
        if (Core.INSTANCE.isDBDeleted())
            return;
        if (Core.INSTANCE.getDaoSession() != null && Core.INSTANCE.getDaoSession().getVcardDao() != null)
            Core.INSTANCE.getDaoSession().getVcardDao().insertOrReplaceInTx(vcards);
    }

    /**
     * True only when findVcardByJid finds a row, using any of its JID forms, and that row's
     * nickname is non-null; an empty nickname still counts.
     */
    public boolean hasNickName(String chatJid) {
        if (Core.INSTANCE.isDBDeleted())
            return false;
        Vcard vcard = findVcardByJid(chatJid);
        return vcard != null && vcard.getNickName() != null;
    }

    /**
     * Skips a null Vcard or one without a JID. It decodes the commas in the nickname on the passed
     * object itself and then writes it with insertOrReplace.
     */
    public void saveVcard(Vcard vCard) {
        if (Core.INSTANCE.isDBDeleted())
            return;
        if (vCard == null || vCard.getJid() == null)
            return;
        String newNickName = vCard.getNickName();
        if (newNickName != null)
            vCard.setNickName(newNickName.replace("%2C", ",").replace("%2c", ","));

        Core.INSTANCE.getDaoSession().getVcardDao().insertOrReplace(vCard);
    }
}
