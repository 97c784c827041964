/*
 * Captures the generic type List<Participant> in a TypeToken subclass so Gson can parse a group's
 * participants.
 */
package app.call2;

import com.google.gson.reflect.TypeToken;
import com.ixnenex.library.models.Participant;

import java.util.List;

class ParticipantListToken extends TypeToken<List<Participant>> {
    final GroupDetailsCallback groupDetailsCallback;

    ParticipantListToken(GroupDetailsCallback groupDetailsCallback) {
        this.groupDetailsCallback = groupDetailsCallback;
    }
}
