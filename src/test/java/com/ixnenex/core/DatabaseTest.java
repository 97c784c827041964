package com.ixnenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.DaoSession;
import com.ixnenex.library.models.Profile;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.account.UserFacade;
import app.contacts3.DatabaseHub;
import app.util.AleatoriaInit;
import app.util.MessageFactory;

/** The database and the preferences file: a chat's message, recent entry, contact, setting, channel, bot, event and poll stored through the app's managers survive a new open of the DB. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DatabaseTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aStoredChatSurvivesReopeningTheDatabase() {
        AppHarness.signUp("971501000101");
        AppHarness.startMainActivity();
        Core core = Core.INSTANCE;
        String peer = core.usernameToJid("971501000199");

        Profile profile = new Profile();
        profile.setJid(peer);
        profile.setNickName("Mira");
        profile.setMobileNumber("971501000199");
        UserFacade.updateProfile(profile);
        Message message = MessageFactory.create(core.getMessageId(), peer);
        message.setMsgType("text");
        message.setChatType("chat");
        message.setMsgBody("{\"message\":\"see you at eight\",\"messageType\":\"text\"}");
        DatabaseHub.messageRepository.insertMessage(message);
        DatabaseHub.recentChatManager.addRecent(message.getMid(), peer, "chat", 0, message.getAllMessageInfo());
        core.storeLinkedAccount("wallet-0101");
        Channel channel = new Channel();
        channel.setId("channel-0101");
        channel.setName("Harbour news");
        DatabaseHub.channelRepository.saveChannel(channel);
        Bot bot = new Bot();
        bot.setId("bot-0101");
        bot.setName("Helper");
        DatabaseHub.botRepository.upsert(bot, false);
        EventMessageModel event = new EventMessageModel();
        event.setEventID("event-0101");
        event.setEventName("Picnic");
        event.setEventGroupId("group-0101");
        DatabaseHub.eventsDatabaseManager.insertEvent(event, "message-event-0101");
        PollMessageModel poll = new PollMessageModel();
        poll.setPollID("poll-0101");
        poll.setPollQuestion("Where?");
        poll.setPollOptions(Arrays.asList("Beach", "Park"));
        MessageDetail pollDetail = new MessageDetail();
        pollDetail.setMessageType("poll_message");
        pollDetail.setPollMessage(poll);
        DatabaseHub.pollManager.savePollFromDetail("group-0101", peer, "message-poll-0101", "0", pollDetail);

        DaoSession before = core.getDaoSession();
        core.initDB(App.instance);
        assertNotSame(before, core.getDaoSession());

        Message stored = DatabaseHub.messageRepository.findMessageById(message.getMid());
        assertNotNull(stored);
        assertEquals("see you at eight", DatabaseHub.messageRepository.parseMessageDetail(stored.getMsgBody()).getMessage());
        Recent recent = DatabaseHub.recentChatManager.findRecent(peer);
        assertNotNull(recent);
        assertEquals(message.getMid(), recent.getMid());
        assertNotNull(DatabaseHub.contactRepository.findRoster(peer));
        assertNotNull(DatabaseHub.vcardRepository.findVcardByJid(peer));
        assertEquals("wallet-0101", DatabaseHub.settingsManager.getSetting("LINKED_ACCOUNT"));
        assertEquals("Harbour news", DatabaseHub.channelRepository.getChannelById("channel-0101").getName());
        assertEquals("Helper", DatabaseHub.botRepository.findById("bot-0101").getName());
        assertEquals("Picnic", DatabaseHub.eventsDatabaseManager.findEventById("event-0101").getEventName());
        assertEquals("Where?", DatabaseHub.pollManager.getPollByPollId("poll-0101").getPollName());
    }

    @Test
    public void aChannelsLastMessageAPollsSettingsAndAnEventsEmptyFieldSurviveReopeningTheDatabase() {
        AppHarness.signUp("971501000103");
        AppHarness.startMainActivity();
        Core core = Core.INSTANCE;
        Channel channel = new Channel();
        channel.setId("channel-0103");
        channel.setName("Harbour news");
        channel.setLastMessage("{\"message\":\"ferry at noon\"}");
        DatabaseHub.channelRepository.saveChannel(channel);
        PollMessageModel poll = new PollMessageModel();
        poll.setPollID("poll-0103");
        poll.setPollQuestion("Where?");
        poll.setPollOptions(Arrays.asList("Beach", "Park"));
        MessageDetail pollDetail = new MessageDetail();
        pollDetail.setMessageType("poll_message");
        pollDetail.setPollMessage(poll);
        pollDetail.setPollMultiVote("1");
        pollDetail.setPollAddNewOptions("0");
        DatabaseHub.pollManager.savePollFromDetail("group-0103", core.usernameToJid("971501000199"), "message-poll-0103", "0", pollDetail);
        EventMessageModel picnic = new EventMessageModel();
        picnic.setEventID("event-0103");
        picnic.setEventName("Picnic");
        picnic.setEventDescription("Bring fruit");
        picnic.setEventGroupId("group-0103");
        DatabaseHub.eventsDatabaseManager.insertEvent(picnic, "message-event-0103");
        EventMessageModel walk = new EventMessageModel();
        walk.setEventID("event-0104");
        walk.setEventName("Walk");
        walk.setEventGroupId("group-0103");
        DatabaseHub.eventsDatabaseManager.insertEvent(walk, "message-event-0104");

        core.initDB(App.instance);

        assertEquals("{\"message\":\"ferry at noon\"}", DatabaseHub.channelRepository.getChannelById("channel-0103").getLastMessage());
        assertTrue(DatabaseHub.pollManager.getPollByPollId("poll-0103").isAllowMultipleVotes());
        assertFalse(DatabaseHub.pollManager.getPollByPollId("poll-0103").isAllowToAddOptions());
        assertNull(DatabaseHub.eventsDatabaseManager.findEventById("event-0104").getEventDescription());
    }

    @Test
    public void thePreferencesAreWrittenToDiskAndReadBackAtTheNextStart() {
        AppHarness.signUp("971501000102");
        String username = Core.INSTANCE.getUsername();
        AppHarness.idle(1000);

        AleatoriaInit.init(App.instance);
        assertFalse(AppPreferences.instance.getKey().isEmpty());
        assertEquals(username, AppPreferences.instance.getJsonString("username"));
    }
}
