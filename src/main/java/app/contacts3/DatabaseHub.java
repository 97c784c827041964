/*
 * Holds one shared instance of each repository and manager as public static final fields, created
 * when the class is first initialized, and wraps transaction control on the database behind the
 * core's DAO session. Callers run beginTransaction, then their writes, then endTransaction with
 * whether they succeeded, and isInTransaction reports the current state. Each helper fetches the
 * session again from Core.INSTANCE and returns quietly when it or its database is null.
 */
package app.contacts3;

import com.ixnenex.core.Core;

import org.greenrobot.greendao.AbstractDaoSession;

public class DatabaseHub
{
	/**
	 * The initializers run in declaration order the first time the class is touched, so a
	 * constructor that throws here makes every field of the class unusable.
	 */
	public static final RosterManager    contactRepository = new RosterManager();
	public static final RecentChatManager          recentChatManager = new RecentChatManager();
	public static final MessageRepository             messageRepository = new MessageRepository();
	public static final FavoritesDatabaseManager            favoritesDatabaseManager = new FavoritesDatabaseManager();
	public static final FilesDatabaseManager           filesDatabaseManager = new FilesDatabaseManager();
	public static final LinkManager        linkManager = new LinkManager();
	public static final OfflineReceiptManager             offlineReceiptManager = new OfflineReceiptManager();
	public static final MessageStatusManager         messageStatusManager = new MessageStatusManager();
	public static final StatusManager         statusManager = new StatusManager();
	public static final GroupUserManager             groupUserManager = new GroupUserManager();
	public static final ContactRepository2     vcardRepository = new ContactRepository2();
	public static final MessageDeleter         callLogDeleter = new MessageDeleter();
	public static final PollManager             pollManager = new PollManager();
	public static final PurchaseManager purchaseManager = new PurchaseManager();
	public static final EventsDatabaseManager eventsDatabaseManager = new EventsDatabaseManager();
	public static final ChannelRepository channelRepository = new ChannelRepository();
	public static final ChannelMessageRepository         channelMessageRepository = new ChannelMessageRepository();
	public static final TabsNotificationManager         tabsNotificationManager = new TabsNotificationManager();
	/**
	 * This is a separate OfflineReceiptManager instance from offlineReceiptManager, so any state
	 * each one keeps is not shared between them.
	 */
	public static final OfflineReceiptManager         receiptRepository = new OfflineReceiptManager();
	public static final BotRepository         botRepository = new BotRepository();
	public static final SettingsManager         settingsManager = new SettingsManager();
	public static final ContactRepository goChatContactRepository    = new ContactRepository();

	/**
	 * Must pair with beginTransaction; it is skipped when the session is missing or the database
	 * is not open, so a transaction can stay open.
	 */
	public static void endTransaction(boolean isSuccessful)
	{
		AbstractDaoSession session = Core.INSTANCE.getDaoSession();
		if (session == null || session.getDatabase() == null)
			return;

		if (!Core.INSTANCE.isDBOpened())
			return;

		// Only a transaction marked successful is committed when it ends; without this call,
		// endTransaction rolls back every write since beginTransaction.
		if (isSuccessful)
			session.getDatabase().setTransactionSuccessful();
		session.getDatabase().endTransaction();
	}

	public static void beginTransaction()
	{
		AbstractDaoSession session = Core.INSTANCE.getDaoSession();
		// Without a session this silently does nothing, and a later endTransaction also returns
		// early.
		if (session != null && session.getDatabase() != null)
			session.getDatabase().beginTransaction();
	}

	/**
	 * Returns false both when no transaction is active and when there is no session or database,
	 * so callers cannot tell these cases apart.
	 */
	public static boolean isInTransaction()
	{
		AbstractDaoSession session = Core.INSTANCE.getDaoSession();
		if (session != null && session.getDatabase() != null)
			return session.getDatabase().inTransaction();
		return false;
	}
}
