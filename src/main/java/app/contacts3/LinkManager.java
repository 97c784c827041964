/*
 * Finds web links in chat messages, keeps them as Link rows in the greenDAO session of
 * Core.INSTANCE, and maintains those rows afterwards. addLinksFromMessage joins a message's text
 * and media caption. splitLinkCandidates cuts that text into URL-like words, and extractLinks
 * matches each word against Patterns.WEB_URL, storing each http match with fields copied from the
 * message. Later calls flag links as deleted or mark-deleted, by message id or by chat, and
 * countChatLinks and loadRecentLinks read only links that carry neither flag. upsertLink stores a
 * single link, merging it into any row with the same link id.
 */
package app.contacts3;

import android.util.Patterns;

import app.core.DaoSession;
import app.error.DebugLog;
import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.dao.LinksDao;
import com.ixnenex.model.Link;
import com.ixnenex.model.Message;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.MessageFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONObject;

public class LinkManager {
    /**
     * Upper bound on the links stored by one extractLinks call, counted over text and caption
     * together.
     */
    private static final int MAX_NUM_LINKS = 100;

    /**
     * Link ids are the message id plus "_" and a running number, for example "m1_1" and "m1_2". A
     * message's text and caption are scanned in one call, so the caption's links continue the
     * numbering after the text's links.
     */
    private void extractLinks(LinksDao linksDao, String text, Message message) {
        List<String> candidates = splitLinkCandidates(text);
        // counts links over all candidates of this text, capped at MAX_NUM_LINKS
        int totalLinks = 0;

        for (int j = 0; j < candidates.size(); j++) {
            try {
                Matcher matcher = Patterns.WEB_URL.matcher(candidates.get(j));
                while (matcher.find()) {
                    // Once the cap is reached, the break leaves only this while loop. Each
                    // remaining candidate then breaks on its first match, so nothing more is
                    // stored.
                    if (totalLinks >= MAX_NUM_LINKS) break;
                    String group = matcher.group();
                    String lowerCase = group.toLowerCase();
                    if (lowerCase.startsWith("(") && lowerCase.endsWith(")")) {
                        lowerCase = lowerCase.substring(1, lowerCase.length() - 1);
                    }

                    // Only matches that start with http after lowercasing are kept. A scheme-less
                    // WEB_URL match such as "example.com" is skipped and does not advance the
                    // counter.
                    if (lowerCase.startsWith("http") || lowerCase.startsWith("https")) {
                        totalLinks += 1;
                        Link link = new Link();
                        // The counter grows only for kept links, so the ids of one message run 1,
                        // 2, 3 without gaps.
                        link.setLinkID(message.getMid() + "_" + totalLinks);
                        link.setMessageTime(message.getMsgTime());
                        link.setMessageId(message.getMid());
                        link.setFavourite(message.getFavourite());
                        link.setDeleted(message.getIsDeleted());
                        link.setMarkDeleted(message.isMarkDeleted());
                        link.setChatId(message.getChatUser());
                        link.setChatSender(message.getGroupChatSender());
                        link.setChatType(message.getChatType());
                        link.setSender(message.getIsSender());
                        link.setMessageType(message.getMsgType());
                        link.setLinkText(group);
                        // With no DAO the link is built but never stored.
                        if (linksDao != null) {
                            try {
                                // A row that already holds this id is left as it is, so scanning
                                // the same message again stores nothing new. Errors from the
                                // lookup or the insert are logged, and the scan goes on with the
                                // next match.
                                List<Link> list = Core.INSTANCE.getDaoSession().queryBuilder(Link.class).where(LinksDao.Properties.LinkID.eq(link.getLinkID())).list();
                                if (list == null || list.size() == 0) {
                                    linksDao.insertOrReplace(link);
                                }
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e2) {
                Logger.logError("android 14", "checkAndAddLink: ");
            }
        }
    }

    /**
     * Splits on newlines and then on single spaces; consecutive spaces produce empty words, which
     * are dropped. A word is kept if MessageFactory sees it as an http or https URL starting with
     * "http", or as a URL in general. Both branches add the same trimmed word, and extractLinks
     * filters again. text must be non-null.
     */
    public static List<String> splitLinkCandidates(String text) {
        String[] lines = text.split("\n");
        List<String> candidates = new ArrayList<String>();
        if (lines.length > 0) {
            for( String line : lines) {
                // The replace removes the two-character text backslash-r, not a carriage-return
                // character.
                for (String word: line.replace("\\r", "").split(" ")) {
                    if (!word.isEmpty()) {
                        String trimmed = word.trim();
                        if (MessageFactory.isHttpOrHttpsUrl(trimmed) && word.trim().toLowerCase().startsWith("http")) {
                            candidates.add(trimmed);
                        } else if (MessageFactory.isUrl(trimmed)) {
                            candidates.add(trimmed);
                        }
                    }
                }
            }
        }
        return candidates;
    }

    public void addLinksFromMessage(Message message) {
        // Does nothing unless the message has a non-empty type and a body object. optString gives
        // "" for a missing key, so the empty checks below also cover an absent "message" or
        // "caption".
        if (message != null && message.getMsgType() != null && !message.getMsgType().isEmpty()) {
            String caption;
            JSONObject bodyObject = message.getBodyObject();
            if (bodyObject == null) {
                return;
            }
            String messageText = bodyObject.optString("message");
            String text = null;
            if (!bodyObject.has("media")) {
                caption = null;
            } else {
                // The "media" value is a JSON string parsed into an object. If parsing yields
                // null, there is no caption.
                JSONObject mediaObject = JsonUtils.parseObject(bodyObject.optString("media"));
                if (mediaObject != null) {
                    caption = mediaObject.optString("caption");
                } else {
                    caption = null;
                }
            }
            if (messageText != null && !messageText.isEmpty()) {
                text = messageText;
            }
            DaoSession daoSession = Core.INSTANCE.getDaoSession();
            LinksDao linksDao = null;
            // With no session, linksDao stays null, and extractLinks then builds links without
            // storing them.
            if (daoSession != null) {
                linksDao = daoSession.getLinksDao();
            }
            if (caption != null && !caption.isEmpty()) {
                // The newline keeps the last word of the text and the first word of the caption
                // apart when the joined string is split.
                text = (text != null && !text.isEmpty()) ? text + "\n" + caption : caption;
            }
            if (text != null && !text.isEmpty()) {
                extractLinks(linksDao, text, message);
            }
        }
    }

    /**
     * mids must be non-null. Each link whose message id is in mids gets the deleted flag and is
     * written back with its own update.
     */
    public void markLinksDeleted(List<String> mids) {
        if (!mids.isEmpty()) {
            Core core = Core.INSTANCE;
            DaoSession daoSession = core.getDaoSession();
            List<Link> links = daoSession.queryBuilder(Link.class).where(LinksDao.Properties.Mid.in(mids)).list();
            if (!links.isEmpty()) {
                for (Link link : links) {
                    link.setDeleted(true);
                    daoSession.getLinksDao().update(link);
                }
            }
        }
    }

    /**
     * Chat jids containing "mix" are matched exactly. Any other jid also matches its stripDomain
     * part joined with "@" and each of the two stream hosts in ApiUrls, so links stored under any
     * of the three jids are flagged. Only links not yet flagged deleted are loaded, and if
     * stripDomain returns null nothing changes.
     */
    public void markChatLinksDeleted(String chatJid) {
        List collection = null;
        if (chatJid == null) {
            return;
        }
        if (!chatJid.contains("mix")) {
            String userPart = MessageHelper.stripDomain(chatJid);
            if (userPart != null) {
                String kcaJid = userPart.concat("@" + ApiUrls.kcaStreamHost);
                String hrcJid = userPart.concat("@" + ApiUrls.hrcStreamHost);
                Core core = Core.INSTANCE;
                collection = core.getDaoSession().queryBuilder(Link.class).whereOr(LinksDao.Properties.ChatUser.eq(chatJid), LinksDao.Properties.ChatUser.eq(kcaJid), LinksDao.Properties.ChatUser.eq(hrcJid)).where(LinksDao.Properties.IsDeleted.eq(false)).list();
            }
        } else {
            Core core2 = Core.INSTANCE;
            collection = core2.getDaoSession().queryBuilder(Link.class).where(LinksDao.Properties.ChatUser.eq(chatJid)).where(LinksDao.Properties.IsDeleted.eq(false)).list();
        }
        if (collection != null && !collection.isEmpty()) {
            for (Link l : (List<Link>)collection) {
                l.setDeleted(true);
                Core core4 = Core.INSTANCE;
                core4.getDaoSession().getLinksDao().update(l);
            }
        }
    }

    /**
     * Counts links of this exact chat that carry neither the deleted nor the mark-deleted flag.
     * The full list is loaded just to take its size, so the orderings have no effect on the
     * result.
     */
    public int countChatLinks(String chatJid) {
        if (chatJid == null) return 0;
        Core core = Core.INSTANCE;
        Property property = LinksDao.Properties.IsDeleted;
        Boolean deletedValue = Boolean.TRUE;
        return core.getDaoSession().getLinksDao().queryBuilder()
                .where(property.notEq(deletedValue), LinksDao.Properties.IsMarkDeleted.notEq(deletedValue))
                .where(LinksDao.Properties.ChatUser.eq(chatJid))
                .orderDesc(LinksDao.Properties.MsgTime)
                .orderAsc(LinksDao.Properties.MsgTime)
                .list().size();
    }

    /**
     * Keeps links of the chat that carry neither flag, whose id is not in excludedIds and whose
     * time is at or before date; the two time conditions joined by whereOr amount to
     * less-or-equal. date and excludedIds must be non-null, and a null chat jid returns null.
     */
    public List<Link> loadRecentLinks(String chatJid, Date date, List<String> excludedIds, int limit) {
        if (chatJid == null) {
            return null;
        }
        Core core = Core.INSTANCE;
        QueryBuilder<Link> query = core.getDaoSession().getLinksDao().queryBuilder().where(LinksDao.Properties.IsDeleted.notEq(true), LinksDao.Properties.IsMarkDeleted.notEq(true)).where(LinksDao.Properties.ChatUser.eq(chatJid), LinksDao.Properties.LinkID.notIn(excludedIds)).whereOr(LinksDao.Properties.MsgTime.eq(Long.valueOf(date.getTime())), LinksDao.Properties.MsgTime.le(Long.valueOf(date.getTime())));
        Property msgTimeProperty = LinksDao.Properties.MsgTime;
        // The limit keeps at most limit of the newest links at or before the date. Their order is set
        // by the two orderings together, newest first and then oldest first.
        List<Link> ChatLinks = query.orderDesc(msgTimeProperty).limit(limit).orderAsc(msgTimeProperty).list();
        if (ChatLinks != null) {
            // Every returned link starts unselected, whatever selection flag the entity carried
            // before.
            for (int i = 0; i < ChatLinks.size(); i++) {
                ChatLinks.get(i).setIsSelected(false);
            }
        }
        return ChatLinks;
    }

    /**
     * Like markLinksDeleted, but sets the mark-deleted flag instead. countChatLinks and
     * loadRecentLinks skip links that carry either flag.
     */
    public void markLinksMarkDeleted(List<String> mids) {
        if (!mids.isEmpty()) {
            Core core = Core.INSTANCE;
            DaoSession daoSession = core.getDaoSession();
            List<Link> links = daoSession.queryBuilder(Link.class).where(LinksDao.Properties.Mid.in(mids)).list();
            if (!links.isEmpty()) {
                for (Link link : links) {
                    link.setMarkDeleted(true);
                    daoSession.getLinksDao().update(link);
                }
            }
        }
    }

    /**
     * link must be non-null. If no row holds its link id it is inserted; otherwise the stored
     * row's updateFrom result, given the new link, is written back. Write errors are logged, not
     * thrown, and nothing happens when the session or the links DAO is missing.
     */
    public void upsertLink(Link link) {
        List<Link> collection;
        Core core = Core.INSTANCE;
        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null || daoSession.getLinksDao() == null) {
            return;
        }
        AbstractDao linksDao = daoSession.getLinksDao();
        if (linksDao == null) {
            return;
        }
        Core core2 = Core.INSTANCE;
        collection = core2.getDaoSession().queryBuilder(Link.class)
                .where(LinksDao.Properties.LinkID.eq(link.getLinkID())).list();
        if (collection == null || collection.isEmpty()) {
            try {
                linksDao.insertOrReplace(link);
            } catch (Exception e2) {
                DebugLog.logError(e2);
            }
        } else {
            Link storedLink = collection.get(0);
            if (storedLink != null) {
                Link updatedLink = storedLink.updateFrom(link);
                try {
                    linksDao.update(updatedLink);
                } catch (Exception e4) {
                    DebugLog.logError(e4);
                }
            } else {
                try {
                    linksDao.insertOrReplace(link);
                } catch (Exception e6) {
                    DebugLog.logError(e6);
                }
            }
        }
    }
}
