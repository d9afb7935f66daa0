/*
 * Backs up each player's state once before a game and puts players into lobby, match or spectator
 * states. save captures a snapshot, keeps it in a map keyed by UUID and writes it to a per-player
 * YAML file under the plugin's snapshots folder. restore uses the in-memory copy first, falls back
 * to the file, then deletes the file. has checks both places, so a backup left on disk counts even
 * when the map lacks it.
 */
package it.mrt.battleroyale.player;

import it.mrt.battleroyale.BattleRoyalePlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Manages persistent state around player health/inventory swaps. The snapshot is
 * also written to disk.
 */
public class PlayerManager {

    private final BattleRoyalePlugin plugin;
    /**
     * Entries are removed only by restore, so one pending backup per player lives here until then.
     */
    private final Map<UUID, PlayerSnapshot> snapshots = new HashMap<>();
    private final File snapshotFolder;

    public PlayerManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        this.snapshotFolder = new File(plugin.getDataFolder(), "snapshots");
        // A failure to create the folder is only logged; construction still completes.
        if (!snapshotFolder.exists() && !snapshotFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create the snapshots folder.");
        }
    }

    private File snapshotFile(UUID id) {
        // One file per player, named by the UUID string plus ".yml".
        return new File(snapshotFolder, id + ".yml");
    }

    /**
     * Captures and persists the player state, unless a snapshot is already held in memory.
     */
    public void save(Player player) {
        UUID id = player.getUniqueId();
        // Keeps the first capture, so a repeated save cannot overwrite the pre-game state with
        // state already changed by the game.
        if (snapshots.containsKey(id)) {
            return; // already captured
        }
        PlayerSnapshot snapshot = PlayerSnapshot.capture(player);
        // The snapshot is stored in memory before writing, so it survives an IOException, which is
        // only logged.
        snapshots.put(id, snapshot);
        try {
            snapshot.saveTo(snapshotFile(id));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not persist snapshot for " + player.getName() + ": " + e.getMessage());
        }
    }

    public boolean has(UUID id) {
        return snapshots.containsKey(id) || snapshotFile(id).exists();
    }

    /** Restores the player and forgets the backup. */
    public void restore(Player player) {
        UUID id = player.getUniqueId();
        PlayerSnapshot snapshot = snapshots.remove(id);
        if (snapshot == null) {
            // The file is the fallback when the map has no entry; the null check below covers a
            // missing or unreadable backup.
            snapshot = PlayerSnapshot.loadFrom(snapshotFile(id));
        }
        if (snapshot != null) {
            snapshot.restore(player);
        }
        // The file is deleted whether or not a snapshot was found, so a second restore for the
        // same player finds nothing and changes nothing.
        File file = snapshotFile(id);
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete snapshot file for " + player.getName());
        }
    }

    // ------------------------------------------------------------------
    // State helpers used around the lifecycle
    // ------------------------------------------------------------------

    /** Prepares a player for the lobby (adventure mode, no weird effects). */
    public void prepareLobby(Player player) {
        reset(player, GameMode.ADVENTURE);
        player.setAllowFlight(false);
        player.setFlying(false);
    }

    /** Prepares a player for a match (survival defaults). */
    public void prepareMatch(Player player) {
        reset(player, GameMode.SURVIVAL);
        player.setAllowFlight(false);
        player.setFlying(false);
    }

    /**
     * Eliminated player transformed into a spectator.
     */
    public void makeSpectator(Player player) {
        player.setGameMode(GameMode.ADVENTURE);
        player.setPose(Pose.STANDING, false);
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        // Heals to the current max-health attribute value, or 20 when the player has no such
        // attribute.
        player.setHealth(maxHealth != null ? maxHealth.getValue() : 20.0d);
        player.setFoodLevel(20);
        player.setFireTicks(0);
        player.setFallDistance(0);
        player.setCollidable(false);
        player.setInvulnerable(false);
        player.setAllowFlight(true);
        player.setFlying(true);
        // Duration Integer.MAX_VALUE with no ambient flag and hidden particles; unlike reset,
        // existing effects are not cleared first.
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 0, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0, false, false));
        // Passing null drops any player-specific border, leaving the world's own border.
        player.setWorldBorder(null);
        plugin.teamVisualManager().disableGlow(player);
        plugin.lobbyManager().giveSpectatorItems(player);
        // Only the visibility manager is null-checked; teamVisualManager and lobbyManager are
        // called directly.
        if (plugin.visibilityManager() != null) plugin.visibilityManager().refresh(player);
    }

    private void reset(Player player, GameMode mode) {
        player.setGameMode(mode);
        player.setCollidable(true);
        player.setInvulnerable(false);
        player.setPose(Pose.STANDING, false);
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        // Removes every active effect by its type, leaving the player with none.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        player.setHealth(maxHealth != null ? maxHealth.getValue() : 20.0d);
        player.setFoodLevel(20);
        player.setSaturation(20f);
        player.setExp(0f);
        player.setLevel(0);
        player.setFireTicks(0);
        player.setFallDistance(0);
        // Sends the cleared inventory to the client.
        player.updateInventory();
    }
}
