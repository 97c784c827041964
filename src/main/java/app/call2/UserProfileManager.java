/*
 * Manages the user's own profile and settings and looks up contacts' profiles, mostly through
 * asynchronous XMPP IQ calls on XMPPClient plus one HTTP call. Each public method sends a request,
 * and a static handler turns the reply stanza into a callback, caching results in AppPreferences
 * under "user_info" and "web_password". A contact profile is first requested by vCard IQ, and on
 * error by fetchContactVCard, which asks ContactManager for the vCard and parses its XML.
 * updateLastSeen is the HTTP path and maps network exceptions to result codes.
 */
package app.call2;

import com.google.gson.Gson;
import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Profile;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.StringHelper;

import app.callback.CompletionCallback;
import app.callback.ProfileCallback;
import app.callback.RequestCallback;
import app.error.DebugLog;
import app.service.message.ResultCodes;
import app.stanza.HideLastSeenIQ;
import app.stanza.SetVCardIQ;
import app.stanza.SetWebPasswordIQ;
import app.stanza.VCardGetIQ;
import app.xmpp.stanzas.VCardIq;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileManager {

    private static final String TAG = "m6.o0";

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static UserProfileManager instance;
    public static UserProfileManager getInstance() {
        if (instance == null) instance = new UserProfileManager();
        return instance;
    }

    /**
     * The reply is cast to VCardIq to read its json; any exception, such as a reply of another
     * type, is logged and answered with null, so the callback still fires once.
     */
    private static void handleProfileStanza(ContactManager.JsonCallback callback, Stanza stanza)
            throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        try {
            JSONObject json = null;
            if (stanza != null) {
                json = ((VCardIq) stanza).json;
            }
            if (callback != null) callback.onJsonResult(json);
        } catch (Exception e) {
            Logger.debug(TAG, "xmppGetProfile resp exception");
            DebugLog.logError(e);
            if (callback != null) callback.onJsonResult(null);
        }
    }

    /**
     * On an IQ error the stack trace is printed and the lookup is retried through ContactManager's
     * vCard fetch, which answers the same callback.
     */
    private void onProfileError(String from, ContactManager.JsonCallback callback, Exception e) {
        e.printStackTrace();
        fetchContactVCard(from, callback);
    }

    /**
     * Sends a vCard request for the given id; a reply goes to handleProfileStanza and an error to
     * onProfileError.
     */
    public void getXmppProfile(String from, ContactManager.JsonCallback callback) {
        Logger.debug(TAG, "xmppGetProfile " + from);
        XMPPClient.INSTANCE.newAsyncCall(new VCardGetIQ(from),
            stanza -> handleProfileStanza(callback, stanza),
            e -> onProfileError(from, callback, e),
            new RequestCallback() {}
        );
    }

    /**
     * Caches the raw vCard JSON under "user_info" and sets the core's current profile before
     * checking it, so JSON that Profile.fromJSON cannot turn into a profile still sets a null
     * profile and reports ResultCodes.negOne. The callback must be non-null.
     */
    private static void handleUserProfileResponse(ProfileCallback callback, Stanza stanza)
            throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        JSONObject json = null;
        if (stanza != null) {
            json = ((VCardIq) stanza).json;
        }
        if (json != null) {
            AppPreferences.instance.putString("user_info", json.toString());
            Profile profile = Profile.fromJSON(json);
            Core.INSTANCE.setCurrentProfile(profile);
            if (profile != null) {
                callback.onProfileLoaded(profile);
            } else {
                callback.onError(ResultCodes.negOne);
            }
        } else {
            callback.onError(ResultCodes.negOne);
        }
    }

    /**
     * Requests the vCard for the user's own JID, logging the query XML when toXML returns one.
     */
    public void getUserProfile(ProfileCallback callback) {
        IQ query = new VCardGetIQ(Core.INSTANCE.getJID());
        XmlStringBuilder xsb = query.toXML(null);
        if (xsb != null) Logger.debug(TAG, "getUserProfile-->query\n" + xsb.toString());
        XMPPClient.INSTANCE.newAsyncCall(query,
            stanza -> handleUserProfileResponse(callback, stanza),
            new RequestCallback() {}
        );
    }

    /**
     * Any reply without an error element counts as success; the callback must be non-null.
     */
    private static void handleSettingsResponse(CompletionCallback callback, Stanza stanza)
            throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        if (stanza.getError() == null) {
            callback.onSuccess();
        } else {
            callback.onError(ResultCodes.negOne);
        }
    }

    /**
     * Without network it replies ResultCodes.zero at once. The username, stripped of its domain,
     * is sent as a query parameter to the server API's "user/updateLastSeen", and a URL that is
     * not http or https gets ResultCodes.negOne without a request.
     */
    public void updateLastSeen(CompletionCallback callback) {
        Core core = Core.INSTANCE;
        if (!core.isNetworkAvailable()) {
            callback.onError(ResultCodes.zero);
            return;
        }

        HttpUrl.Builder builder = HttpUrl.parse(ApiUrls.getServerApiUrl() + "user/updateLastSeen").newBuilder();
        builder.addQueryParameter("username", JidUtils.stripDomain(core.getUsername()));
        String url = builder.build().toString();

        if (!MessageFactory.isHttpOrHttpsUrl(url)) {
            if (callback != null) {
                callback.onError(ResultCodes.negOne);
            }
            return;
        }

        Request request =
                ClientOkhttp.INSTANCE.getRequestBuilder().url(url).tag(TAG).build();
        ClientOkhttp.INSTANCE.getClient().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException exc) {
                        // Connection refusal maps to ResultCodes.negTwo, timeouts and unknown
                        // hosts both to -3, and other I/O errors to ResultCodes.negOne.
                        Logger.debug("TestInternetManager", "exc=" + exc.getClass().getName());
                        if (exc instanceof ConnectException) {
                            callback.onError(ResultCodes.negTwo);
                        } else if (exc instanceof SocketTimeoutException) {
                            callback.onError(-3);
                        } else if (exc instanceof UnknownHostException) {
                            callback.onError(-3);
                        } else {
                            callback.onError(ResultCodes.negOne);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Success needs a JSON body whose "status_code" string is "200"; any other
                        // code gives ResultCodes.negOne. If the body is not JSON or lacks
                        // "status_message" or "status_code", the exception is logged and the
                        // callback is not called.
                        String resp = StringHelper.trimOrEmpty(response.body().string());
                        try {
                            JSONObject json = new JSONObject(resp);
                            String status_message = json.getString("status_message");
                            String status_code = json.getString("status_code");
                            if (status_code.equals("200")) {
                                Logger.debug(TAG, "updateLastSeen success url: " + url);
                                callback.onSuccess();
                            }
                            else {
                                callback.onError(ResultCodes.negOne);
                            }

                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }
                    }
                });
    }

    /**
     * The setting is sent as its decimal string in a HideLastSeenIQ, and the reply is judged only
     * by whether it carries an error.
     */
    public void updateLastSeenSettings(int lastSeenSettings, CompletionCallback callback) {
        Logger.debug(TAG, "updateLastSeenSettings " + lastSeenSettings);
        XMPPClient.INSTANCE.newAsyncCall(new HideLastSeenIQ(String.valueOf(lastSeenSettings)),
            stanza -> handleSettingsResponse(callback, stanza),
            new RequestCallback() {}
        );
    }

    /**
     * On success it stores the submitted profile, serialized by Gson, under "user_info" rather
     * than the server's reply, so the cache holds the Gson form of Profile instead of the vCard
     * JSON that handleUserProfileResponse writes.
     */
    private static void handleUpdateProfileResponse(Profile profile, CompletionCallback callback, Stanza stanza)
            throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Logger.debug(TAG, "resp=" + stanza.toString());
        if (stanza.getError() == null) {
            String user_info = new Gson().toJson(profile, Profile.class);
            if (user_info != null) {
                AppPreferences.instance.putString("user_info", user_info);
            }
            if (callback != null) {
                callback.onSuccess();
            }
        } else if (callback != null) {
            callback.onError(ResultCodes.negOne);
        }
    }

    public void updateProfile(Profile profile, CompletionCallback callback) {
        Logger.debug(TAG, "updateProfile");
        XMPPClient.INSTANCE.newAsyncCall(new SetVCardIQ(profile),
            stanza -> handleUpdateProfileResponse(profile, callback, stanza),
            new RequestCallback() {}
        );
    }

    /**
     * The password is saved to preferences only after the server accepts it, so a rejected change
     * leaves the earlier value in place.
     */
    private static void handleWebPasswordResponse(String webPassword, CompletionCallback callback, Stanza stanza)
            throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        if (stanza.getError() == null) {
            AppPreferences.instance.putString("web_password", webPassword);
            callback.onSuccess();
        } else {
            callback.onError(ResultCodes.negOne);
        }
    }

    public void updateWebPassword(String webPassword, CompletionCallback callback) {
        Logger.debug(TAG, "updateWebPassword");
        XMPPClient.INSTANCE.newAsyncCall(new SetWebPasswordIQ(webPassword),
            stanza -> handleWebPasswordResponse(webPassword, callback, stanza),
            new RequestCallback() {}
        );
    }

    /**
     * Asks ContactManager for the vCards of a one-element array and looks in "uid_to_vcard" for
     * the key equal to from; e.g. {"uid_to_vcard":{"u1":{"vcard":"..."}}} with from "u1" parses
     * that vCard string with MessageFactory.parseProfileXml. Every branch invokes the callback
     * once, with null when the results, the map or the entry are missing.
     */
    public void fetchContactVCard(String from, ContactManager.JsonCallback callback) {
        JSONArray arr = new JSONArray().put(from);
        ContactManager.INSTANCE.fetchVCards(arr, new ContactManager.JsonCallback() {
            @Override
            public void onJsonResult(JSONObject results) {
                JSONObject parsedJson = null;
                if (results != null) {
                    JSONObject uid_vc = results.optJSONObject("uid_to_vcard");
                    if (uid_vc != null && uid_vc.length() > 0) {
                        Iterator<String> keys = uid_vc.keys();
                        String key;
                        // Without a matching key the callback receives null.
                        while(keys.hasNext()) {
                            key = keys.next();
                            if (key.equals(from)) {
                                JSONObject json = uid_vc.optJSONObject(key);
                                // An entry that is not a JSON object still answers the callback,
                                // with null.
                                if (json != null) {
                                    String vcardString = json.optString("vcard");
                                    parsedJson = MessageFactory.parseProfileXml(vcardString);
                                }
                                if (callback != null) {
                                    callback.onJsonResult(parsedJson);
                                }
                                return;

                            }
                        }
                        if (callback != null) {
                            callback.onJsonResult(null);
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.onJsonResult(null);
                        }
                    }
                }
                else {
                    if (callback != null) {
                        callback.onJsonResult(null);
                    }
                }
            }
        }, null);
    }

}
