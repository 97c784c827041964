package app.contacts3;

import android.util.Log;

import com.ixnenex.core.Core;
import com.ixnenex.dao.ChannelDao;
import com.ixnenex.dao.UnSentChannelMessagesDao;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Message;
import com.ixnenex.model.UnsentChannelMessage;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageFactory;

import app.core.DaoSession;
import app.error.DebugLog;
import app.json.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class ChannelRepository
{
	private static final String logTag              = "d";

	public ChannelRepository()
	{
	}

	/**
	 * Archives all visible channels by marking their DB record as archived.
	 * Does not alter any other fields.
	 */
	public void archiveAll()
	{
		if (Core.INSTANCE.isDBDeleted())
			return;
		List<Channel> allVisibleGroups = getVisibleChannels();
		if (allVisibleGroups == null)
			return;

		Log.d("blahhh", "archiveAll: " + allVisibleGroups.size());

		for (Channel group : allVisibleGroups)
		{
			// Only unarchived rows are written back, so channels already archived cause no update.
			if (group != null && group.isArchived() == 0)
			{
				group.setIsArchived(1);
				updateChannel(group);
			}
		}

	}

	/**
	 * Resets the unread count and the unread welcome message flag of a channel.
	 *
	 * @param chatId The channel ID
	 */
	public void markChannelRead(String chatId)
	{
		// Also returns without action when the session is missing, so no lookup runs.
		if (Core.INSTANCE.isDBDeleted() || Core.INSTANCE.getDaoSession() == null)
			return;
		Channel chat = getChannelById(chatId);
		if (chat != null)
		{
			// Update local DB
			chat.setUnreadCount(0);
			chat.setIsWelcomeMsgUnread(0);
			updateChannel(chat);
		}
	}

	/**
	 * Deletes an unsent message from the database.
	 *
	 * @param messageId The ID of the message to delete
	 */
	public void deleteUnsentMessage(String messageId)
	{
		if (messageId == null || messageId.isEmpty())
			return;
		DaoSession session = Core.INSTANCE.getDaoSession();
		if (session == null)
			return;
		AbstractDao<UnsentChannelMessage, String> dao = (AbstractDao<UnsentChannelMessage, String>) session.getUnSentChannelMessagesDao();
		if (dao != null)
		{
			// Only the first match is deleted; any further rows with the same message ID remain.
			List<UnsentChannelMessage> unsentMessageList = session.queryBuilder(UnsentChannelMessage.class)
					.where(UnSentChannelMessagesDao.Properties.MESSAGE_ID.eq(messageId))
					.list();
			if (unsentMessageList != null && !unsentMessageList.isEmpty())
			{
				UnsentChannelMessage unsentMsg = unsentMessageList.get(0);
				if (unsentMsg != null)
					dao.delete(unsentMsg);
			}
		}
	}

	public List<Message> getUnsentNonMediaMessages()
	{
		List<Message> unsentMessages = new ArrayList<>();
		// Null means the database is unavailable, while an empty list means nothing is pending;
		// callers must handle both.
		if (Core.INSTANCE.isDBDeleted())
			return null;

		try
		{
			if (Core.INSTANCE.getDaoSession() == null)
				return null;

			if (Core.INSTANCE.getDaoSession().getUnSentChannelMessagesDao() != null)
			{
				List<UnsentChannelMessage> unsentMessageList = Core.INSTANCE.getDaoSession().queryBuilder(UnsentChannelMessage.class)
						.where(UnSentChannelMessagesDao.Properties.IS_MEDIA.eq(0)).list();
				if (unsentMessageList != null && unsentMessageList.size() > 0)
				{
					for (int i = 0, e = unsentMessageList.size(); i < e; i++)
					{
						UnsentChannelMessage unsentMessage = unsentMessageList.get(i);
						if (unsentMessage != null)
						{
							String jsonObjectString = unsentMessage.getMessage();
							if (jsonObjectString != null && !jsonObjectString.isEmpty())
							{
								// Rows that fail validation are skipped, and a parse exception
								// ends the loop, returning only the messages collected so far.
								Message messageObject = MessageFactory.createGson().fromJson(jsonObjectString, Message.class);
								if (isValidMessage(messageObject))
								{
									unsentMessages.add(messageObject);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception exc)
		{
			DebugLog.logError(exc);
		}

		return unsentMessages;
	}

	/**
	 * Gets a Channel by its ID.
	 */
	public Channel getChannelById(String chatId)
	{
		if (Core.INSTANCE.isDBDeleted() || chatId == null || chatId.isEmpty())
			return null;

		try
		{
			DaoSession session = Core.INSTANCE.getDaoSession();
			if (session == null)
				return null;

			// Channel IDs are assumed unique; if several rows match, the first is returned.
			List<Channel> channels = session.queryBuilder(Channel.class)
					.where(ChannelDao.Properties.CHANNEL_ID.eq(chatId))
					.list();

			if (channels != null && channels.size() > 0)
			{
				return channels.get(0);
			}
		}
		catch (Exception e)
		{
			DebugLog.logError(e);
		}
		return null;
	}

	/**
	 * Gets the channels whose role is 0 to 3 or whose type is 0 or 1, ordered by channel ID descending.
	 */
	public List<Channel> getVisibleChannels()
	{
		if (Core.INSTANCE.isDBDeleted()) return null;
		try
		{
			DaoSession session = Core.INSTANCE.getDaoSession();
			if (session == null) return null;
			AbstractDao<Channel, String> dao = (AbstractDao<Channel, String>) session.getChannelDao();
			if (dao != null)
			{
				// Either condition qualifies a channel, so a type 0 channel with role 4 is still
				// included.
				return dao.queryBuilder()
						.orderDesc(ChannelDao.Properties.CHANNEL_ID)
						.whereOr(ChannelDao.Properties.CHANNEL_ROLE.in(
										Arrays.asList(
												"0",
												"1",
												"2",
												"3"))
								, ChannelDao.Properties.CHANNEL_TYPE.in
										(
												Arrays.asList
														(
																"0",
																"1"
														)
										)
						)
						.list();
			}
		}
		catch (Exception e)
		{
			DebugLog.logError(e);
		}
		return null;
	}

	/**
	 * Finds channels matching the query string in their name, description, or link.
	 *
	 * @param query the search term
	 * @return a list of channels that match the query in any field
	 */
	public List<Channel> searchChannels(String query)
	{
		// Unlike the other lookups this checks isDBOpened, and query errors are not caught here.
		if (query == null || query.isEmpty() || !Core.INSTANCE.isDBOpened())
		{
			return null;
		}

		DaoSession session = Core.INSTANCE.getDaoSession();
		if (session == null)
		{
			return null;
		}

		AbstractDao<Channel, String> dao =
				(AbstractDao<Channel, String>) session.getChannelDao();

		if (dao == null)
		{
			return null;
		}

		// The query goes in as a LIKE pattern unescaped, so "%" or "_" typed by the user act as
		// wildcards.
		String searchPattern = "%" + query + "%";

		return dao.queryBuilder()
				.whereOr(
						ChannelDao.Properties.CHANNEL_NAME.like(searchPattern),
						ChannelDao.Properties.CHANNEL_DESCRIPTION.like(searchPattern),
						ChannelDao.Properties.CHANNEL_LINK.like(searchPattern)
				)
				.orderAsc(ChannelDao.Properties.CHANNEL_NAME)
				.list();
	}


	/**
	 * Gets an unsent message by its message ID.
	 *
	 * @param messageId The ID of the message to retrieve
	 * @return The UnsentChannelMessage object if found, null otherwise
	 */
	public UnsentChannelMessage getUnsentMessageById(String messageId)
	{
		if (Core.INSTANCE.isDBDeleted())
			return null;
		if (messageId == null || messageId.isEmpty())
			return null;

		try
		{
			if (Core.INSTANCE.getDaoSession() == null)
				return null;

			if (Core.INSTANCE.getDaoSession().getUnSentChannelMessagesDao() != null)
			{
				List<UnsentChannelMessage> unsentMessageList = Core.INSTANCE.getDaoSession().queryBuilder(UnsentChannelMessage.class)
						.where(UnSentChannelMessagesDao.Properties.MESSAGE_ID.eq(messageId)).list();
				if (unsentMessageList != null && unsentMessageList.size() > 0)
				{
					UnsentChannelMessage unsentMessage = unsentMessageList.get(0);
					if (unsentMessage != null)
						return unsentMessage;
				}
			}
		}
		catch (Exception exc)
		{
			DebugLog.logError(exc);
		}
		return null;
	}

	/**
	 * Gets all unread channels.
	 *
	 * @return List of Channel objects that are unread
	 */
	public List<Channel> getUnreadChannels()
	{
		if (Core.INSTANCE.isDBDeleted() || Core.INSTANCE.getDaoSession() == null)
			return null;

		// Both whereOr groups must hold: a visible channel that also has an unread count of at
		// least 1 or an unread welcome message.
		return Core.INSTANCE.getDaoSession().queryBuilder(Channel.class)
				.whereOr(ChannelDao.Properties.CHANNEL_ROLE.in
						(Arrays.asList(
								"0",
								"1",
								"2",
								"3"))
						, ChannelDao.Properties.CHANNEL_TYPE.in(
								Arrays.asList(
										"0",
										"1")))
				.whereOr(ChannelDao.Properties.CHANNEL_UNREAD_COUNT.ge(1)
						, ChannelDao.Properties.IS_WELCOME_MSG_UNREAD.eq(1))
				.list();
	}

	/**
	 * Retrieves an unsent message for a specific channel by message ID.
	 *
	 * @param channelId The channel ID
	 * @param messageId The message ID to retrieve
	 * @return The unsent message if found and is valid, null otherwise
	 */
	public Message getUnsentChannelMessage(String channelId, String messageId)
	{
		if (Core.INSTANCE.isDBDeleted())
			return null;
		if (channelId == null || channelId.isEmpty() || messageId == null || messageId.isEmpty())
			return null;

		try
		{
			if (Core.INSTANCE.getDaoSession() == null)
				return null;

			if (Core.INSTANCE.getDaoSession().getUnSentChannelMessagesDao() != null)
			{
				List<UnsentChannelMessage> unsentMessageList = Core.INSTANCE.getDaoSession().queryBuilder(UnsentChannelMessage.class)
						.where(UnSentChannelMessagesDao.Properties.CHANNEL_ID.eq(channelId))
						.where(UnSentChannelMessagesDao.Properties.MESSAGE_ID.eq(messageId))
						.list();
				if (unsentMessageList != null && unsentMessageList.size() > 0)
				{
					// The first row whose JSON parses and validates is returned; invalid rows are
					// skipped, not deleted.
					for (int i = 0, e = unsentMessageList.size(); i < e; i++)
					{
						UnsentChannelMessage unsentMessage = unsentMessageList.get(i);
						if (unsentMessage != null)
						{
							String jsonObjectString = unsentMessage.getMessage();
							if (jsonObjectString != null && !jsonObjectString.isEmpty())
							{
								Message messageObject = MessageFactory.createGson().fromJson(jsonObjectString, Message.class);
								if (isValidMessage(messageObject))
								{
									return messageObject;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception exc)
		{
			DebugLog.logError(exc);
		}

		return null;
	}

	/**
	 * Retrieves all unsent messages for a specific channel.
	 *
	 * @param channelId The channel ID
	 */
	public List<Message> getUnsentMessagesForChannel(String channelId)
	{
		List<Message> unsentMessages = new ArrayList<>();
		if (Core.INSTANCE.isDBDeleted())
			return null;
		if (channelId == null || channelId.isEmpty())
			return null;

		try
		{
			if (Core.INSTANCE.getDaoSession() == null)
				return null;

			if (Core.INSTANCE.getDaoSession().getUnSentChannelMessagesDao() != null)
			{
				List<UnsentChannelMessage> unsentMessageList = Core.INSTANCE.getDaoSession().queryBuilder(UnsentChannelMessage.class)
						.where(UnSentChannelMessagesDao.Properties.CHANNEL_ID.eq(channelId))
						.list();
				if (unsentMessageList != null && unsentMessageList.size() > 0)
				{
					for (int i = 0, e = unsentMessageList.size(); i < e; i++)
					{
						UnsentChannelMessage unsentMessage = unsentMessageList.get(i);
						if (unsentMessage != null)
						{
							String jsonObjectString = unsentMessage.getMessage();
							if (jsonObjectString != null && !jsonObjectString.isEmpty())
							{
								Message messageObject = MessageFactory.createGson().fromJson(jsonObjectString, Message.class);
								if (isValidMessage(messageObject))
								{
									unsentMessages.add(messageObject);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception exc)
		{
			DebugLog.logError(exc);
		}

		return unsentMessages;
	}

	/**
	 * Gets all channels with role 4.
	 *
	 * @return List of Channel objects with role 4
	 */
	public List<Channel> getChannelsWithRoleFour()
	{
		if (Core.INSTANCE.isDBDeleted()) return null;
		try
		{
			DaoSession session = Core.INSTANCE.getDaoSession();
			if (session == null) return null;
			AbstractDao<Channel, String> dao = (AbstractDao<Channel, String>) session.getChannelDao();
			if (dao != null)
			{
				return dao.queryBuilder()
						.orderDesc(ChannelDao.Properties.CHANNEL_ID)
						.where(ChannelDao.Properties.CHANNEL_ROLE.eq("4"))
						.list();
			}
		}
		catch (Exception e)
		{
			DebugLog.logError(e);
		}
		return null;
	}

	/**
	 * Saves a channel to the database or updates it if it exists.
	 *
	 * @param channel The channel object to save
	 * @param isRemoved When true and the channel is already stored, the stored last message and local flags are carried over
	 * @return true if an existing channel was updated, false otherwise
	 */
	public boolean upsertChannel(Channel channel, boolean isRemoved)
	{
		// Returns true only when a stored row with this ID was found and updated; a fresh insert,
		// a failed insert or a missing session all return false.
		if (channel == null || channel.getId() == null || channel.getId().isEmpty()) return false;
		DaoSession session = Core.INSTANCE.getDaoSession();
		if (session == null)
			return false;
		List<Channel> channelList = session.queryBuilder(Channel.class)
				.where(ChannelDao.Properties.CHANNEL_ID.eq(channel.getId()))
				.list();
		if (channelList != null && channelList.size() > 0)
		{
			Channel oldChannel = channelList.get(0);
			// With isRemoved false (as from saveChannel) the incoming channel overwrites the
			// stored row as is, including its local archive, favorite and pin flags.
			if (isRemoved && oldChannel != null)
			{
				String newChannelLastMessageStr = channel.getLastMessage();
				String oldChannelLastMessageStr = oldChannel.getLastMessage();
				// An empty stored last message never competes, so the incoming one is taken even
				// when it is null or empty.
				if (oldChannelLastMessageStr == null || oldChannelLastMessageStr.isEmpty())
				{
					channel.setLastMessage(newChannelLastMessageStr);
				}
				else
				{
					if (newChannelLastMessageStr != null && !newChannelLastMessageStr.isEmpty())
					{
						JSONObject oldChannelLastMessageJson = JsonUtils.parseObject(oldChannelLastMessageStr);
						JSONObject newChannelLastMessageJson = JsonUtils.parseObject(newChannelLastMessageStr);
						if (oldChannelLastMessageJson != null && newChannelLastMessageJson != null)
						{
							String oldMsgId = oldChannelLastMessageJson.optString("mid");
							String newMsgId = newChannelLastMessageJson.optString("mid");
							// optString yields "" for a missing "mid", so two messages that both
							// lack it count as the same message and the incoming value is kept.
							if (!newMsgId.equals(oldMsgId))
							{
								Message unsentMessage = getUnsentChannelMessage(oldChannel.getId(), oldMsgId);
								// The stored last message can only win while it is still queued as
								// unsent for this channel; once sent or deleted, the incoming
								// value replaces it.
								if (unsentMessage == null)
								{
									channel.setLastMessage(newChannelLastMessageStr);
								}
								else
								{
									// keep the newer stored message if it is still unsent and belongs to this channel
									String oldMsgTime = oldChannelLastMessageJson.optString("msgTime");
									String newMsgTime = newChannelLastMessageJson.optString("msgTime");
									// Both times must be numeric before parsing, so Long.parseLong
									// is never reached with text; if either is not numeric the
									// incoming message is kept.
									if (JsonUtils.isNumeric(oldMsgTime) && JsonUtils.isNumeric(newMsgTime))
									{
										// Strictly newer only: with stored 1700 and incoming 1700
										// the incoming message is kept, with stored 1701 the
										// stored one may be kept.
										if (Long.parseLong(oldMsgTime) > Long.parseLong(newMsgTime))
										{
											JSONObject bodyObject = JsonUtils.parseObject(oldChannelLastMessageJson.optString("msgBody"));
											if (bodyObject != null && bodyObject.optJSONObject("channel_message") != null)
											{
												JSONObject channelMsgObject = bodyObject.optJSONObject("channel_message");
												if (channelMsgObject != null)
												{
													String channelId = channelMsgObject.optString("channel_id");
													// The stored message's body must name this same
													// channel, so a last message from another channel is
													// never carried over.
													if (channelId.equals(channel.getId()))
													{
														if (isValidJsonMessage(oldChannelLastMessageJson))
															channel.setLastMessage(oldChannelLastMessageStr);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Local flags are copied from the stored row so an update from outside does not
				// reset archive, favorite, pin or welcome state.
				channel.setIsArchived(oldChannel.isArchived());
				channel.setIsFavorite(oldChannel.isFavorite());
				channel.setIsPinned(oldChannel.isPinned());
				// A stored join time wins only when present; otherwise the incoming join time,
				// possibly empty, is used.
				if (!StringUtils.isNullOrEmpty(oldChannel.getJoinedAt()))
				{
					channel.setJoinedAt(oldChannel.getJoinedAt());
				}
				channel.setIsWelcomeMsgUnread(oldChannel.isWelcomeMsgUnread());
			}
			updateChannel(channel);
			return true;
		}
		else
		{
			// channel not stored yet
			try
			{
				session = Core.INSTANCE.getDaoSession();
				if (session == null) return false;
				AbstractDao<Channel, String> dao = (AbstractDao<Channel, String>) session.getChannelDao();
				if (dao != null)
				{
					// Only new official channels that the user has joined without being admin or
					// owner start with the welcome message marked unread.
					if (channel.isOfficialChannel() && channel.isJoined() == 1
							&& !channel.isAdminOrOwner())
					{
						channel.setIsWelcomeMsgUnread(1);
					}

					// insert runs inside the try, so an insert failure is logged and the method
					// still returns false.
					dao.insert(channel);
				}
			}
			catch (Exception e)
			{
				DebugLog.logError(e);
			}
		}
		return false;
	}

	/**
	 * Saves or updates an unsent message in the database.
	 *
	 * @param unsentMessage The message to save
	 */
	public void saveUnsentMessage(UnsentChannelMessage unsentMessage)
	{
		if (Core.INSTANCE.isDBDeleted())
			return;
		if (unsentMessage == null || unsentMessage.getMessageId() == null)
			return;

		String idStr = unsentMessage.getMessageId();
		try
		{
			DaoSession daoSession = Core.INSTANCE.getDaoSession();
			if (daoSession == null)
				return;

			AbstractDao<UnsentChannelMessage, String> abstractDao = (AbstractDao<UnsentChannelMessage, String>) daoSession.getUnSentChannelMessagesDao();
			if (abstractDao != null)
			{
				// Matching is by message ID alone, not channel; the first match is updated in
				// place.
				List<UnsentChannelMessage> unsentMessageList = Core.INSTANCE.getDaoSession().queryBuilder(UnsentChannelMessage.class)
						.where(UnSentChannelMessagesDao.Properties.MESSAGE_ID.eq(idStr))
						.list();
				if (unsentMessageList != null && unsentMessageList.size() > 0)
				{
					UnsentChannelMessage unsentMessageInDb = unsentMessageList.get(0);
					String msgObj = unsentMessage.getMessage();
					long isMedia = unsentMessage.getIsMedia();
					long isUploaded = unsentMessage.getIsUploaded();
					long uploadPercentage = unsentMessage.getUploadPercentage();
					String uploadUrl = unsentMessage.getUploadUrl();
					// Only content and upload fields are copied; the stored row keeps its own key
					// and channel ID.
					unsentMessageInDb.setMessage(msgObj);
					unsentMessageInDb.setIsMedia(isMedia);
					unsentMessageInDb.setIsUploaded(isUploaded);
					unsentMessageInDb.setUploadPercentage(uploadPercentage);
					unsentMessageInDb.setUploadUrl(uploadUrl);
					abstractDao.update(unsentMessageInDb);
				}
				else
				{
					// No stored row with this message ID, so the given object is inserted as new.
					abstractDao.insert(unsentMessage);
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logError(e);
		}
	}

	/**
	 * Checks if a message is valid.
	 * A message needs a message type; media messages also need a local path
	 * or a file name in their body.
	 *
	 * @param messageObject The Message object to validate
	 * @return true if the message is valid, false otherwise
	 */
	public boolean isValidMessage(Message messageObject)
	{
		if (messageObject == null)
			return false;

		String msgType = messageObject.getMsgType();
		if (msgType == null || msgType.isEmpty())
			return false;

		// For media messages, check if we have valid path or name information
		if (msgType.equalsIgnoreCase("audio") || msgType.equalsIgnoreCase("image")
				|| msgType.equalsIgnoreCase("video") || msgType.equalsIgnoreCase("file"))
		{
			// Check if we have any valid local paths (original, local, or compressed)
			String localPath = messageObject.getLocalPath();
			String originalLocalPath = messageObject.getOriginalLocalPath();
			String compressedLocalPath = messageObject.getCompressedLocalPath();

			// A media message needs at least one non-empty local path, or else a file name in its
			// body.
			if ((localPath == null || localPath.isEmpty()) &&
					(originalLocalPath == null || originalLocalPath.isEmpty()) &&
					(compressedLocalPath == null || compressedLocalPath.isEmpty()))
			{

				// Check if we have file name information in the message body
				JSONObject bodyObject = messageObject.getBodyObject();
				if (bodyObject != null)
				{
					String fileName = bodyObject.optString("file_name");
					final JSONObject mediaObject = bodyObject.optJSONObject("media");
					boolean hasFileName = !fileName.isEmpty();
					// A file name inside "media" counts only when the top-level "file_name" is
					// empty.
					if (mediaObject != null && !hasFileName)
					{
						hasFileName = !mediaObject.optString("file_name").isEmpty();
					}
					if (!hasFileName)
					{
						return false; // Media message without file references
					}
				}
				else
				{
					return false; // Message without any file references
				}
			}
		}

		return true; // Non-media messages or media messages with valid paths/names
	}

	/**
	 * Checks if a JSONObject message is valid.
	 * This method works with raw JSON objects instead of parsed Message objects.
	 *
	 * @param jsonObject The JSONObject to validate
	 * @return true if the message is valid, false otherwise
	 */
	public boolean isValidJsonMessage(JSONObject jsonObject)
	{
		if (jsonObject == null)
			return false;

		// Key names follow the serialized message JSON; a missing "msgType" yields "" and fails
		// validation.
		String msgType = jsonObject.optString("msgType");
		if (msgType.isEmpty())
			return false;

		// For media messages, check if we have valid path or name information
		if (msgType.equalsIgnoreCase("audio") || msgType.equalsIgnoreCase("image")
				|| msgType.equalsIgnoreCase("video") || msgType.equalsIgnoreCase("file"))
		{
			// Check if we have any valid local paths (original, local, or compressed)
			String localPath = jsonObject.optString("local_path");
			String originalLocalPath = jsonObject.optString("originalLocalPath");
			String compressedLocalPath = jsonObject.optString("compressedLocalPath");

			if (localPath.isEmpty() &&
					originalLocalPath.isEmpty() &&
					compressedLocalPath.isEmpty())
			{

				// Check if we have file name information in the message body
				JSONObject bodyObject = JsonUtils.parseObject(jsonObject.optString("msgBody"));
				if (bodyObject != null)
				{
					String fileName = bodyObject.optString("file_name");
					final JSONObject mediaObject = bodyObject.optJSONObject("media");
					boolean hasFileName = !fileName.isEmpty();
					if (mediaObject != null && !hasFileName)
					{
						hasFileName = !mediaObject.optString("file_name").isEmpty();
					}
					if (!hasFileName)
					{
						return false; // Media message without file references
					}
				}
				else
				{
					return false; // Message without any file references
				}
			}
		}

		return true; // Non-media messages or media messages with valid paths/names
	}

	/**
	 * Unarchives all visible channels by marking their DB record as unarchived.
	 * Does not alter any other fields.
	 */
	public void unarchiveAll()
	{
		if (Core.INSTANCE.isDBDeleted()) return;
		List<Channel> allVisibleGroups = getVisibleChannels();
		if (allVisibleGroups == null) return;
		for (Channel group : allVisibleGroups)
		{
			// Only archived rows are written back, so channels already unarchived cause no update.
			if (group != null && group.isArchived() == 1)
			{
				group.setIsArchived(0);
				updateChannel(group);
			}
		}
	}

	/**
	 * Updates a Channel in the database
	 *
	 * @param group The Channel to update
	 */
	public void updateChannel(Channel group)
	{
		if (Core.INSTANCE.isDBDeleted())
		{
			Logger.debug(logTag, "-->db is deleted!!");
			return;
		}

		if (group == null)
		{
			Logger.debug(logTag, "-->message is null!!");
			return;
		}
		try
		{
			// No null check on the session or DAO here; a null leads to an exception that the
			// catch below logs.
			DaoSession session = Core.INSTANCE.getDaoSession();

			AbstractDao<Channel, String> dao = (AbstractDao<Channel, String>) session.getChannelDao();
			dao.update(group);
		}
		catch (Exception e)
		{
			DebugLog.logError(e);
		}
	}

	/**
	 * Updates an unsent message in the database.
	 *
	 * @param unsentMessage The UnsentChannelMessage object to update
	 */
	public void updateUnsentMessage(UnsentChannelMessage unsentMessage)
	{
		if (Core.INSTANCE.isDBDeleted() || unsentMessage == null)
			return;

		try
		{
			AbstractDaoSession session = Core.INSTANCE.getDaoSession();
			if (session == null)
				return;

			// The entity must already be stored with its key set, since this updates and never
			// inserts.
			session.update(unsentMessage);
		}
		catch (Exception e)
		{
			DebugLog.logError(e);
		}
	}

	/**
	 * Saves a channel to the database or updates it if it exists.
	 *
	 * @param channel the channel object to save
	 */
	public void saveChannel(Channel channel)
	{
		// isRemoved false means the incoming channel replaces the stored one outright, without
		// keeping local flags.
		upsertChannel(channel, false);

	}
}
