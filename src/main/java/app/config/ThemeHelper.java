package app.config;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixnenex.core.ContextHost;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.utils.StringHelper;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import app.error.DebugLog;
import app.util.FontCache;
import app.util.PrefsStore;

public class ThemeHelper {

    public static final String themePrefKey = "APP_THEME";

    // "light" or "dark"; App.applyTheme sets it and posts CHANGE_THEME.
    public static String theme = "light";

    public static final int noIconId = 0;
    // Shared secondary text colour of the chat cells, resolved by the first cell that needs it.
    public static int noValue = -1;
    public static boolean debugEnabled = false;
    public static boolean pendingFlag = false;

    public static final String xmppDomainName = "xmpp.chathost.example";
    public static final String xmppDomain = xmppDomainName;
    public static final String kcaXmppDomainName = "kca.chathost.example";
    public static final String alternateXmppDomainName = kcaXmppDomainName;

    public static final String primaryDomain = "hrc";
    public static final String secondaryDomain = "kca";
    public static String activeDomain = primaryDomain;

    public static final String discoverPath = "/banners";
    public static final String gochatLinkUrl = "https://messenger.example/app";
    public static final String supportUrl = "https://messenger.example/support";
    public static final String faqUrl = "https://messenger.example/faq";
    public static final String devLogsMail = "devlogs@messenger.example";
    // Giphy API key; none is shipped.
    public static final String defaultKey = "";

    public static final String linkTitleKey = "link_title";
    public static final String linkAddressKey = "link_address";
    public static final String originalAddressKey = "original_address";

    public static final TreeMap<Integer, String> settingsMenuItems = new TreeMap<>();
    public static final TreeMap<Integer, String> callLogMenuItems = new TreeMap<>();
    public static final TreeMap<Integer, String> callLogEntryMenuItems = new TreeMap<>();
    public static final TreeMap<Integer, String> inviteMenuItems = new TreeMap<>();
    public static final TreeMap<Integer, String> chatMenuItems = new TreeMap<>();
    public static final TreeMap<Integer, String> groupMenuItems = new TreeMap<>();
    public static final TreeMap<Integer, String> broadcastMenuItems = new TreeMap<>();
    public static final TreeMap<Integer, String> chatGptMenuItems = new TreeMap<>();

    private static final String[] thumbnailLogos = {"thumbnail_logo_etisalat", "thumbnail_logo_du", "thumbnail_logo_nol", "thumbnail_logo_salik"};

    private static final HashMap<String, Integer> resourceIds = new HashMap<>();

    static {
        settingsMenuItems.put(0, "settings");

        callLogMenuItems.put(0, "clear_call_log");
        callLogMenuItems.put(1, "settings");

        // Two entries; CallLogView adds and removes key 2 ("add_to_contacts") itself.
        callLogEntryMenuItems.put(0, "remove_from_call_log");
        callLogEntryMenuItems.put(1, "block");

        inviteMenuItems.put(0, "invite_a_friend");
        inviteMenuItems.put(1, "update");
        inviteMenuItems.put(2, "contacts");

        // Keys 3 (mute) and 5 (block) are relabelled by ChatView.
        chatMenuItems.put(0, "view_contact");
        chatMenuItems.put(1, "media");
        chatMenuItems.put(2, "search");
        chatMenuItems.put(3, "mute_notifications");
        chatMenuItems.put(4, "wallpaper");
        chatMenuItems.put(5, "block");
        chatMenuItems.put(6, "clear_chats");

        // Keys 3 (mute) and 7 (exit or delete) are relabelled by ChatGroupView.
        groupMenuItems.put(0, "group_info");
        groupMenuItems.put(1, "group_media");
        groupMenuItems.put(2, "search");
        groupMenuItems.put(3, "mute_notifications");
        groupMenuItems.put(4, "view_polls");
        groupMenuItems.put(5, "wallpaper");
        groupMenuItems.put(6, "clear_chats");
        groupMenuItems.put(7, "exit_group");

        broadcastMenuItems.put(0, "broad_info");
        broadcastMenuItems.put(1, "media");
        broadcastMenuItems.put(2, "search");
        broadcastMenuItems.put(3, "wallpaper");
        broadcastMenuItems.put(4, "clear_chats");
        broadcastMenuItems.put(5, "delete_chat");

        // Key 2 (mute) is relabelled by BotChatView.
        chatGptMenuItems.put(0, "go_chat_gpt_info");
        chatGptMenuItems.put(1, "search");
        chatGptMenuItems.put(2, "mute_notifications");
        chatGptMenuItems.put(3, "clear_chats");
    }

    // strings

    public static String getString(String key) {
        return getStringFormat(key, App.instance.isArabic() ? "ar" : "en");
    }

    public static String localize(String key) {
        return getString(key);
    }

    public static String getText(String key) {
        return getString(key);
    }

    public static String getLocalizedString(String key) {
        return getString(key);
    }

    /**
     * The text of key in the given language ("en" or "ar"), falling back to English and then to
     * the key itself.
     */
    public static String getStringFormat(String key, String lang) {
        if (key == null) {
            return "";
        }
        JSONObject entry = App.instance.getLocalizationEntry(key);
        if (entry == null) {
            return key;
        }
        String text = entry.optString(lang);
        if (text.isEmpty()) {
            text = entry.optString("en", key);
        }
        return text;
    }

    public static String getFormattedString(String key, String lang) {
        return getStringFormat(key, lang);
    }

    public static String getActionTimeout(String action) {
        return getString("action_timeout").replace("$action", action == null ? "" : action);
    }

    public static Locale getLocale() {
        return App.instance.isArabic() ? new Locale("ar") : Locale.ENGLISH;
    }

    public static String getNewsLanguage() {
        String lang = PrefsStore.getString("NEWS_LANG");
        if (lang == null || lang.isEmpty()) {
            lang = App.instance.isRtl() ? "ar" : "en";
        }
        return lang;
    }

    public static boolean isNewsArabic() {
        return "ar".equalsIgnoreCase(getNewsLanguage());
    }

    // The label of the news language toggle names the language it switches to.
    public static String getNavBarName() {
        return isNewsArabic() ? getString("english") : getString("arabic");
    }

    /**
     * Gallery section of a photo taken at dateTaken (seconds): -3 for the last 7 days, -2 for the
     * week before, -1 for the rest of the last 30 days, else the month as year * 12 + month.
     */
    public static int getDateSection(Date now, long dateTaken) {
        long days = (now.getTime() - dateTaken * 1000L) / (24L * 60 * 60 * 1000);
        if (days < 7) {
            return -3;
        }
        if (days < 14) {
            return -2;
        }
        if (days < 30) {
            return -1;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTaken * 1000L);
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    // colours

    public static int getColorId(String name) {
        int id = getResourceId(name, "color", true);
        if (id == 0) {
            return 0;
        }
        return getContext().getResources().getColor(id, null);
    }

    public static int getColor(String name) {
        return getColorId(name);
    }

    public static int colorWithAlpha(String name, float alpha) {
        int color = getColorId(name);
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void setTextStyle(TextView textView, int typefaceStyle, int fontSize, int fontColor) {
        FontCache.applyTypeface(textView, typefaceStyle);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        textView.setTextColor(fontColor);
    }

    // icons

    /**
     * Drawable resource id of the icon, its "_dark" variant first under the dark theme, or
     * noIconId when there is none.
     */
    public static int getThemedIcon(String name) {
        return getResourceId(name, "drawable", true);
    }

    public static int getIcon(String name) {
        return getResourceId(name, "drawable", false);
    }

    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable", false);
    }

    public static int getPopoverIcon(String option) {
        return option == null ? noIconId : getThemedIcon("popover_" + option.toLowerCase(Locale.ROOT));
    }

    public static int preloadDoneIcon() {
        return getThemedIcon("check_icon");
    }

    public static int getThumbnailLogo(int index) {
        if (index < 0 || index >= thumbnailLogos.length) {
            return noIconId;
        }
        return getThemedIcon(thumbnailLogos[index]);
    }

    public static int getChatTypeIcon(ChatModel.ChatType type) {
        if (type == null) {
            return getThemedIcon("contact_profile");
        }
        switch (type) {
            case BOT:
                return getThemedIcon("chat_gpt");
            case GROUP:
                return getThemedIcon("group_profile");
            case BROADCAST:
            case BROADCAST_LIST:
                return getThemedIcon("broadcast");
            case CHANNEL:
                return getThemedIcon("gochat_channel_info");
            case ARCHIVED_LIST:
                return getThemedIcon("archived_icon");
            default:
                return getThemedIcon("contact_profile");
        }
    }

    public static void setIconWithTint(ImageView imageView, int resourceId, int color) {
        imageView.setImageResource(resourceId);
        imageView.setColorFilter(color);
    }

    // group push topics

    public static void subscribeGroup(String groupId) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(StringHelper.stripDomain(groupId));
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    public static void unsubscribeGroup(String groupId) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(StringHelper.stripDomain(groupId));
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    // Called when the user was added to a group while the app was in the background.
    public static void clearStub(String groupId) {
        subscribeGroup(groupId);
    }

    private static Context getContext() {
        return ContextHost.INSTANCE.getContext();
    }

    /**
     * Resource names are the given names lower-cased, with any character that a resource name
     * can't hold turned into '_', e.g. "e&money_close_button" is e_money_close_button.
     */
    private static int getResourceId(String name, String type, boolean themed) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        String resName = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        if (themed && "dark".equals(theme)) {
            int id = lookup(resName + "_dark", type);
            if (id != 0) {
                return id;
            }
        }
        return lookup(resName, type);
    }

    private static int lookup(String resName, String type) {
        String cacheKey = type + "/" + resName;
        synchronized (resourceIds) {
            Integer cached = resourceIds.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            Context context = getContext();
            int id = context.getResources().getIdentifier(resName, type, context.getPackageName());
            resourceIds.put(cacheKey, id);
            return id;
        }
    }
}
