/*
 * Bukkit event announcing that a game ended, carrying the game and its winning team, or null when
 * no team won. Both handler accessors return one static list, which is how Bukkit's event
 * registration expects handlers to be found.
 */
package it.mrt.battleroyale.api.event;

import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.team.GameTeam;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired when a game finishes. {@link #getWinner()} is null when there is no winning team.
 */
public class GameEndEvent extends Event {

    /**
     * Shared by every instance of this event, so listeners registered for the class are held here.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final GameTeam winner;

    public GameEndEvent(Game game, @Nullable GameTeam winner) {
        this.game = game;
        this.winner = winner;
    }

    public Game getGame() {
        return game;
    }

    @Nullable
    public GameTeam getWinner() {
        return winner;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
