package com.ixnenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import app.core.DaoSession;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.account.UserFacade;
import app.contacts3.DatabaseHub;
import app.util.MessageFactory;

/** The database: a chat's message, recent entry, contact and a setting stored through the app's managers survive a new open of the DB. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DatabaseTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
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
        DatabaseHub.userRepository.insertMessage(message);
        DatabaseHub.messageRepository.addRecent(message.getMid(), peer, "chat", 0, message.getAllMessageInfo());
        core.storeLinkedAccount("wallet-0101");

        DaoSession before = core.getDaoSession();
        core.initDB(App.instance);
        assertNotSame(before, core.getDaoSession());

        Message stored = DatabaseHub.userRepository.findMessageById(message.getMid());
        assertNotNull(stored);
        assertEquals("see you at eight", DatabaseHub.userRepository.parseMessageDetail(stored.getMsgBody()).getMessage());
        Recent recent = DatabaseHub.messageRepository.findRecent(peer);
        assertNotNull(recent);
        assertEquals(message.getMid(), recent.getMid());
        assertNotNull(DatabaseHub.contactRepository.findRoster(peer));
        assertNotNull(DatabaseHub.presenceRepository.findVcardByJid(peer));
        assertEquals("wallet-0101", DatabaseHub.historyRepository.getSetting("LINKED_ACCOUNT"));
    }
}
