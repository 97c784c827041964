/*
 * Builds one greenDAO session over a database. It clones each per-DAO configuration from the
 * master's map, gives each clone an identity scope of the requested type, builds the 26 DAOs from
 * those clones, and registers each DAO under its entity class. DaoMaster.newSession supplies the
 * map, so every DAO class looked up here must already be registered there. Getters hand out the
 * DAO instances created once in the constructor, so all work done through one session shares that
 * session's caches.
 */
package app.core;

import com.ixnenex.dao.BotDao;
import com.ixnenex.dao.CallLogsDao;
import com.ixnenex.dao.ChannelDao;
import com.ixnenex.dao.ChannelMessageDao;
import com.ixnenex.dao.CountryDao;
import com.ixnenex.dao.EventDao;
import com.ixnenex.dao.FavoritesDao;
import com.ixnenex.dao.FilesDao;
import com.ixnenex.dao.GoChatContactDao;
import com.ixnenex.dao.GroupUserDao;
import com.ixnenex.dao.LinksDao;
import com.ixnenex.dao.MessageDao;
import com.ixnenex.dao.MsgStatusDao;
import com.ixnenex.dao.OfflineReceiptDao;
import com.ixnenex.dao.PhoneContactDao;
import com.ixnenex.dao.PollDao;
import com.ixnenex.dao.PurchaseDao;
import com.ixnenex.dao.RecentDao;
import com.ixnenex.dao.RosterDao;
import com.ixnenex.dao.SettingsDao;
import com.ixnenex.dao.StatusDao;
import com.ixnenex.dao.TabsNotificationsDao;
import com.ixnenex.dao.TempMessageDao;
import com.ixnenex.dao.UnSentChannelMessagesDao;
import com.ixnenex.dao.UserInfoDao;
import com.ixnenex.dao.VcardDao;
import com.ixnenex.model.Bot;
import com.ixnenex.model.CallLogs;
import com.ixnenex.model.Channel;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.model.Country;
import com.ixnenex.model.DbFileMessage;
import com.ixnenex.model.Event;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Link;
import com.ixnenex.model.Message;
import com.ixnenex.model.MsgStatus;
import com.ixnenex.model.OfflineReceipt;
import com.ixnenex.model.PhoneContact;
import com.ixnenex.model.Poll;
import com.ixnenex.model.Purchase;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;
import com.ixnenex.model.Settings;
import com.ixnenex.model.StarredMessage;
import com.ixnenex.model.Status;
import com.ixnenex.model.TabsNotification;
import com.ixnenex.model.TempMessage;
import com.ixnenex.model.UnsentChannelMessage;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies of the master's configurations. Each copy carries this
     * session's identity scope, so entity caches are never shared between two sessions built from
     * the same master.
     */
    private final DaoConfig countryConfig;
    private final DaoConfig userInfoConfig;
    private final DaoConfig vcardConfig;
    private final DaoConfig rosterConfig;
    private final DaoConfig groupUserConfig;
    private final DaoConfig statusConfig;
    private final DaoConfig messageConfig;
    private final DaoConfig msgStatusConfig;
    private final DaoConfig recentConfig;
    private final DaoConfig tempMessageConfig;
    private final DaoConfig offlineReceiptConfig;
    private final DaoConfig callLogsConfig;
    private final DaoConfig pollConfig;
    private final DaoConfig filesConfig;
    private final DaoConfig linksConfig;
    private final DaoConfig favoritesConfig;
    private final DaoConfig purchaseConfig;
    private final DaoConfig eventConfig;
    private final DaoConfig channelConfig;
    private final DaoConfig unSentChannelMessagesConfig;
    private final DaoConfig channelMessageConfig;
    private final DaoConfig tabsNotificationsConfig;
    private final DaoConfig phoneContactConfig;
    private final DaoConfig botConfig;
    private final DaoConfig settingsConfig;
    private final DaoConfig goChatContactConfig;

    /**
     * There is one DAO per table, each bound to its own config clone and to this session.
     * countryDao has no getter below; it is reachable through its registration under the Country
     * entity class.
     */
    private final CountryDao countryDao;
    private final UserInfoDao userInfoDao;
    private final VcardDao vcardDao;
    private final RosterDao rosterDao;
    private final GroupUserDao groupUserDao;
    private final StatusDao statusDao;
    private final MessageDao messageDao;
    private final MsgStatusDao msgStatusDao;
    private final RecentDao recentDao;
    private final TempMessageDao tempMessageDao;
    private final OfflineReceiptDao offlineReceiptDao;
    private final CallLogsDao callLogsDao;
    private final PollDao pollDao;
    private final FilesDao filesDao;
    private final LinksDao linksDao;
    private final FavoritesDao favoritesDao;
    private final PurchaseDao purchaseDao;
    private final EventDao eventDao;
    private final ChannelDao channelDao;
    private final UnSentChannelMessagesDao unSentChannelMessagesDao;
    private final ChannelMessageDao channelMessageDao;
    private final TabsNotificationsDao tabsNotificationsDao;
    private final PhoneContactDao phoneContactDao;
    private final BotDao botDao;
    private final SettingsDao settingsDao;
    private final GoChatContactDao goChatContactDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Hands db to AbstractDaoSession, which uses it for session-level work such as running
        // transactions across several DAOs.
        super(db);

        // Cloning leaves the master's DaoConfig untouched, so the scope set next affects only this
        // session. If a DAO class is missing from the map, get returns null and the clone call
        // throws, which aborts construction.
        countryConfig = daoConfigMap.get(CountryDao.class).clone();
        // With IdentityScopeType.Session this creates a cache that returns the same object for the
        // same key inside this session. With None, no cache is created and every load builds a new
        // object.
        countryConfig.initIdentityScope(type);

        userInfoConfig = daoConfigMap.get(UserInfoDao.class).clone();
        userInfoConfig.initIdentityScope(type);

        vcardConfig = daoConfigMap.get(VcardDao.class).clone();
        vcardConfig.initIdentityScope(type);

        rosterConfig = daoConfigMap.get(RosterDao.class).clone();
        rosterConfig.initIdentityScope(type);

        groupUserConfig = daoConfigMap.get(GroupUserDao.class).clone();
        groupUserConfig.initIdentityScope(type);

        statusConfig = daoConfigMap.get(StatusDao.class).clone();
        statusConfig.initIdentityScope(type);

        messageConfig = daoConfigMap.get(MessageDao.class).clone();
        messageConfig.initIdentityScope(type);

        msgStatusConfig = daoConfigMap.get(MsgStatusDao.class).clone();
        msgStatusConfig.initIdentityScope(type);

        recentConfig = daoConfigMap.get(RecentDao.class).clone();
        recentConfig.initIdentityScope(type);

        tempMessageConfig = daoConfigMap.get(TempMessageDao.class).clone();
        tempMessageConfig.initIdentityScope(type);

        offlineReceiptConfig = daoConfigMap.get(OfflineReceiptDao.class).clone();
        offlineReceiptConfig.initIdentityScope(type);

        callLogsConfig = daoConfigMap.get(CallLogsDao.class).clone();
        callLogsConfig.initIdentityScope(type);

        pollConfig = daoConfigMap.get(PollDao.class).clone();
        pollConfig.initIdentityScope(type);

        filesConfig = daoConfigMap.get(FilesDao.class).clone();
        filesConfig.initIdentityScope(type);

        linksConfig = daoConfigMap.get(LinksDao.class).clone();
        linksConfig.initIdentityScope(type);

        favoritesConfig = daoConfigMap.get(FavoritesDao.class).clone();
        favoritesConfig.initIdentityScope(type);

        purchaseConfig = daoConfigMap.get(PurchaseDao.class).clone();
        purchaseConfig.initIdentityScope(type);

        eventConfig = daoConfigMap.get(EventDao.class).clone();
        eventConfig.initIdentityScope(type);

        // These configs come from the DAO classes that DaoMaster registers inside its try block. A
        // session can only be built if all of those registrations succeeded.
        channelConfig = daoConfigMap.get(ChannelDao.class).clone();
        channelConfig.initIdentityScope(type);

        unSentChannelMessagesConfig = daoConfigMap.get(UnSentChannelMessagesDao.class).clone();
        unSentChannelMessagesConfig.initIdentityScope(type);

        channelMessageConfig = daoConfigMap.get(ChannelMessageDao.class).clone();
        channelMessageConfig.initIdentityScope(type);

        tabsNotificationsConfig = daoConfigMap.get(TabsNotificationsDao.class).clone();
        tabsNotificationsConfig.initIdentityScope(type);

        phoneContactConfig = daoConfigMap.get(PhoneContactDao.class).clone();
        phoneContactConfig.initIdentityScope(type);

        botConfig = daoConfigMap.get(BotDao.class).clone();
        botConfig.initIdentityScope(type);

        settingsConfig = daoConfigMap.get(SettingsDao.class).clone();
        settingsConfig.initIdentityScope(type);

        goChatContactConfig = daoConfigMap.get(GoChatContactDao.class).clone();
        goChatContactConfig.initIdentityScope(type);

        // The DAOs are created only after every config has been prepared, because each constructor
        // takes its finished config together with this session.
        countryDao = new CountryDao(countryConfig, this);
        userInfoDao = new UserInfoDao(userInfoConfig, this);
        vcardDao = new VcardDao(vcardConfig, this);
        rosterDao = new RosterDao(rosterConfig, this);
        groupUserDao = new GroupUserDao(groupUserConfig, this);
        statusDao = new StatusDao(statusConfig, this);
        messageDao = new MessageDao(messageConfig, this);
        msgStatusDao = new MsgStatusDao(msgStatusConfig, this);
        recentDao = new RecentDao(recentConfig, this);
        tempMessageDao = new TempMessageDao(tempMessageConfig, this);
        offlineReceiptDao = new OfflineReceiptDao(offlineReceiptConfig, this);
        callLogsDao = new CallLogsDao(callLogsConfig, this);
        pollDao = new PollDao(pollConfig, this);
        filesDao = new FilesDao(filesConfig, this);
        linksDao = new LinksDao(linksConfig, this);
        favoritesDao = new FavoritesDao(favoritesConfig, this);
        purchaseDao = new PurchaseDao(purchaseConfig, this);
        eventDao = new EventDao(eventConfig, this);
        channelDao = new ChannelDao(channelConfig, this);
        unSentChannelMessagesDao = new UnSentChannelMessagesDao(unSentChannelMessagesConfig, this);
        channelMessageDao = new ChannelMessageDao(channelMessageConfig, this);
        tabsNotificationsDao = new TabsNotificationsDao(tabsNotificationsConfig, this);
        phoneContactDao = new PhoneContactDao(phoneContactConfig, this);
        botDao = new BotDao(botConfig, this);
        settingsDao = new SettingsDao(settingsConfig, this);
        goChatContactDao = new GoChatContactDao(goChatContactConfig, this);

        // Registering maps each entity class to its DAO, so session-wide calls such as insert,
        // update or delete on an entity choose the DAO from the entity's runtime class.
        registerDao(Country.class, countryDao);
        registerDao(UserInfo.class, userInfoDao);
        registerDao(Vcard.class, vcardDao);
        registerDao(Roster.class, rosterDao);
        registerDao(GroupUser.class, groupUserDao);
        registerDao(Status.class, statusDao);
        registerDao(Message.class, messageDao);
        registerDao(MsgStatus.class, msgStatusDao);
        registerDao(Recent.class, recentDao);
        registerDao(TempMessage.class, tempMessageDao);
        registerDao(OfflineReceipt.class, offlineReceiptDao);
        registerDao(CallLogs.class, callLogsDao);
        registerDao(Poll.class, pollDao);
        // Several entity classes are not named after their DAO: DbFileMessage is stored by
        // FilesDao, Link by LinksDao, StarredMessage by FavoritesDao, and TabsNotification by
        // TabsNotificationsDao.
        registerDao(DbFileMessage.class, filesDao);
        registerDao(Link.class, linksDao);
        registerDao(StarredMessage.class, favoritesDao);
        registerDao(Purchase.class, purchaseDao);
        registerDao(Event.class, eventDao);
        registerDao(Channel.class, channelDao);
        // UnsentChannelMessage and its DAO UnSentChannelMessagesDao differ in capitalisation.
        // Session-level calls resolve by the entity class exactly as written in the model package.
        registerDao(UnsentChannelMessage.class, unSentChannelMessagesDao);
        registerDao(ChannelMessage.class, channelMessageDao);
        registerDao(TabsNotification.class, tabsNotificationsDao);
        registerDao(PhoneContact.class, phoneContactDao);
        registerDao(Bot.class, botDao);
        registerDao(Settings.class, settingsDao);
        // GoChatContact is registered last. Any entity class not listed here cannot be passed to
        // session-level methods, even if its DAO exists.
        registerDao(GoChatContact.class, goChatContactDao);
    }

    /**
     * Each getter returns the instance built in the constructor, never a new one, so every caller
     * of this session shares that DAO's identity cache.
     */
    public UserInfoDao getUserInfoDao() {
        return userInfoDao;
    }

    public VcardDao getVcardDao() {
        return vcardDao;
    }

    public RosterDao getRosterDao() {
        return rosterDao;
    }

    public GroupUserDao getGroupUserDao() {
        return groupUserDao;
    }

    public StatusDao getStatusDao() {
        return statusDao;
    }

    /**
     * Working through this DAO and calling session methods on Message objects reach the same DAO
     * instance and the same cache.
     */
    public MessageDao getMessageDao() {
        return messageDao;
    }

    public MsgStatusDao getMsgStatusDao() {
        return msgStatusDao;
    }

    public RecentDao getRecentDao() {
        return recentDao;
    }

    public TempMessageDao getTempMessageDao() {
        return tempMessageDao;
    }

    public OfflineReceiptDao getOfflineReceiptDao() {
        return offlineReceiptDao;
    }

    public CallLogsDao getCallLogsDao() {
        return callLogsDao;
    }

    public PollDao getPollDao() {
        return pollDao;
    }

    /**
     * Returns the DAO registered for DbFileMessage entities, not for a type named after the DAO.
     */
    public FilesDao getFilesDao() {
        return filesDao;
    }

    /**
     * Returns the DAO registered for Link entities.
     */
    public LinksDao getLinksDao() {
        return linksDao;
    }

    /**
     * Returns the DAO registered for StarredMessage entities.
     */
    public FavoritesDao getFavoritesDao() {
        return favoritesDao;
    }

    public PurchaseDao getPurchaseDao() {
        return purchaseDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public ChannelDao getChannelDao() {
        return channelDao;
    }

    /**
     * Returns the DAO registered for UnsentChannelMessage entities.
     */
    public UnSentChannelMessagesDao getUnSentChannelMessagesDao() {
        return unSentChannelMessagesDao;
    }

    public ChannelMessageDao getChannelMessageDao() {
        return channelMessageDao;
    }

    /**
     * Returns the DAO registered for TabsNotification entities.
     */
    public TabsNotificationsDao getTabsNotificationsDao() {
        return tabsNotificationsDao;
    }

    public PhoneContactDao getPhoneContactDao() {
        return phoneContactDao;
    }

    public BotDao getBotDao() {
        return botDao;
    }

    public SettingsDao getSettingsDao() {
        return settingsDao;
    }

    /**
     * This is the last field assigned in the constructor. Because the field is final and set from
     * new, this getter never returns null once a session exists.
     */
    public GoChatContactDao getGoChatContactDao() {
        return goChatContactDao;
    }
}
