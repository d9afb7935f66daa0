/*
 * Lists three grouping modes with their default team sizes; only SOLO counts as not a team.
 * fromString upper-cases the input and falls back to SOLO for null or unknown names.
 */
package it.mrt.battleroyale.team;

/** How players are grouped for a BattleRoyale match. */
public enum TeamMode {
    SOLO(1),
    DUO(2),
    SQUAD(4);

    private final int defaultSize;

    TeamMode(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public int defaultSize() {
        return defaultSize;
    }

    public boolean isTeam() {
        return this != SOLO;
    }

    public static TeamMode fromString(String value) {
        if (value == null) {
            return SOLO;
        }
        try {
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return SOLO;
        }
    }
}
