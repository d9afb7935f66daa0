package it.mrt.battleroyale.arena;

public enum DeployMode {
    /** Players spawn at fixed spawn points. */
    SPAWNS,
    /** Players are launched into the air from the skydive point. */
    SKYDIVE;

    /**
     * Null or unrecognised values, in any case, fall back to SPAWNS, so bad config never throws
     * here.
     */
    public static DeployMode fromString(String value) {
        if (value == null) return SPAWNS;
        try {
            return DeployMode.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return SPAWNS;
        }
    }
}
