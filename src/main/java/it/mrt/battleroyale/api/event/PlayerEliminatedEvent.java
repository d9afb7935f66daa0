/*
 * Bukkit event raised for one eliminated participant, carrying the game, the participant and the
 * victim and killer players, either of which may be null. The placement is not stored in the event
 * but read from the participant on request. Both handler accessors share one static list, as
 * Bukkit's registration expects.
 */
package it.mrt.battleroyale.api.event;

import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.game.Participant;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired when a participant is eliminated.
 * {@link #getVictim()} and {@link #getKiller()} may be null.
 */
public class PlayerEliminatedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final Participant participant;
    private final Player victim;
    private final Player killer;

    public PlayerEliminatedEvent(Game game, Participant participant,
                                 @Nullable Player victim, @Nullable Player killer) {
        this.game = game;
        this.participant = participant;
        this.victim = victim;
        this.killer = killer;
    }

    public Game getGame() {
        return game;
    }

    public Participant getParticipant() {
        return participant;
    }

    @Nullable
    public Player getVictim() {
        return victim;
    }

    @Nullable
    public Player getKiller() {
        return killer;
    }

    /** The participant's placement. */
    public int getPlacement() {
        // Read on each call, so a listener sees the participant's placement at the moment it asks
        // rather than a value captured when the event was built.
        return participant.getPlacement();
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
