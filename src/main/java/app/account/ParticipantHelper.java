/*
 * Looks up a stored roster by jid, and waits once for a participant-list broadcast that carries
 * the result back to a callback.
 */
package app.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.ixnenex.core.ContextHost;
import com.ixnenex.model.Roster;

import app.callback.ParticipantListCallback;

import app.contacts3.DatabaseHub;

import app.service.message.ResultCodes;

public class ParticipantHelper {


    public static Roster getRosterByJid(String jid) {
        return DatabaseHub.contactRepository.findRoster(jid);
    }

    /**
     * Registers a non-exported receiver and unregisters it on the first matching broadcast. The
     * error extra defaults to true, so a broadcast without it reports negOne. Otherwise the
     * contact_list parcelable list goes to onParticipantsLoaded.
     */
    public static void fetchParticipants(String chatJid, ParticipantListCallback callback) {
        ContextCompat.registerReceiver(ContextHost.INSTANCE.getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null && action.equals("com.ixnenex.get.participants.callback")){
                    ContextHost.INSTANCE.getContext().unregisterReceiver(this);
                    boolean hasError = intent.getBooleanExtra("error", true);
                    if(!hasError){
                        callback.onParticipantsLoaded(intent.getParcelableArrayListExtra("contact_list"));
                    } else {
                        callback.onError(ResultCodes.negOne);
                    }
                }
            }
        }, new IntentFilter("com.ixnenex.get.participants.callback"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
