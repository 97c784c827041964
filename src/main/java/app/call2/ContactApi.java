/*
 * Talks to the chat backend about contacts over two channels: XMPP stanzas sent through the shared
 * XMPPClient, and HTTP calls sent through the shared ClientOkhttp. Every public method starts work
 * asynchronously and reports back only through the callback it was given; the HTTP methods also
 * return the enqueued Call, or null when nothing was sent. Stanza replies go to private handle
 * methods that turn an IQ into a callback call. syncContacts and its response handler share state
 * through AppPreferences: a digest of the last synced data, the time of that sync and a force-sync
 * flag.
 */
package app.call2;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Contact;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;

import app.account.ContactImporter;
import app.callback.CompletionCallback;
import app.callback.ContactListCallback;
import app.callback.RequestCallback;
import app.callback.StringListCallback;
import app.callback.TimestampCallback;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.service.message.ResultCodes;
import app.stanza.BlockIQ;
import app.stanza.BlockListIQ;
import app.stanza.RosterGetIQ;
import app.stanza.UnblockIQ;
import app.xmpp.stanzas.BlockListIq;
import app.xmpp.stanzas.RosterIq;

import app.json.JsonUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

public class ContactApi {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static ContactApi instance;
    private static final String TAG = "m6.d0";
    /**
     * Raised once each time syncContacts actually enqueues a request, whatever the outcome;
     * nothing in this class lowers it.
     */
    public static int syncRequestCount =0;

    public static ContactApi getInstance()
    {
        if(instance==null)
            instance=new ContactApi();
        return instance;
    }

    /**
     * Shared by the block reply: any IQ type other than error counts as success. The cast means a
     * non-IQ stanza throws ClassCastException instead of reaching the callback.
     */
    private static void handleStanzaResult(CompletionCallback completionCallback, Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        if (IQ.Type.error.equals(((IQ) stanza).getType())) {
            completionCallback.onError(ResultCodes.negOne);
        } else {
            completionCallback.onSuccess();
        }
    }

    /**
     * Any exception raised inside the try, including a failed cast to BlockListIq, ends in
     * onError(ResultCodes.negOne) rather than propagating to the XMPP client.
     */
    private static void handleBlockedContactsResult(StringListCallback stringListCallback, Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        try {
            BlockListIq resultIQ = (BlockListIq) stanza;
            Logger.info("Contacts_sync", "ApiContact  getBlockedContacts success: " + (resultIQ.getBlockedJids() != null ? resultIQ.getBlockedJids() : "null"));
            stringListCallback.onListLoaded(resultIQ.getBlockedJids());
        } catch (Exception e) {
            Logger.info("Contacts_sync", "ApiContact  getBlockedContacts catch: " + e.getMessage());
            stringListCallback.onError(ResultCodes.negOne);
        }
    }

    /**
     * The roster reply carries its items as one JSON string. Gson turns it into Contact objects,
     * and each name is decrypted with that contact's own mobile number as the key before the list
     * goes to the callback.
     */
    private void handleContactsResult(ContactListCallback contactListCallback, Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Logger.debug(TAG, "getContacts " + stanza.toString());
        String result = ((RosterIq) stanza).rosterItems;
        Logger.info("Contacts_sync", "ApiContact getContacts 2 result : " + result);
        if (result != null) {
            // A TypeToken subclass is needed because List<Contact> loses its element type at
            // runtime; without it Gson would build maps instead of Contact objects.
            java.lang.reflect.Type listType = new ContactListTypeToken(this).getType();
            Gson gson = new Gson();

            List<Contact> contactList = gson.fromJson(result, listType);

            // Gson can return null, for example for the JSON literal null. Such a list, like an
            // empty one, skips decryption and still reaches onContactsLoaded.
            if (contactList != null && contactList.size() > 0) {
                for (Contact contact : contactList) {
                    String name = contact.getName();
                    String msisdn = contact.getMobileNumber();
                    // Decryption runs only when both name and number are present. If it yields
                    // null or empty, the name is left as received.
                    if (name != null && !name.isEmpty() && msisdn != null && !msisdn.isEmpty()) {
                        String decryptedName = SecurityUtils.decryptWithDefaultIv(name, msisdn);
                        if (decryptedName != null && !decryptedName.isEmpty()) {
                            contact.setName(decryptedName);
                        }
                    }
                }
            }
            contactListCallback.onContactsLoaded(contactList);
        } else {
            // A reply with no roster string is the only path to an error here; a parse failure in
            // fromJson throws instead.
            contactListCallback.onError(ResultCodes.negOne);
        }
    }

    /**
     * Handles the reply to the UnblockIQ sent by requestPresenceSubscription, using the same rule:
     * error type fails, anything else succeeds.
     */
    private static void handleSubscribeResult(CompletionCallback completionCallback, Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        if (IQ.Type.error.equals(((IQ) stanza).getType())) {
            completionCallback.onError(ResultCodes.negOne);
        } else {
            completionCallback.onSuccess();
        }
    }

    /**
     * Records what syncContacts compares against on its next run. The argument is the MD5/Base64
     * digest of name plus numbers, not ciphertext, and the time stored next to it starts the
     * one-hour skip window.
     */
    private void saveContactsSyncState(String encryptedString) {

        AppPreferences appPref = AppPreferences.instance;
        appPref.putString("MOBILE_NUMBERS_AND_CONTACT_NAMES", encryptedString);
        appPref.putLong("LAST_CONTACTS_SYNC_TIME", System.currentTimeMillis());
    }


    /**
     * Sends an unavailable presence to the jid and then a BlockIQ for it. Only the block reply
     * reaches the callback; the presence is sent with an empty RequestCallback, so its result is
     * ignored.
     */
    public void sendUnavailablePresence(String jid, CompletionCallback completionCallback) {
        if (jid != null && !jid.isEmpty()) {
            Stanza presence = new Presence(Presence.Type.unavailable);
            try {
                // A jid that JidCreate cannot parse stops here, so neither stanza is sent and the
                // callback, if any, gets an error.
                presence.setTo(JidCreate.from(jid));
            } catch (Exception e) {
                DebugLog.logError(e);
                if (completionCallback != null) {
                    completionCallback.onError(ResultCodes.negOne);
                }
                return;
            }

            XMPPClient xmppClient = XMPPClient.INSTANCE;
            xmppClient.newAsyncCall(presence,  new RequestCallback() {});

            // Sent after the presence stanza, so the contact is told this user is unavailable
            // before the block goes out.
            xmppClient.newAsyncCall(new BlockIQ(jid), stanza -> handleStanzaResult(completionCallback, stanza),  new RequestCallback() {});
        } else if (completionCallback != null) {
            completionCallback.onError(ResultCodes.negOne);
        }
    }



    /**
     * Posts {"list": mobileNumberList} to the uid-to-msisdn endpoint and hands the caller the
     * parsed reply without interpreting it. Every failure, including a network error or a body
     * that is not JSON, turns into onJsonResult(null).
     */
    public Call requestUidToMsisdn(final JSONArray mobileNumberList, final ContactManager.JsonCallback callback) {
        String server = ApiUrls.getServerApiUrl() + "user/uid-to-msidn-ex";
        // A URL that does not start with http produces a synchronous null result, and the method
        // returns null because no Call was created.
        if (server == null || server.isEmpty() || !server.startsWith("http")) {
            if (callback != null) {
                callback.onJsonResult(null);
            }
        } else {
            MediaType JSON = MediaType.parse("application/json");
            Request.Builder builder = new okhttp3.Request.Builder();
            String jwToken = Core.INSTANCE.getJWToken();
            if (jwToken != null) {
                builder.addHeader("Authorization", jwToken);
            }
            JSONObject requestJson = new JSONObject();
            JsonUtils.putArray(requestJson, "list", mobileNumberList);
            RequestBody body = RequestBody.create(JSON, requestJson.toString());
            builder.addHeader("Accept", "*/*").addHeader("Accept-Language", "en-us").addHeader("Connection", "keep-alive").url(server).post(body);
            ClientOkhttp request = ClientOkhttp.INSTANCE;
            // The request actually sent comes from ClientOkhttp's own builder. It is tagged with
            // TAG, which lets OkHttp find or cancel it by tag.
            okhttp3.Request httpRequest = request.getRequestBuilder().url(server).post(body).tag(TAG).build();
            Call call = request.getClient().newCall(httpRequest);
            call.enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onJsonResult(null);
                    }
                }

                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is read whatever the HTTP status, so a non-2xx reply with a
                    // JSON body is still passed on as a result.
                    String responseString = StringHelper.trimOrEmpty(response.body().string());
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseString);
                        if (callback != null) {
                            callback.onJsonResult(responseJson);
                        }
                    } catch (JSONException e) {
                        DebugLog.logError(e);
                        if (callback != null) {
                            callback.onJsonResult(null);
                        }
                    }
                }
            });
            return call;
        }
        return null;
    }

    /**
     * Same request as requestUidToMsisdn, but the reply is applied here: each uid either gets its
     * current number written into Core, or, with no current number, is added to the
     * DEPRECATED_CHATS list.
     */
    public Call fetchMsisdnFromUid(final JSONArray mobileNumberList, final CompletionCallback completionCallback) {
        Logger.info("Contacts_sync", "ApiContact fetchMSDNFromUID 1");
        String server = ApiUrls.getServerApiUrl() + "user/uid-to-msidn-ex";
        if (server == null || server.isEmpty() || !server.startsWith("http")) {
            if (completionCallback != null) {
                // Reports code 9 when the base URL does not start with http; no request is made.
                completionCallback.onError(9);
            }
        } else {
            MediaType JSON = MediaType.parse("application/json");
            Request.Builder builder = new okhttp3.Request.Builder();
            String jwToken = Core.INSTANCE.getJWToken();
            if (jwToken != null) {
                builder.addHeader("Authorization", jwToken);
            }
            JSONObject requestJson = new JSONObject();
            JsonUtils.putArray(requestJson, "list", mobileNumberList);
            RequestBody body = RequestBody.create(JSON, requestJson.toString());
            builder.addHeader("Accept", "*/*").addHeader("Accept-Language", "en-us").addHeader("Connection", "keep-alive").url(server).post(body);
            ClientOkhttp request = ClientOkhttp.INSTANCE;
            okhttp3.Request httpRequest = request.getRequestBuilder().url(server).post(body).tag(TAG).build();
            Call call = request.getClient().newCall(httpRequest);
            call.enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    Logger.info("Contacts_sync", "ApiContact fetchMSDNFromUID 2");
                    // Failures map by cause: connection refused gives negTwo, a timeout gives -3,
                    // and everything else gives negOne.
                    if (e instanceof ConnectException) {
                        completionCallback.onError(ResultCodes.negTwo);
                    } else if (e instanceof SocketTimeoutException) {
                        completionCallback.onError(-3);
                    } else {
                        completionCallback.onError(ResultCodes.negOne);
                    }
                }

                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = StringHelper.trimOrEmpty(response.body().string());
                    Logger.info("Contacts_sync", "ApiContact fetchMSDNFromUID 3 resullt : " + responseString);
                    try {
                        JSONObject responseJson = new JSONObject(responseString);
                        // getBoolean throws when "error" is missing, so such a reply goes to the
                        // JSONException branch and fails.
                        if (responseJson.getBoolean("error")) {
                            completionCallback.onError(ResultCodes.negOne);
                        } else {
                            JSONObject responseJsonObj = responseJson.optJSONObject("response");
                            // A successful reply without response.uid_to_msidn changes nothing but
                            // still ends in onSuccess.
                            if (responseJsonObj != null && responseJsonObj.optJSONObject("uid_to_msidn") != null) {
                                JSONObject uidToMsisdnObj = responseJsonObj.optJSONObject("uid_to_msidn");
                                Iterator<String> itr = uidToMsisdnObj.keys();
                                // DEPRECATED_CHATS holds domain-stripped uids joined by commas.
                                // For example "a,b" loads as [a, b], and appending c saves it back
                                // as "a,b,c".
                                String deprecatedChats = AppPreferences.instance.getJsonString("DEPRECATED_CHATS");
                                List<String> deprecatedChatJidList = new ArrayList<>();
                                if (deprecatedChats != null) {
                                    deprecatedChatJidList.addAll(Arrays.asList(deprecatedChats.split(",")));
                                }

                                while (itr.hasNext()) {
                                    String uid = itr.next();
                                    Logger.info("Contacts_sync", "ApiContact fetchMSDNFromUID iterator uid : " + uid);
                                    JSONObject mobileNumberObj = uidToMsisdnObj.optJSONObject(uid);
                                    if (mobileNumberObj != null) {
                                        // optString returns an empty string for a missing key, so
                                        // an absent mobile_number takes the deprecated branch.
                                        String newMobileNumber = mobileNumberObj.optString("mobile_number");
                                        String oldMobileNumber = mobileNumberObj.optString("previous_mobile_number");
                                        // A uid without a current number is stored as a deprecated chat
                                        if (newMobileNumber.isEmpty()) {
                                            String uidReplaced = JidUtils.stripDomain(uid);
                                            // The contains check keeps each uid in the list once,
                                            // even when it shows up in several replies.
                                            if (!deprecatedChatJidList.contains(uidReplaced)) {
                                                deprecatedChatJidList.add(uidReplaced);
                                            }
                                            if (deprecatedChatJidList.size() > 0) {
                                                AppPreferences.instance.putString("DEPRECATED_CHATS", TextUtils.join(",", deprecatedChatJidList));
                                            }
                                            // The previous number is still passed to Core, with
                                            // false as the third argument, so the uid keeps a
                                            // known number after its chat is marked deprecated.
                                            Core.INSTANCE.updateMSIDN(oldMobileNumber, uid, false);
                                        } else {
                                            Core.INSTANCE.updateMSIDN(newMobileNumber, uid);
                                        }
                                    }
                                }

                            }
                            Logger.info("Contacts_sync", "ApiContact fetchMSDNFromUID 4");
                            completionCallback.onSuccess();
                        }
                    } catch (JSONException e) {
                        DebugLog.logError(e);
                        completionCallback.onError(ResultCodes.negOne);
                    }
                }
            });
            return call;
        }
        return null;
    }

    /**
     * Asks the server how long ago a contact was last seen and turns the answer into an absolute
     * epoch-millisecond time. The contact query parameter is the jid with its domain removed;
     * HttpUrl encodes it.
     */
    public Call fetchLastSeen(final String jid, final TimestampCallback timestampCallback) {
        // With no network the callback gets onError(ResultCodes.zero) synchronously and no Call
        // exists.
        if (!Core.INSTANCE.isNetworkAvailable()) {
            timestampCallback.onError(ResultCodes.zero);
            return null;
        } else {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(ApiUrls.getServerApiUrl() + "user/getLastSeen").newBuilder();
            String msisdn = JidUtils.stripDomain(jid);
            urlBuilder.addQueryParameter("contact", msisdn);
            final String url = urlBuilder.build().toString();

            if (url != null && !url.isEmpty() && url.startsWith("http")) {
                ClientOkhttp request = ClientOkhttp.INSTANCE;
                okhttp3.Request httpRequest = request.getRequestBuilder().url(url).tag(TAG).build();
                Call call = request.getClient().newCall(httpRequest);
                call.enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        Logger.debug("TestInternetManager", "exc=" + e.getClass().getName());
                        // Unlike the other HTTP methods here, an unknown host is reported with the
                        // same -3 code as a timeout.
                        if (e instanceof ConnectException) {
                            timestampCallback.onError(ResultCodes.negTwo);
                        } else if (e instanceof SocketTimeoutException) {
                            timestampCallback.onError(-3);
                        } else if (e instanceof UnknownHostException) {
                            timestampCallback.onError(-3);
                        } else {
                            timestampCallback.onError(ResultCodes.negOne);
                        }
                    }

                    public void onResponse(Call call, Response response) throws IOException {
                        String responseString = StringHelper.trimOrEmpty(response.body().string());
                        try {
                            JSONObject responseJson = new JSONObject(responseString);

                            // Both status fields are read with getString, so a reply missing
                            // either one throws and ends in onError(ResultCodes.negOne).
                            String error = responseJson.getString("status_message");
                            String status = responseJson.getString("status_code");
                            long millis = responseJson.optLong("response");
                            // The status code is compared as text. Any value other than "200"
                            // falls through to the error at the end.
                            if (status.equals("200")) {
                                Logger.debug(TAG, "getLastSeen: " + millis + " url: " + url);
                                // The response holds the seconds elapsed since the contact was last seen
                                if (millis > 0) {
                                    // millis holds seconds at first and is then replaced by a
                                    // timestamp. For example, a response of 120 gives now minus
                                    // 120000 ms, two minutes ago.
                                    millis = new Date().getTime() - (millis * 1000);
                                    // The formatted string is only logged; the callback receives
                                    // the raw milliseconds.
                                    String lastSeen = DateHelper.formatDateTime(new Date(millis));
                                    Logger.debug(TAG, "---->lastSeen=" + lastSeen);
                                    timestampCallback.onTimeReceived(millis);
                                    return;
                                }
                                // A zero, negative or missing response value under status 200 is
                                // reported as code 14, not as a time.
                                timestampCallback.onError(14);
                                return;
                            }
                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }
                        timestampCallback.onError(ResultCodes.negOne);
                    }
                });
                return call;
            } else if (timestampCallback != null) {
                // Code 9 marks a built URL that does not start with http.
                timestampCallback.onError(9);
            }
            return null;
        }
    }

    /**
     * Requests the roster over XMPP; the reply goes to handleContactsResult, which decrypts the
     * names before calling back.
     */
    public void fetchContacts(ContactListCallback contactListCallback) {
        Logger.info("Contacts_sync", "ApiContact getContacts 1");
        XMPPClient xmppClient = XMPPClient.INSTANCE;
        ContactApi self = this;
        xmppClient.newAsyncCall(new RosterGetIQ(), stanza -> self.handleContactsResult(contactListCallback, stanza),  new RequestCallback() {});
    }

    /**
     * Uploads the phone's contact numbers so the server can return the uid-to-number map. Two
     * checks can skip the upload unless a forced sync is pending: an unchanged contact list, and
     * the same data already synced within the last hour. Every failed attempt sets the force flag
     * so that the next call uploads again.
     */
    public Call syncContacts(CompletionCallback completionCallback) {
        // first tells whether the phone contacts changed since the last read; second is the
        // numbers as one string.
        Pair<Boolean, String> pair = ContactImporter.readPhoneContacts();
        String phoneNumbers = pair.second;
        Boolean isChanged = pair.first;

        String md5Base64 = null;
        if (!isChanged && !AppPreferences.instance.isForceSyncRequest()) {
            if (completionCallback != null) {
                completionCallback.onSuccess();
            }
            return null;
        }
        AppPreferences appPref = AppPreferences.instance;
        String encDisplayName = appPref.getJsonString("mobile_name");
        String inputData = encDisplayName + phoneNumbers;

        // Skip the request when the same data was synced less than an hour ago
        if (!appPref.isForceSyncRequest()) {
            // The digest covers the stored display name plus the numbers, so a change to either
            // one triggers a new upload.
            md5Base64 = SecurityUtils.md5Base64(inputData);
            String encryptedString = appPref.getJsonString("MOBILE_NUMBERS_AND_CONTACT_NAMES");
            long lastSync = appPref.getJsonLong("LAST_CONTACTS_SYNC_TIME");

            if (!StringHelper.isNullOrEmptyString(encryptedString) && encryptedString.equals(md5Base64)) {
                long difference = System.currentTimeMillis() - lastSync;
                long seconds = difference / 1000;
                // For example, a matching digest saved 1800 seconds ago skips the upload, while
                // one saved 7200 seconds ago sends it again. A lastSync of zero never counts as
                // recent.
                if (lastSync > 0 && seconds <= 3600) {
                    completionCallback.onSuccess();
                    return null;
                }
            }
        }

        Core core = Core.INSTANCE;
        String userName = core.getUsername();
        // With no phone contacts, the user's own number is sent alone, and the display name is
        // encrypted with that number as the key. This replaces the stored name.
        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            phoneNumbers = core.getCurrentMSIDN();
            encDisplayName = SecurityUtils.encryptWithDefaultIv(core.getDisplayName(), phoneNumbers);
        }

        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            // ResultCodes.negFive means there is still no number to send, even after falling back
            // to the user's own number.
            completionCallback.onError(ResultCodes.negFive);
            return null;
        } else if (!Core.INSTANCE.isNetworkAvailable()) {
            completionCallback.onError(ResultCodes.zero);
            return null;
        } else if (encDisplayName == null) {
            if (completionCallback != null) {
                completionCallback.onError(ResultCodes.negOne);
            }
            return null;
        } else {
            Logger.info("Contacts_sync", "sync request Body mobile numbers: " + phoneNumbers);
            Logger.info("Contacts_sync", "sync request Body userNames: " + userName);
            Logger.info("Contacts_sync", "sync request Body mobile names: " + encDisplayName);

            String server = ApiUrls.getServerApiUrl() + "user/contactsync-ex";
            if (server == null || server.isEmpty() || !server.startsWith("http")) {
                if (completionCallback != null) {
                    completionCallback.onError(9);
                }
                return null;
            } else {
                String encResult, encKey;
                encResult = encKey = null;
                JSONObject encData = null;
                String contactSyncStatus = null;
                JSONObject parms = new JSONObject();
                MediaType jsonMediaType = MediaType.parse("application/json");

                // With the new scheme, createRandomPayload supplies ciphertext under "string" and
                // its key under "key". Only when both are non-empty are enc_type "1" and enc_key
                // sent; otherwise the numbers are encrypted with the auth token and neither field
                // is added.
                if (Core.isNewEnc()) {
                    encData = SecurityUtils.createRandomPayload(phoneNumbers);
                }

                if (encData != null) {
                    encResult = encData.optString("string");
                    encKey = encData.optString("key");

                    if (!encResult.isEmpty() && !encKey.isEmpty()) {
                        contactSyncStatus = "1";
                    } else {
                        encResult = SecurityUtils.encryptWithDefaultIv(phoneNumbers, ApiUrls.getAuthToken());
                        encKey = null;
                    }
                } else {
                    encResult = SecurityUtils.encryptWithDefaultIv(phoneNumbers, ApiUrls.getAuthToken());
                    contactSyncStatus = null;
                }

                String jwToken = core.getJWToken();
                JsonUtils.putString(parms, "mobile_number", encResult);
                JsonUtils.putString(parms, "username", userName);
                JsonUtils.putString(parms, "mobile_name", encDisplayName);
                JsonUtils.putString(parms, "token", jwToken);

                if (contactSyncStatus != null) {
                    JsonUtils.putString(parms, "enc_type", contactSyncStatus);
                }
                if (encKey != null) {
                    JsonUtils.putString(parms, "enc_key", encKey);
                }

                String json = parms.toString();
                RequestBody body = RequestBody.create(jsonMediaType, json);
                Logger.debug(TAG, "calling contactSync API");

                // md5Base64 stays null on a forced sync, because the digest is computed only when
                // not forced. So a forced success does not refresh the saved digest or time.
                String finalMd5Base64 = md5Base64;
                ClientOkhttp request = ClientOkhttp.INSTANCE;
                // isPhantom decides both which request builder is used and, in the response
                // handler, whether the reply must be decrypted with the auth token.
                okhttp3.Request httpRequest = request.getRequestBuilder(Core.isPhantom()).url(server).post(body).tag(TAG).build();
                Call call = request.getClient().newCall(httpRequest);
                call.enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        // Any transport failure sets the force flag, so the next call skips both
                        // the unchanged check and the one-hour check.
                        AppPreferences.instance.setForceSyncRequest(true);
                        if (e instanceof ConnectException) {
                            completionCallback.onError(ResultCodes.negTwo);
                        } else if (e instanceof SocketTimeoutException) {
                            completionCallback.onError(-3);
                        } else {
                            completionCallback.onError(ResultCodes.negOne);
                        }
                    }

                    public void onResponse(Call call, Response response) throws IOException {
                        String responseString = StringHelper.trimOrEmpty(response.body().string());
                        Logger.info("Contacts_sync", "sync request result: " + responseString);
                        try {
                            JSONObject responseJson = new JSONObject(responseString);
                            // optBoolean returns false for a missing key, so a reply without
                            // "error" counts as success.
                            if (!responseJson.optBoolean("error")) {
                                String responseData = responseJson.optString("response");
                                // An empty response still counts as success; only the uid map
                                // update is skipped.
                                if (!responseData.isEmpty()) {
                                    if (Core.isPhantom()) {
                                        responseData = SecurityUtils.decryptWithDefaultIv(responseData, ApiUrls.getAuthToken());
                                    }
                                    JSONObject uidToMsisdnObj = JsonUtils.parseObject(responseData);
                                    if (uidToMsisdnObj != null && uidToMsisdnObj.has("uid_to_msidn")) {
                                        // Only the uid_to_msidn object is handed to Core; other
                                        // keys in the decoded response are ignored.
                                        Core.INSTANCE.setMSIDNMap(uidToMsisdnObj.optJSONObject("uid_to_msidn"));
                                    }
                                }
                                if (!StringHelper.isNullOrEmptyString(finalMd5Base64)) {
                                    saveContactsSyncState(finalMd5Base64);
                                }
                                // The force flag is cleared only here, after the server has
                                // confirmed the upload.
                                AppPreferences.instance.setForceSyncRequest(false);
                                completionCallback.onSuccess();
                                return;
                            }
                            // A reply that reports an error keeps the force flag set, just like a
                            // transport failure.
                            AppPreferences.instance.setForceSyncRequest(true);
                            completionCallback.onError(ResultCodes.negOne);
                        } catch (JSONException e) {
                            DebugLog.logError(e);
                            AppPreferences.instance.setForceSyncRequest(true);
                            Logger.info("Contacts_sync", "sync request result catch : " + e.getMessage());
                            completionCallback.onError(ResultCodes.negOne);
                        }
                    }
                });
                syncRequestCount++;
                return call;
            }
        }
    }

    /**
     * Sends an UnblockIQ, whose reply alone decides the callback, and then sends the client's
     * current presence to the jid. The presence result is ignored.
     */
    public void requestPresenceSubscription(String jid, CompletionCallback callback) {
        XMPPClient xmppClient = XMPPClient.INSTANCE;
        xmppClient.newAsyncCall(new UnblockIQ(jid), stanza -> handleSubscribeResult(callback, stanza),  new RequestCallback() {});

        Stanza presence = new Presence(xmppClient.mPresence);
        // Unlike sendUnavailablePresence, the jid is not checked for null or empty, and it is
        // passed as a String rather than parsed with JidCreate.
        presence.setTo(jid);
        xmppClient.newAsyncCall(presence,  new RequestCallback() {});
    }

    /**
     * Requests the block list over XMPP; the blocked jids, or an error, come back through
     * handleBlockedContactsResult.
     */
    public void fetchBlockedContacts(StringListCallback stringListCallback) {
        XMPPClient xmppClient = XMPPClient.INSTANCE;
        xmppClient.newAsyncCall(new BlockListIQ(), stanza -> handleBlockedContactsResult(stringListCallback, stanza),  new RequestCallback() {});
    }

}
