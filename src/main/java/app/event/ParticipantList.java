/*
 * Holds a list of Participant models as a CoreResult, storing the list reference exactly as passed
 * in.
 */
package app.event;

import com.ixnenex.library.models.Participant;

import java.util.List;

public class ParticipantList extends CoreResult {
    private List<Participant> participants;

    public ParticipantList(List<Participant> participants) {
        super();
        this.participants = participants;
    }
}
