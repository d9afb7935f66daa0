package it.mrt.battleroyale.api.event;

import it.mrt.battleroyale.game.Game;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a game is released: deployment is over and the match is under way.
 */
public class GameStartEvent extends Event {

    /**
     * One shared list per event class; Bukkit reaches it through the static getHandlerList()
     * below.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;

    public GameStartEvent(Game game) {
        this.game = game;
    }

    public Game getGame() {
        return game;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Required by Bukkit's event registration; must return the same list as getHandlers().
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
