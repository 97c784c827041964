/*
 * Builds the backend URL strings the app calls, and holds process-wide static state that other
 * code reads and writes: auth and refresh tokens, the session key, the page size, an API key and
 * two call-host lookup tables. Most getters read a host from Core.INSTANCE on every call and
 * append a fixed path, so a host changed in Core shows up in the next call. getBaseUrl and
 * getDeeplinkUrl go through getAppBaseUrl, and resolveStickersUrl goes through getStickersUrl. The
 * static blocks fill the lookup maps and set the defaults when the class loads, in the order they
 * appear.
 */
package com.ixnenex.utils;

import android.net.Uri;

import com.ixnenex.core.Core;
import com.ixnenex.dao.GoChatContactDao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class ApiUrls {

    public static final Uri cropImageUri = Uri.parse("content://eu.janmuller.android.simplecropimage.package name!/");
    public static String cachedUrl = null;
    /**
     * Only a path with no host; callers must join it to a host themselves.
     */
    public static String kpiTokenPath = "/api/v1/kpi/token";

    /**
     * If the discover URL is null or lacks an "http" prefix, this getter and the five after it
     * return a single space, not null or "", so a caller that tests isEmpty() gets a non-empty
     * value.
     */
    public static String getRegReferralCodeUrl()
    {
        String discoverUrl = Core.INSTANCE.getDiscoverUrl();
        if ((discoverUrl != null) && (discoverUrl.startsWith("http")))
            return discoverUrl + "/smiles/getRegReferralCode";
        return " ";
    }

    public static String getSendMemberActivityUrl()
    {
        String discoverUrl = Core.INSTANCE.getDiscoverUrl();
        if ((discoverUrl != null) && (discoverUrl.startsWith("http")))
            return discoverUrl + "/smiles/sendMemberActivity";
        return " ";
    }

    public static String getCheckReferralCodeUrl()
    {
        String discoverUrl = Core.INSTANCE.getDiscoverUrl();
        if ((discoverUrl != null) && (discoverUrl.startsWith("http")))
            return discoverUrl + "/smiles/checkReferralCode";
        return " ";
    }

    public static String getCampaignsUrl()
    {
        String discoverUrl = Core.INSTANCE.getDiscoverUrl();
        if ((discoverUrl != null) && (discoverUrl.startsWith("http")))
            return discoverUrl + "/campaigns/get";
        return " ";
    }

    public static String getCampaignAckUrl()
    {
        String discoverUrl = Core.INSTANCE.getDiscoverUrl();
        if ((discoverUrl != null) && (discoverUrl.startsWith("http")))
            return discoverUrl + "/campaigns/ack";
        return " ";
    }

    public static String getBannersUrl()
    {
        String discoverUrl = Core.INSTANCE.getDiscoverUrl();
        if ((discoverUrl != null) && (discoverUrl.startsWith("http")))
            return discoverUrl + "/smiles/banners";
        return " ";
    }

    public static String getDeeplinkUrl()
    {
        String baseUrl = ApiUrls.getBaseUrl();
        if (baseUrl != null)
            return baseUrl + "/deeplink/";
        return baseUrl;
    }

    public static String getAppBaseUrl()
    {
        String baseUrl = Core.INSTANCE.getAppDomain();
        if (!baseUrl.startsWith("http"))
            baseUrl = "https://" + baseUrl;
        if (Core.mIsStaging)
            ;
        return baseUrl;
    }

    /**
     * Normalises the domain the same way as getAppBaseUrl, then appends "/shorten".
     */
    public static String getShortenUrl()
    {
        String baseUrl = Core.INSTANCE.getAppDomain();
        if (!baseUrl.startsWith("http"))
            baseUrl = "https://" + baseUrl;
        if (Core.mIsStaging)
            ;
        if (baseUrl != null)
            return baseUrl + "/shorten";
        return baseUrl;
    }

    public static int getChatMessageLimit()
    {
        return Core.INSTANCE.getLimitOfChatMessages();
    }

    public static String getQrAuthUrl()
    {
        return Core.INSTANCE.getQRAuthUrl();
    }
    /**
     * Ends with "/api/v1/" so that callers can append a relative method name directly.
     */
    public static String getRegistrationApiUrl()
    {
        return Core.INSTANCE.getRegistrationDomain() + "/" + "api" + "/" + "v1" + "/";
    }
    public static String getBaseUrl()
    {
        return ApiUrls.getAppBaseUrl();
    }
    /**
     * The "$lang" token is kept literally and callers must replace it. These unguarded getters
     * concatenate a null discover URL as the text "null".
     */
    public static String getNewsSearchUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/news/search/$lang";
    }
    public static String getFeedbackUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/feedback/send";
    }
    public static String getStickersAllUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/stickers/all";
    }
    public static String getStickersUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/stickers";
    }
    public static String getConsumableProductsUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/inapp/getConsumableProducts";
    }
    public static String getPurchasedUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/inapp/purchased";
    }
    public static String getSubscriptionsUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/inapp/getSubscriptions";
    }

    private static int pageSize;

    public static String getSubscribedProductsUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/inapp/getSubscribedProducts";
    }
    public static String getSubscriptionUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/inapp/subscription";
    }
    /**
     * Maps the four single-letter codes to positions 0 to 3; the static block below fills it.
     */
    public static final HashMap<String, Integer> codeIndex = new HashMap<>();

    static {
        codeIndex.put("N", 0);
        codeIndex.put("A", 1);
        codeIndex.put("D", 2);
        codeIndex.put("S", 3);
    }


    public static String getTransactionUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/inapp/transaction";
    }

    public static boolean isIgnoreOtp()
    {
        return Core.INSTANCE.ignoreOTP();
    }
    public static String getThingsTodoUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/things-todo/30/$lang";
    }
    public static String getWorldCupNewsUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/news/worldCup/$lang";
    }
    public static String getWorldCupServicesUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/goServices/worldCup?lang=$lang";
    }
    /**
     * The host is used as given, so a signalling host that ends in "/" gives a double slash here,
     * unlike getAppSignallingBaseUrl.
     */
    public static String getAckUrl()
    {
        return Core.INSTANCE.getAppSignallingHost() + "/" + "user" + "/" + "stanza" + "/" + "ack";
    }
    public static String getCheckSubscriptionUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/inapp/checkSubscription";
    }
    /**
     * Same "/api/v1/" layout as getRegistrationApiUrl, but built on the server address.
     */
    public static String getServerApiUrl()
    {
	return Core.INSTANCE.getServerAddress() + "/" + "api" + "/" + "v1" + "/";
    }
    public static String getGamesUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/" + "games";
    }
    public static String getGamesV2Url()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/" + "v2" + "/" + "games";
    }
    public static String getNewsUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/" + "news" + "/";
    }
    public static String getWallpapersUrl()
    {
        return Core.INSTANCE.getDiscoverUrl() + "/" + "wallpapers" + "/";
    }
    /**
     * These tokens live in static fields shared by the whole process: null until set, and replaced
     * by each setter call.
     */
    public static String getAuthToken()
    {
        return authToken;
    }
    public static void setAuthToken(String token)
    {
        authToken = token;
    }
    public static String getRefreshToken()
    {
        return refreshToken;
    }
    public static void setRefreshToken(String token) {
        refreshToken = token;
    }
    public static String getSessionKey()
    {
        return sessionKey;
    }
    public static void setSessionKey(String token)
    {
        sessionKey = token;
    }
    public static String getXmppDomainName()
    {
        return Core.INSTANCE.getXmppDomainName();
    }
    public static String getXmppDomainIp()
    {
        return Core.INSTANCE.getmXmppDomainIP();
    }
    public static boolean isLegacyMode()
    {
	return false;
    }
    private static String authToken = null;
    private static String sessionKey = null;

    public static int getPageSize()
    {
        return pageSize;
    }

    private static String refreshToken = null;

    static {
        pageSize = 50;
        apiKey = "YOUR_API_KEY";
    }

    /**
     * "0.0" at scale 2, rounded up, is 0.00, so every call returns 0.0.
     */
    public static double getDefaultAmount()
    {
        BigDecimal minimal = new BigDecimal(String.valueOf(0.0));

        minimal = minimal.setScale(2, RoundingMode.UP);
	if (minimal != null)
		return minimal.doubleValue();
        return 0.0;
    }

    /**
     * Also copies the size into GoChatContactDao.maxNameLength; for example, setPageSize(20) sets
     * both values to 20.
     */
    public static void setPageSize(int size)
    {
        pageSize = size;
        GoChatContactDao.maxNameLength = size;
    }

    public static String apiKey;

    public static  boolean featureEnabled = false;

    public static String kcaStreamHost = "kca-stream.media.example";
    public static String hrcStreamHost = "hrc-stream.media.example";
    public static String turnConfigPath = "/api/v1/user/turnConfig";
    /**
     * The keys are full origins with the https scheme and no trailing slash, and the values are
     * short labels. isHEndpoint and isKEndpoint match against the keys only.
     */
    public static final java.util.HashMap<String, String> hEndpoints = new java.util.HashMap<String, String>();
    public static final java.util.HashMap<String, String> kEndpoints = new java.util.HashMap<String, String>();

    static {
        hEndpoints.put("https://callh1.voip.example", "h1");
        hEndpoints.put("https://callh2.voip.example", "h2");
        hEndpoints.put("https://callh3.voip.example", "h3");
        hEndpoints.put("https://callh11.voip.example", "h11");
        kEndpoints.put("https://callk1.voip.example", "k1");
        kEndpoints.put("https://callk2.voip.example", "k2");
        kEndpoints.put("https://callk3.voip.example", "k3");
        kEndpoints.put("https://callk11.voip.example", "k11");
    }
    public static String resolveDiscoverUrl(String discoverPath) {
        String rootpath = discoverPath;
        if (rootpath != null && !rootpath.isEmpty()) {
            String BaseUrl = Core.INSTANCE.getDiscoverUrl();
            if (BaseUrl != null && !BaseUrl.isEmpty()) {
                if (!BaseUrl.endsWith("/") && !discoverPath.startsWith("/"))
                    BaseUrl = BaseUrl + "/";
                rootpath = BaseUrl + discoverPath;
            }
        }
        return rootpath;
    }

    public static String getAppSignallingBaseUrl() {
        String baseUrlStr = Core.INSTANCE.getAppSignallingHost();
        if ((baseUrlStr != null) && (!baseUrlStr.isEmpty()) && baseUrlStr.startsWith("http")) {
            if (baseUrlStr.endsWith("/"))
                baseUrlStr = baseUrlStr.substring(0, baseUrlStr.length() - 1);

            return baseUrlStr;
        }
        return "";
    }

    /**
     * A path that is already absolute ("http...") is returned as is. Otherwise exactly one "/"
     * joins the two parts: base ".../stickers" with "/pack/1.png" gives ".../stickers/pack/1.png".
     * A relative path must be non-null, because startsWith is called on it.
     */
    public static String resolveStickersUrl(String stickerPath) {
        if (stickerPath != null && stickerPath.startsWith("http"))
            return stickerPath;

        String StickerBaseUrl = getStickersUrl();

        if (StickerBaseUrl != null)
            if (StickerBaseUrl.endsWith("/")) {
                if (stickerPath.startsWith("/"))
                    return StickerBaseUrl + stickerPath.replaceFirst("/", "");
                return StickerBaseUrl + stickerPath;
            }
            else {
                return StickerBaseUrl + "/" + (stickerPath.startsWith("/") ? stickerPath.replaceFirst("/", "") : stickerPath);
            }

        return null;
    }


    /**
     * Returns "" on a bad discover URL, while getVipFeaturesUrl returns " ".
     */
    public static String getUaeCalendarUrl()
    {
        String discoverUrl =  Core.INSTANCE.getDiscoverUrl();
        if ((discoverUrl == null) || (!discoverUrl.startsWith("http")))
            return "";

        return discoverUrl + "/uaeCalendar/list";
    }

    public static String getVipFeaturesUrl()
    {
        String discoverUrl =  Core.INSTANCE.getDiscoverUrl();
        if ((discoverUrl == null) || (!discoverUrl.startsWith("http")))
            return " ";

        return discoverUrl + "/vip/features";
    }
    public static boolean isHEndpoint(String turnHost) {
        if (turnHost != null && turnHost.endsWith("/"))
            turnHost = turnHost.substring(0, turnHost.length() - 1);

        if (turnHost != null && !turnHost.isEmpty() &&
                (hEndpoints.containsKey(turnHost) || hEndpoints.containsKey(turnHost.toLowerCase())))
            return true;

        return false;
    }

    /**
     * Uses the same matching as isHEndpoint, against kEndpoints.
     */
    public static boolean isKEndpoint(String turnHost) {
        if (turnHost != null && turnHost.endsWith("/"))
            turnHost = turnHost.substring(0, turnHost.length() - 1);

        if (turnHost != null && !turnHost.isEmpty() &&
                (kEndpoints.containsKey(turnHost) || kEndpoints.containsKey(turnHost.toLowerCase())))
            return true;

        return false;
    }
}
