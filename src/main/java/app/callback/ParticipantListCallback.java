/*
 * Delivers a loaded list of Participant models, or an integer error code.
 */
package app.callback;

import com.ixnenex.library.models.Participant;

import java.util.List;

public interface ParticipantListCallback {
    void onParticipantsLoaded(List<Participant> participants);
    void onError(int code);
}
