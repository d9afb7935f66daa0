package it.mrt.battleroyale.game;

/** Lifecycle phases of a single {@link Game}. */
public enum GameState {
    WAITING,      // lobby, filling up
    COUNTDOWN,    // pre-match countdown, still accepting players
    DEPLOYING,    // players being deployed
    ACTIVE,       // regular battle
    DEATHMATCH,   // final phase
    ENDING,       // match over
    RESETTING;    // cleanup

    /**
     * Only the lobby phases take joins.
     */
    public boolean acceptsPlayers() {
        return this == WAITING || this == COUNTDOWN;
    }

    /**
     * ENDING and RESETTING count as not in progress.
     */
    public boolean inProgress() {
        return this == DEPLOYING || this == ACTIVE || this == DEATHMATCH;
    }
}
