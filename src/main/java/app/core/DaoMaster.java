/*
 * Defines the greenDAO schema for this app's local database, covering 26 tables. createAllTables
 * issues every table's CREATE statement, and DaoOpenHelper calls it when a fresh database file is
 * opened. The constructor registers each DAO class so that AbstractDaoMaster builds one DaoConfig
 * per class into daoConfigMap. The newSession methods hand that map to DaoSession, which clones
 * from it. Because of this, a DAO class has to be registered here before any session can use it.
 */
package app.core;

import android.content.Context;
import android.util.Log;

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

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1076): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * This value goes to both DatabaseOpenHelper and AbstractDaoMaster. Raising it makes
     * SQLiteOpenHelper run onUpgrade on databases created under a lower number.
     */
    public static final int SCHEMA_VERSION = 1076;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // A single try covers every table. If one createTable throws, the tables after it in this
        // list are not created. The caller gets no exception and cannot tell that this happened.
        // With ifNotExists true, each statement uses IF NOT EXISTS, so calling this on an existing
        // schema only adds the tables that are missing.
        try {
            CountryDao.createTable(db, ifNotExists);
            UserInfoDao.createTable(db, ifNotExists);
            VcardDao.createTable(db, ifNotExists);
            RosterDao.createTable(db, ifNotExists);
            GroupUserDao.createTable(db, ifNotExists);
            StatusDao.createTable(db, ifNotExists);
            MessageDao.createTable(db, ifNotExists);
            MsgStatusDao.createTable(db, ifNotExists);
            RecentDao.createTable(db, ifNotExists);
            TempMessageDao.createTable(db, ifNotExists);
            OfflineReceiptDao.createTable(db, ifNotExists);
            CallLogsDao.createTable(db, ifNotExists);
            PollDao.createTable(db, ifNotExists);
            FilesDao.createTable(db, ifNotExists);
            LinksDao.createTable(db, ifNotExists);
            FavoritesDao.createTable(db, ifNotExists);
            PurchaseDao.createTable(db, ifNotExists);
            EventDao.createTable(db, ifNotExists);
            ChannelDao.createTable(db, ifNotExists);
            UnSentChannelMessagesDao.createTable(db, ifNotExists);
            ChannelMessageDao.createTable(db, ifNotExists);
            TabsNotificationsDao.createTable(db, ifNotExists);
            PhoneContactDao.createTable(db, ifNotExists);
            BotDao.createTable(db, ifNotExists);
            GoChatContactDao.createTable(db, ifNotExists);
            SettingsDao.createTable(db, ifNotExists);
        }catch (Exception e){
            // The exception is logged through Logger2 and not rethrown, so onCreate finishes as if
            // it had succeeded.
            Logger2.logException(e);
        }

    }
    
    /**
     * The class is abstract and supplies no onUpgrade, so a concrete subclass has to decide how
     * databases below SCHEMA_VERSION are migrated.
     */
    public static abstract class DaoOpenHelper extends DatabaseOpenHelper {
        public DaoOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate only runs when the database has no version yet, so plain CREATE TABLE
            // without IF NOT EXISTS is enough here.
            createAllTables(db, false);
        }
    }

    /**
     * Each registerDaoClass call reads the DAO's table and property metadata into a DaoConfig held
     * in daoConfigMap. Sessions created later clone from these configs.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CountryDao.class);
        registerDaoClass(UserInfoDao.class);
        registerDaoClass(VcardDao.class);
        registerDaoClass(RosterDao.class);
        registerDaoClass(GroupUserDao.class);
        registerDaoClass(StatusDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(MsgStatusDao.class);
        registerDaoClass(RecentDao.class);
        registerDaoClass(TempMessageDao.class);
        registerDaoClass(OfflineReceiptDao.class);
        registerDaoClass(CallLogsDao.class);
        registerDaoClass(PollDao.class);
        registerDaoClass(FilesDao.class);
        registerDaoClass(LinksDao.class);
        registerDaoClass(FavoritesDao.class);
        registerDaoClass(PurchaseDao.class);
        registerDaoClass(EventDao.class);
        // Only these last eight registrations are guarded. DaoSession looks up every one of these
        // classes in daoConfigMap, so if a class is left unregistered here, building a session
        // fails.
        try {
            registerDaoClass(ChannelDao.class);
            registerDaoClass(UnSentChannelMessagesDao.class);
            registerDaoClass(ChannelMessageDao.class);
            registerDaoClass(TabsNotificationsDao.class);
            registerDaoClass(PhoneContactDao.class);
            registerDaoClass(BotDao.class);
            registerDaoClass(SettingsDao.class);
            registerDaoClass(GoChatContactDao.class);
        }catch (Exception e){
            Logger2.logException(e);
        }

    }
    
    @Override
    public DaoSession newSession() {
        // The default is the Session identity scope: within one session, loading the same key
        // returns the same entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // The caller picks the scope. For example, IdentityScopeType.None gives a session whose
        // DAOs keep no entity cache.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
