/*
 * Tracks pre-match parties in memory and handles the party commands: invite, accept, deny, leave,
 * disband, kick and info. Every member of a party, leader included, maps to the same Party object
 * in partyByMember, while invites maps each invited player to one inviter. Invite and accept both
 * refuse players in a running game and parties at the size cap. A leader leaving, by leave or by
 * leaveInternal, disbands the whole party and unmaps every member.
 */
package it.mrt.battleroyale.team;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Manages parties and their pending invites. */
public class PartyManager {

    private final BattleRoyalePlugin plugin;

    /**
     * A player absent from this map has no party.
     */
    private final Map<UUID, Party> partyByMember = new HashMap<>();
    /** invited player -> inviter (leader) uuid */
    private final Map<UUID, UUID> invites = new HashMap<>();

    public PartyManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    public Party getParty(UUID uuid) {
        return partyByMember.get(uuid);
    }

    public boolean isLeader(UUID uuid) {
        Party p = partyByMember.get(uuid);
        return p != null && p.getLeader().equals(uuid);
    }

    public int maxSize() {
        // The cap comes from game.squad-size and defaults to SQUAD's size of 4; it is never below
        // 2, so a configured 1 or 0 yields 2.
        return Math.max(2, plugin.configManager().config().getInt("game.squad-size", TeamMode.SQUAD.defaultSize()));
    }

    public void invite(Player sender, Player target) {
        if (sender.equals(target)) {
            plugin.messages().send(sender, "party.cannot-invite-self");
            return;
        }
        if (plugin.gameManager().isInRunningGame(sender.getUniqueId())) {
            plugin.messages().send(sender, "party.cannot-during-game");
            return;
        }
        Party party = partyByMember.get(sender.getUniqueId());
        // The new party is created and mapped before the remaining checks, so it stays even when
        // the invite is rejected below.
        if (party == null) {
            party = new Party(sender.getUniqueId());
            partyByMember.put(sender.getUniqueId(), party);
            plugin.messages().send(sender, "party.created");
        } else if (!party.getLeader().equals(sender.getUniqueId())) {
            plugin.messages().send(sender, "party.only-leader");
            return;
        }
        if (party.contains(target.getUniqueId())) {
            plugin.messages().send(sender, "party.already-in-party", Text.ph("player", target.getName()));
            return;
        }
        // Only current members are counted, not pending invites, so more invites than free slots
        // can go out; accept checks the cap again.
        if (party.size() >= maxSize()) {
            plugin.messages().send(sender, "party.full");
            return;
        }
        // Overwrites any earlier pending invite for the target, so a player holds at most one
        // invite at a time.
        invites.put(target.getUniqueId(), sender.getUniqueId());
        plugin.messages().send(sender, "party.invited", Text.ph("player", target.getName()));
        plugin.messages().send(target, "party.invite-received", Text.ph("player", sender.getName()));
    }

    /**
     * leaderName is not read; the stored invite alone decides which party is joined.
     */
    public void accept(Player target, String leaderName) {
        UUID inviter = invites.get(target.getUniqueId());
        if (inviter == null) {
            plugin.messages().send(target, "party.no-invite");
            return;
        }
        Party party = partyByMember.get(inviter);
        // The inviter may no longer have a party, for example after a disband; the stale invite is
        // then dropped.
        if (party == null) {
            plugin.messages().send(target, "party.no-invite");
            invites.remove(target.getUniqueId());
            return;
        }
        // Here the invite is kept, so the player can accept again once a slot frees up.
        if (party.size() >= maxSize()) {
            plugin.messages().send(target, "party.full");
            return;
        }
        if (plugin.gameManager().isInRunningGame(target.getUniqueId())) {
            plugin.messages().send(target, "party.cannot-during-game");
            return;
        }
        invites.remove(target.getUniqueId());
        // Takes the player out of any current party first, without the mate-left broadcast; if
        // they lead that party it is disbanded and its members are told.
        leaveInternal(target.getUniqueId(), false);
        party.getMembers().add(target.getUniqueId());
        partyByMember.put(target.getUniqueId(), party);
        plugin.messages().send(target, "party.joined", Text.ph("player", nameOf(inviter)));
        // The joiner is excluded because they already got party.joined.
        broadcast(party, "party.mate-joined", target.getUniqueId(),
                Text.ph("player", target.getName()));
    }

    /**
     * leaderName is not read; remove reads and clears the invite in one step, and the leader is
     * told only if online.
     */
    public void deny(Player target, String leaderName) {
        UUID inviter = invites.remove(target.getUniqueId());
        if (inviter == null) {
            plugin.messages().send(target, "party.no-invite");
            return;
        }
        plugin.messages().send(target, "party.denied");
        Player leader = Bukkit.getPlayer(inviter);
        if (leader != null) {
            plugin.messages().send(leader, "party.denied-leader", Text.ph("player", target.getName()));
        }
    }

    public void leave(Player player) {
        Party party = partyByMember.get(player.getUniqueId());
        if (party == null) {
            plugin.messages().send(player, "party.not-in-party");
            return;
        }
        // A leader leaving disbands the party instead of passing leadership on.
        if (party.getLeader().equals(player.getUniqueId())) {
            disband(party);
        } else {
            party.getMembers().remove(player.getUniqueId());
            partyByMember.remove(player.getUniqueId());
            plugin.messages().send(player, "party.left");
            // Sent after the removal, so the leaving player is not among the recipients.
            broadcast(party, "party.mate-left", null, Text.ph("player", player.getName()));
        }
    }

    public void disbandCommand(Player player) {
        Party party = partyByMember.get(player.getUniqueId());
        if (party == null) {
            plugin.messages().send(player, "party.not-in-party");
            return;
        }
        if (!party.getLeader().equals(player.getUniqueId())) {
            plugin.messages().send(player, "party.only-leader");
            return;
        }
        disband(party);
    }

    public void kick(Player leader, String targetName) {
        Party party = partyByMember.get(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            plugin.messages().send(leader, "party.only-leader");
            return;
        }
        // getPlayerExact finds only online players, so an offline member can't be kicked here;
        // every failure shares the not-found message.
        Player target = targetName == null ? null : Bukkit.getPlayerExact(targetName);
        UUID targetId = target != null ? target.getUniqueId() : null;
        // The leader can't kick themselves; disband covers that case.
        if (targetId == null || !party.contains(targetId) || targetId.equals(leader.getUniqueId())) {
            plugin.messages().send(leader, "general.player-not-found");
            return;
        }
        party.getMembers().remove(targetId);
        partyByMember.remove(targetId);
        plugin.messages().send(target, "party.kicked");
        broadcast(party, "party.kicked-broadcast", null, Text.ph("player", target.getName()));
    }

    /**
     * Removes a member by UUID, so it also works when the player is offline, and never messages
     * that player; accept uses it with notify false.
     */
    public void leaveInternal(UUID uuid, boolean notify) {
        Party party = partyByMember.remove(uuid);
        if (party == null) return;
        // Removed before disband runs, so a leader leaving this way gets no disbanded message.
        party.getMembers().remove(uuid);
        if (party.getLeader().equals(uuid)) {
            disband(party);
        } else if (notify) {
            broadcast(party, "party.mate-left", null, Text.ph("player", nameOf(uuid)));
        }
    }

    /**
     * Unmaps and notifies every online member, then empties the member set so the dropped Party
     * holds no one.
     */
    private void disband(Party party) {
        for (UUID member : party.getMembers()) {
            partyByMember.remove(member);
            Player p = Bukkit.getPlayer(member);
            if (p != null) plugin.messages().send(p, "party.disbanded");
        }
        party.getMembers().clear();
    }

    public void info(Player player) {
        Party party = partyByMember.get(player.getUniqueId());
        if (party == null) {
            plugin.messages().send(player, "party.not-in-party");
            return;
        }
        plugin.messages().send(player, "party.info-header",
                Text.ph("leader", nameOf(party.getLeader())),
                Text.ph("size", party.size()),
                Text.ph("max", maxSize()));
        for (UUID member : party.getMembers()) {
            boolean leader = member.equals(party.getLeader());
            plugin.messages().send(player, "party.info-member",
                    Text.ph("player", nameOf(member)),
                    Text.phMini("tag", leader ? plugin.messages().raw("party.leader-tag") : ""));
        }
    }

    /**
     * Falls back to the offline-player record for members who are not online, and to ? when no
     * name is known.
     */
    private String nameOf(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) return p.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "?";
    }

    /**
     * A null except reaches every member; offline members are skipped.
     */
    private void broadcast(Party party, String path, UUID except, TagResolver... resolvers) {
        for (UUID member : party.getMembers()) {
            if (member.equals(except)) continue;
            Player p = Bukkit.getPlayer(member);
            if (p != null) plugin.messages().send(p, path, resolvers);
        }
    }
}
