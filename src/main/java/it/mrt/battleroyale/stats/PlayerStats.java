/*
 * Holds one player's counters, XP, coins and cosmetic choices in memory, and does no I/O of its
 * own. Numeric setters clamp values at zero, and the add methods either increment or add only
 * non-negative amounts. Level and level progress are worked out on each read from the XP total and
 * one shared XP-per-level value, so changing that value changes the level of every profile at
 * once. Cosmetic slots can be set through their own accessors or by a type string passed to
 * getSelected and setSelected.
 */
package it.mrt.battleroyale.stats;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Persistent player statistics and progression for a single player (cached from storage). */
public class PlayerStats {

    /**
     * This value is shared by all instances, and setXpPerLevel keeps it at 1 or more, so getLevel
     * and getLevelProgress never divide by zero.
     */
    private static int xpPerLevel = 500;

    private final UUID uuid;
    private String name;
    private int wins;
    private int kills;
    private int deaths;
    private int games;
    private int xp;
    private int coins;
    private int gulagWins;
    private int winstreak;
    /**
     * Zero means no placement has been recorded yet, and a lower positive value is a better
     * placement.
     */
    private int bestPlacement;
    private int damageDealt;

    /**
     * getCosmetics returns this same set, so callers grant a cosmetic by adding to it directly.
     */
    private final Set<String> cosmetics = new HashSet<>();
    private String trail;
    private String killEffect;
    private String victoryEffect;

    public PlayerStats(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /**
     * The progression fields not passed here start at zero or null and are filled in later through
     * the setters.
     */
    public PlayerStats(UUID uuid, String name, int wins, int kills, int deaths, int games) {
        this.uuid = uuid;
        this.name = name;
        this.wins = wins;
        this.kills = kills;
        this.deaths = deaths;
        this.games = games;
    }

    public static void setXpPerLevel(int value) {
        xpPerLevel = Math.max(1, value);
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWins() {
        return wins;
    }

    public int getKills() {
        return kills;
    }

    public int getDeaths() {
        return deaths;
    }

    public int getGames() {
        return games;
    }

    public void addWin() {
        wins++;
    }

    /**
     * Negative counts are treated as zero, so the kill total never drops through this method.
     */
    public void addKills(int n) {
        this.kills += Math.max(0, n);
    }

    public void addDeath() {
        deaths++;
    }

    public void addGame() {
        games++;
    }

    public int getGulagWins() {
        return gulagWins;
    }

    public void setGulagWins(int gulagWins) {
        this.gulagWins = Math.max(0, gulagWins);
    }

    public void addGulagWin() {
        gulagWins++;
    }

    public int getWinstreak() {
        return winstreak;
    }

    public void setWinstreak(int winstreak) {
        this.winstreak = Math.max(0, winstreak);
    }

    public int getBestPlacement() {
        return bestPlacement;
    }

    public void setBestPlacement(int bestPlacement) {
        this.bestPlacement = Math.max(0, bestPlacement);
    }

    public void recordPlacement(int placement) {
        // Zero and negative placements are ignored, and the first positive placement is always
        // stored. With a best of 3, a placement of 1 replaces it, while a placement of 5 leaves 3.
        if (placement > 0 && (bestPlacement == 0 || placement < bestPlacement)) {
            bestPlacement = placement;
        }
    }

    public int getDamageDealt() {
        return damageDealt;
    }

    public void setDamageDealt(int damageDealt) {
        this.damageDealt = Math.max(0, damageDealt);
    }

    public void addDamageDealt(int damage) {
        this.damageDealt += Math.max(0, damage);
    }

    /** Kill/death ratio, rounded to two decimals. */
    public double getKd() {
        // With no deaths, the raw kill count is returned, so 7 kills and 0 deaths gives 7.0. With
        // 7 kills and 3 deaths, the result rounds to 2.33.
        return deaths == 0 ? kills : Math.round(((double) kills / deaths) * 100.0) / 100.0;
    }

    public int getXp() {
        return xp;
    }

    public void setXp(int xp) {
        this.xp = Math.max(0, xp);
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = Math.max(0, coins);
    }

    public int getLevel() {
        // Levels start at 1. With 500 XP per level, 1234 XP gives level 3 with 234 XP of progress.
        return 1 + (xp / xpPerLevel);
    }

    /** XP gained within the current level. */
    public int getLevelProgress() {
        return xp % xpPerLevel;
    }

    /** XP required to advance to the next level. */
    public int getLevelTarget() {
        return xpPerLevel;
    }

    public Set<String> getCosmetics() {
        return cosmetics;
    }

    public boolean owns(String key) {
        return cosmetics.contains(key);
    }

    public String getTrail() {
        return trail;
    }

    public void setTrail(String trail) {
        this.trail = trail;
    }

    public String getKillEffect() {
        return killEffect;
    }

    public void setKillEffect(String killEffect) {
        this.killEffect = killEffect;
    }

    public String getVictoryEffect() {
        return victoryEffect;
    }

    public void setVictoryEffect(String victoryEffect) {
        this.victoryEffect = victoryEffect;
    }

    /**
     * Type matching is case-sensitive. An unknown type returns null here, and setSelected ignores
     * it.
     */
    public String getSelected(String type) {
        return switch (type) {
            case "TRAIL" -> trail;
            case "KILL" -> killEffect;
            case "VICTORY" -> victoryEffect;
            default -> null;
        };
    }

    public void setSelected(String type, String key) {
        switch (type) {
            case "TRAIL" -> trail = key;
            case "KILL" -> killEffect = key;
            case "VICTORY" -> victoryEffect = key;
            default -> {
            }
        }
    }
}
