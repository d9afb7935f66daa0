package it.mrt.battleroyale.team;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** A lobby party: a fixed leader and the members, the leader included. */
public class Party {

    private final UUID leader;
    private final Set<UUID> members = new LinkedHashSet<>();

    public Party(UUID leader) {
        this.leader = leader;
        // The leader is the first member, so walking the members always reaches the leader too.
        members.add(leader);
    }

    public UUID getLeader() { return leader; }

    /**
     * Returns the live set; PartyManager adds and removes members through it. Iteration follows
     * join order, leader first.
     */
    public Set<UUID> getMembers() { return members; }

    public boolean contains(UUID uuid) { return members.contains(uuid); }

    public int size() { return members.size(); }
}
