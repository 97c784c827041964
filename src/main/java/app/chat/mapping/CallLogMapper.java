/*
 * Converts stored call-log records into Call models. buildCalls resolves contacts for a whole list
 * with one repository query: it gathers every distinct participant id, looks up a map, then hands
 * each log and its matched contacts to buildCall. buildCall fills in the id, date, duration, media
 * type, direction status and counterpart user. When it gets no contacts, it resolves one itself
 * from the first participant in the log's "&"-separated toUser field.
 */
package app.chat.mapping;

import android.database.DatabaseUtils;

import app.contacts3.DatabaseHub;
import app.json.JsonUtils;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.CallLogs;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CallLogMapper {
    /**
     * Returns null only for a null log. The first contact passed becomes the call's main contact,
     * and the whole list is also handed to updateCallContact.
     */
    public static Call buildCall(CallLogs callLog, List<Contact> contacts) {
        if (callLog == null) return null;

        com.ixnenex.core.sample.model.Call call = new com.ixnenex.core.sample.model.Call();
        call.setId(String.valueOf(callLog.getId()));

        if (contacts != null && contacts.size() > 0) {
            call.setContact(contacts.get(0));
            call.updateCallContact(contacts);
        } else {
            // With no contacts supplied, only the first "&"-separated entry of toUser is looked
            // up, so a log for "a&b" resolves just "a". The contact set here may be null if the
            // manager has no match.
            String stMyUser = callLog.getToUser();
            if (stMyUser != null) {
                String usernameToSearch = stMyUser.split("&")[0];
                String idToSearch = MessageFactory.buildJidFromUsername(usernameToSearch);
                Contact contact = ContactManager.INSTANCE.getContactFromId(idToSearch);
                call.setContact(contact);
            }
        }

        // The start time string is divided by 1000 before it becomes the Date's millisecond value;
        // for example, "5000000" gives 5000 ms.
        call.setDate(new Date(Long.parseLong(callLog.getStartTime()) / 1000));
        call.setFromUser(callLog.getFromUser());
        // Duration is end minus start in the log's own unit, not divided by 1000. A null or
        // non-numeric end or start time lands in the catch and gives a duration of 0.
        try {
            call.setDuration(Long.parseLong(callLog.getEndTime()) - Long.parseLong(callLog.getStartTime()));
        } catch (Exception e) {
            call.setDuration(0L);
        }
        // Any call type other than exactly "audio", including null, is treated as video.
        call.setType("audio".equals(callLog.getCallType()) ? Call.CallType.AUDIO : Call.CallType.VIDEO);
        // For incoming calls the from user set above is kept unless it is null or empty, in which
        // case toUser is used. Status "5" marks the call missed, and every other status, including
        // null, counts as received.
        if ("incoming_call".equals(callLog.getInOutType())) {
            String fromUser = callLog.getFromUser();
            String toUser = callLog.getToUser();
            if (fromUser == null || fromUser.isEmpty()) {
                call.setFromUser(toUser);
            }
            if ("5".equals(callLog.getCallStatus())) {
                call.setStatus(Call.CallStatus.MISSED);
            } else {
                call.setStatus(Call.CallStatus.RECEIVED);
            }
        } else {
            // Every non-incoming direction, including a null one, is outgoing. The from user set
            // above is replaced by toUser so that it names the other party.
            call.setStatus(Call.CallStatus.OUTGOING);
            call.setFromUser(callLog.getToUser());
        }

        return call;
    }

    /**
     * Returns null, not an empty list, for a null or empty input.
     */
    public static List<Call> buildCalls(List<CallLogs> callLogs) {
        if (callLogs == null || callLogs.size() <= 0) return null;

        HashMap<String, Contact> contactHashMap = null;
        boolean migrated = AppPreferences.instance.getJsonBoolean("M_C");
        Logger.debug("migration", "Getting chats while migration value is: " + migrated);

        // jidList becomes a comma-separated list of SQL-quoted ids for the repository query; for
        // example, ids a and b give 'a','b'. The JSONObject keys act as a set, so each id is added
        // once however many logs mention it.
        String jidList = "";
        int listSize = callLogs.size();
        JSONObject jids = new JSONObject();
        for (int i = 0; i < listSize; i++) {
            CallLogs callLog = callLogs.get(i);
            if (callLog != null) {
                String toUser = callLog.getToUser();
                // Like the loop below, this one skips a non-null log with a null toUser.
                if (toUser == null) continue;
                String[] vppList = toUser.split("&");
                int vppSize = vppList.length;
                for (int j = 0; j < vppSize; j++) {
                    String jid = MessageHelper.stripDomain(vppList[j]);
                    if (!jid.isEmpty()) {
                        if (!jids.has(jid)) {
                            JsonUtils.put(jids, jid, jid);
                            if (jidList.isEmpty()) jidList = DatabaseUtils.sqlEscapeString(jid);
                            else jidList = jidList.concat("," + DatabaseUtils.sqlEscapeString(jid));
                        }
                    }
                }
            }
        }

        // The "M_C" preference flag chooses which repository answers the batched lookup; both take
        // the same quoted list.
        if (migrated)
            contactHashMap = DatabaseHub.goChatContactRepository.getContactMap(jidList);
        else
            contactHashMap = DatabaseHub.contactRepository.getContactsMap(jidList);

        List<Call> calls = new ArrayList<>(callLogs.size());
        for (CallLogs callLog : callLogs) {
            String toUser = callLog.getToUser();
            if (toUser == null || toUser.isEmpty())
                continue;
            String[] vppList = toUser.split("&");
            int vppSize = vppList.length;

            // Contacts are matched by the raw "&"-separated entries of toUser as they appear in
            // the log, and kept in that order; entries with no map hit are left out. When none
            // match, buildCall falls back to its own lookup of the first entry.
            List<Contact> contacts = new ArrayList<>();
            for (int i = 0; i < vppSize; i++) {
                String jid = vppList[i];
                if (contactHashMap != null && contactHashMap.containsKey(jid)) {
                    contacts.add(contactHashMap.get(jid));
                }
            }

            Call call = buildCall(callLog, contacts);
            if (call == null) continue;
            calls.add(call);
        }

        return calls;
    }

    /**
     * Passes no contacts, so the call's contact is set only by buildCall's lookup of the first
     * toUser entry, and not at all when toUser is null.
     */
    public static Call buildCallFromLog(CallLogs callLog) {
        return buildCall(callLog, null);
    }
}
