/*
 * Holds one participant's match state as mutable flags, counters and references, all changed only
 * through setters. The class itself does not keep these flags consistent with one another, so
 * callers must do that. The only logic it contains is that kills can only go up by one at a time
 * and that damage is summed with negative amounts clamped.
 */
package it.mrt.battleroyale.game;

import it.mrt.battleroyale.team.GameTeam;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** Per-match state for one player (or bot). A plain data holder. */
public class Participant {

    /**
     * Set once by the constructor and never reassigned, so they identify the participant for the
     * object's whole life.
     */
    private final UUID uuid;
    private final String name;

    /**
     * A new participant starts alive and not spectating; every other flag starts false.
     */
    private boolean alive = true;
    private boolean spectator = false;

    /**
     * Nothing here ties knocked to alive, inGulag or spectator, so combinations such as knocked
     * while not alive are possible unless callers prevent them.
     */
    private boolean knocked = false;      // downed, can be revived
    private boolean skydiving = false;
    private boolean airborne = false;
    private boolean inGulag = false;
    /**
     * Separate from inGulag: this stays true after the player leaves the Gulag, until a caller
     * resets it.
     */
    private boolean gulagUsed = false;
    private boolean bot = false;
    /**
     * Null means nothing is stashed; the setter stores the given reference directly and the getter
     * returns that same object.
     */
    private ItemStack savedChestplate;    // chestplate stashed while it is temporarily replaced

    /**
     * Plain counters with no bounds: the setters accept any int, including negatives, and nothing
     * here counts them down.
     */
    private int bleedTicks = 0;
    private int reviveTicks = 0;
    /**
     * Null until a caller records who knocked this participant.
     */
    private UUID knockedBy = null;

    /**
     * No setter exists, so addKill is the only way to change this count, and it cannot be lowered.
     */
    private int kills = 0;
    private int placement = 0;   // final ranking, 0 while unset
    private int xpEarned = 0;
    private int coinsEarned = 0;
    // Total damage dealt this match; negative amounts are ignored.
    private double damageDealt = 0.0;
    private boolean gulagWon = false;
    private boolean disconnected = false;     // offline mid-match
    private int disconnectTicks = 0;          // grace seconds left before elimination

    /**
     * Null until setTeam is called; callers reading it must handle the no-team case.
     */
    private GameTeam team;

    /**
     * Stores both arguments as given, with no null check.
     */
    public Participant(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public boolean isKnocked() {
        return knocked;
    }

    public void setKnocked(boolean knocked) {
        this.knocked = knocked;
    }

    public boolean isSkydiving() {
        return skydiving;
    }

    public void setSkydiving(boolean skydiving) {
        this.skydiving = skydiving;
    }

    public boolean isAirborne() {
        return airborne;
    }

    public void setAirborne(boolean airborne) {
        this.airborne = airborne;
    }

    public boolean isInGulag() {
        return inGulag;
    }

    public void setInGulag(boolean inGulag) {
        this.inGulag = inGulag;
    }

    public boolean isGulagUsed() {
        return gulagUsed;
    }

    public void setGulagUsed(boolean gulagUsed) {
        this.gulagUsed = gulagUsed;
    }

    public boolean isBot() {
        return bot;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }

    public ItemStack getSavedChestplate() {
        return savedChestplate;
    }

    public void setSavedChestplate(ItemStack savedChestplate) {
        this.savedChestplate = savedChestplate;
    }

    public int getBleedTicks() {
        return bleedTicks;
    }

    public void setBleedTicks(int bleedTicks) {
        this.bleedTicks = bleedTicks;
    }

    public int getReviveTicks() {
        return reviveTicks;
    }

    public void setReviveTicks(int reviveTicks) {
        this.reviveTicks = reviveTicks;
    }

    public UUID getKnockedBy() {
        return knockedBy;
    }

    public void setKnockedBy(UUID knockedBy) {
        this.knockedBy = knockedBy;
    }

    public int getKills() {
        return kills;
    }

    public void addKill() {
        kills++;
    }

    public int getPlacement() {
        return placement;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    public int getXpEarned() {
        return xpEarned;
    }

    public void setXpEarned(int xpEarned) {
        this.xpEarned = xpEarned;
    }

    public int getCoinsEarned() {
        return coinsEarned;
    }

    public void setCoinsEarned(int coinsEarned) {
        this.coinsEarned = coinsEarned;
    }

    public GameTeam getTeam() {
        return team;
    }

    public void setTeam(GameTeam team) {
        this.team = team;
    }

    public double getDamageDealt() {
        return damageDealt;
    }

    /** Accumulates damage dealt this match; negative amounts count as zero. */
    public void addDamageDealt(double damage) {
        // Clamps each amount before adding, so addDamageDealt(5.5) followed by addDamageDealt(-3)
        // leaves the total at 5.5 + 0 = 5.5.
        damageDealt += Math.max(0.0, damage);
    }

    public boolean isGulagWon() {
        return gulagWon;
    }

    public void setGulagWon(boolean gulagWon) {
        this.gulagWon = gulagWon;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    public int getDisconnectTicks() {
        return disconnectTicks;
    }

    /**
     * Overwrites the remaining grace count directly; this class neither decrements it nor checks
     * it against the disconnected flag.
     */
    public void setDisconnectTicks(int disconnectTicks) {
        this.disconnectTicks = disconnectTicks;
    }
}
