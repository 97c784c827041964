package app.bundle;

import android.os.Bundle;

import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.ui.models.ContactMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.chat.mapping.MessageMapper;

/**
 * Converts Call objects to and from Android Bundles. The key strings below are the bundle
 * contract, so toBundle and fromBundle must use the same key for each field.
 */
public class CallBundleMapper {

    private static final String CALL_ID = "callId";
    private static final String CALL_CONTACT = "callContact";
    private static final String CALL_DATE = "callDate";
    private static final String CALL_DURATION = "callDuration";
    private static final String CALL_STATUS = "callStatus";
    private static final String CALL_TYPE = "callType";
    private static final String REAL_CALL_STATUS = "realStatus";
    private static final String CALLER_DEVICE = "callerDevice";
    /**
     * The user 2 JID is stored under USER_2_CALL_ID, not under a JID key; both directions rely on
     * that pairing.
     */
    private static final String USER_2_SOCKET_ID = "user2SocketID";
    private static final String USER_2_CALL_ID = "user2CallID";
    private static final String OTHER_USERS_JIDS = "other_jids";
    private static final String OTHER_USERS_SOCKETS_IDS = "other_sockets_ids";
    /**
     * The waiting callee is stored under the "user_jid" key, so this key does not hold the current
     * user's JID.
     */
    private static final String USER_JID = "user_jid";

    /**
     * A null call yields an empty bundle, not null. Date, status and type are read without null
     * checks, so a call missing any of them throws here.
     */
    public static Bundle toBundle(Call call) {
        // Create the bundle.
        Bundle bundle = new Bundle();
        // The empty bundle read back by fromBundle gives a Call with date 0 and duration 0,
        // because getLong defaults to 0.
        if (call == null) {
            // Return the empty bundle.
            return bundle;
        }
        // Put Call ID.
        String callId = call.getId();
        if (callId != null)
            bundle.putString(CALL_ID, callId);
        // Put Call Contact.
        Contact contact = call.getContact();
        Bundle contactBundle = null;
        // A contact that maps to a null bundle is skipped, so fromBundle then gets a null contact
        // bundle.
        if (contact != null) {
            // Create the contact message object.
            ContactMessage contactMessage = MessageMapper.toContactMessage(contact);
            // Put Call Contact.
            contactBundle = ContactBundleMapper.toBundle(contactMessage);
        }
        if (contactBundle != null)
            bundle.putBundle(CALL_CONTACT, contactBundle);
        // Put Call Date.
        bundle.putLong(CALL_DATE, call.getDate().getTime());
        // Put Call Duration.
        bundle.putLong(CALL_DURATION, call.getDuration());
        // Put Call Status.
        bundle.putString(CALL_STATUS, call.getStatus().name());
        // Put Call Type.
        bundle.putString(CALL_TYPE, call.getType().name());
        // Put Real Call Status.
        bundle.putString(REAL_CALL_STATUS, call.getRealCallStatus());
        // Put Caller Device.
        bundle.putString(CALLER_DEVICE, call.getCallerDevice());
        // Put user 2 socket ID.
        String user2SocketId = call.getUser2SocketID();
        // Optional strings are only written when present, so fromBundle sees them as missing
        // instead of as explicit nulls.
        if (user2SocketId != null)
            bundle.putString(USER_2_SOCKET_ID, user2SocketId);
        // Put user 2 jid ID.
        String user2JidId = call.getUser2JID();
        if (user2JidId != null)
            bundle.putString(USER_2_CALL_ID, user2JidId);
        // Put other jids.
        String otherJids = call.getOthersJIDs();
        if (otherJids != null)
            bundle.putString(OTHER_USERS_JIDS, otherJids);
        // Put other socket ids.
        String otherSocketsIds = call.getOthersSocketIDs();
        if (otherSocketsIds != null)
            bundle.putString(OTHER_USERS_SOCKETS_IDS, otherSocketsIds);
        // Put waiting callee.
        String waitingCallee = call.getWaitingCallee();
        if (waitingCallee != null)
            bundle.putString(USER_JID, waitingCallee);
        // Return bundle.
        return bundle;
    }

    /**
     * Returns null, not an empty list, for a null or empty input, so callers must check for null.
     * A null element still adds an empty bundle.
     */
    public static ArrayList<Bundle> toBundleList(List<Call> callList) {
        if (callList != null && callList.size() > 0) {
            // Create the new list with size.
            ArrayList<Bundle> bundleList = new ArrayList<>(callList.size());
            // Traverse the call list.
            for (Call call : callList) {
                // Get bundle.
                Bundle bundle = toBundle(call);
                // Add to list.
                bundleList.add(bundle);
            }
            // Return the bundle list.
            return bundleList;
        } else {
            // Return null.
            return null;
        }
    }

    /**
     * The bundle must not be null. A missing date or duration reads as 0, which means the epoch
     * date and a zero length.
     */
    public static Call fromBundle(Bundle bundle) {
        // Initialize new call.
        Call call = new Call();
        // Set Call ID.
        call.setId(bundle.getString(CALL_ID));
        // Get contact bundle.
        Bundle contactBundle = bundle.getBundle(CALL_CONTACT);
        // Get contact message.
        ContactMessage contactMessage = ContactBundleMapper.fromBundle(contactBundle);
        // Create the contact object.
        Contact contact = MessageMapper.toContact(contactMessage);
        // Put contact to call.
        call.setContact(contact);
        // Put Call Date.
        call.setDate(new Date(bundle.getLong(CALL_DATE)));
        // Put Call Duration.
        call.setDuration(bundle.getLong(CALL_DURATION));
        // Get Call Status.
        String callStatusName = bundle.getString(CALL_STATUS);
        // Get Call Type.
        String callTypeName = bundle.getString(CALL_TYPE);
        // Get Real Call Status.
        String realCallStatus = bundle.getString(REAL_CALL_STATUS);
        // Get Caller Device.
        String callerDevice = bundle.getString(CALLER_DEVICE);
        // Get user 2 socket ID.
        String user2SocketId = bundle.getString(USER_2_SOCKET_ID);
        // Get user 2 jid ID.
        String user2JidId = bundle.getString(USER_2_CALL_ID);
        // Get other jids.
        String otherJids = bundle.getString(OTHER_USERS_JIDS);
        // Get other socket ids.
        String otherSocketsIds = bundle.getString(OTHER_USERS_SOCKETS_IDS);
        // Get waiting callee.
        String waitingCallee = bundle.getString(USER_JID);
        // valueOf throws IllegalArgumentException for a name not in the enum. A missing name
        // leaves the Call's default status in place.
        if (callStatusName != null)
            call.setStatus(Call.CallStatus.valueOf(callStatusName));
        if (callTypeName != null)
            call.setType(Call.CallType.valueOf(callTypeName));
        if (realCallStatus != null)
            call.setRealCallStatus(realCallStatus);
        if (callerDevice != null)
            call.setCallerDevice(callerDevice);
        if (user2SocketId != null)
            call.setUser2SocketID(user2SocketId);
        if (user2JidId != null)
            call.setUser2JID(user2JidId);
        if (otherJids != null)
            call.setOthersJIDs(otherJids);
        if (otherSocketsIds != null)
            call.setOthersSocketIDs(otherSocketsIds);
        if (waitingCallee != null)
            call.setWaitingCallee(waitingCallee);
        // Return call.
        return call;
    }

    /**
     * A null or empty list gives null, mirroring toBundleList.
     */
    public static List<Call> fromBundleList(List<Bundle> bundleList) {
        if (bundleList != null && bundleList.size() > 0) {
            // Create the new list with size.
            List<Call> callList = new ArrayList<>(bundleList.size());
            // Traverse the call bundle list.
            for (Bundle bundle : bundleList) {
                // Get call.
                Call call = fromBundle(bundle);
                // Add to call list.
                callList.add(call);
            }
            // Return the call list.
            return callList;
        } else {
            return null;
        }
    }


}
