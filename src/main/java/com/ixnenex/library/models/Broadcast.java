package com.ixnenex.library.models;

import java.util.List;

/**
 * A broadcast list with the jids of its members.
 */
public class Broadcast {
    private String jid;
    private String name;
    private List<String> participants;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipants(List<String> participants) {
        this.participants = participants;
    }
}
