/*
 * Holds a fixed catalogue of ten cosmetics registered in the constructor, and plays the one a
 * player has selected for a given category. Each play method takes the player's cached stats,
 * reads the selected key stored under the category's enum name, resolves it through the key map,
 * and returns silently if any step yields null. Kill effects may be lightning or particles, while
 * trails and victory effects only play particles.
 */
package it.mrt.battleroyale.cosmetic;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.stats.PlayerStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Registry of all cosmetics and cosmetic playback (glider trail, kill effect, victory effect).
 * The selected cosmetic per type is read from {@link it.mrt.battleroyale.stats.PlayerStats}.
 */
public class CosmeticManager {

    private final BattleRoyalePlugin plugin;
    /**
     * LinkedHashMap keeps registration order, so byType lists cosmetics in the order the
     * constructor registers them, e.g. the four trails from flame to soul; re-registering a key
     * replaces the entry but keeps its first position.
     */
    private final Map<String, Cosmetic> byKey = new LinkedHashMap<>();

    public CosmeticManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        // Glider trails
        register(Cosmetic.particle("trail_flame", CosmeticType.TRAIL, "Scia di Fuoco", Material.BLAZE_POWDER, 100, Particle.FLAME));
        register(Cosmetic.particle("trail_heart", CosmeticType.TRAIL, "Scia di Cuori", Material.POPPY, 150, Particle.HEART));
        register(Cosmetic.particle("trail_cloud", CosmeticType.TRAIL, "Scia di Nuvole", Material.WHITE_WOOL, 80, Particle.CLOUD));
        register(Cosmetic.particle("trail_soul", CosmeticType.TRAIL, "Scia d'Anime", Material.SOUL_SAND, 250, Particle.SOUL_FIRE_FLAME));
        // Kill effects
        register(Cosmetic.particle("kill_crit", CosmeticType.KILL, "Colpo Critico", Material.IRON_SWORD, 100, Particle.CRIT));
        register(Cosmetic.particle("kill_totem", CosmeticType.KILL, "Esplosione Totem", Material.TOTEM_OF_UNDYING, 200, Particle.TOTEM_OF_UNDYING));
        register(Cosmetic.lightning("kill_lightning", CosmeticType.KILL, "Fulmine", Material.LIGHTNING_ROD, 300));
        // Victory effects
        register(Cosmetic.particle("victory_totem", CosmeticType.VICTORY, "Pioggia di Totem", Material.TOTEM_OF_UNDYING, 250, Particle.TOTEM_OF_UNDYING));
        register(Cosmetic.particle("victory_happy", CosmeticType.VICTORY, "Festa", Material.EMERALD, 150, Particle.HAPPY_VILLAGER));
        register(Cosmetic.particle("victory_flame", CosmeticType.VICTORY, "Inferno", Material.FIRE_CHARGE, 200, Particle.FLAME));
    }

    private void register(Cosmetic cosmetic) {
        byKey.put(cosmetic.key(), cosmetic);
    }

    public Cosmetic get(String key) {
        // A null key returns null without touching the map, and an unregistered key also gives
        // null.
        return key == null ? null : byKey.get(key);
    }

    /**
     * Builds a fresh list on every call by scanning all entries, so callers can change it without
     * touching the registry.
     */
    public List<Cosmetic> byType(CosmeticType type) {
        List<Cosmetic> out = new ArrayList<>();
        for (Cosmetic c : byKey.values()) if (c.type() == type) out.add(c);
        return out;
    }

    /**
     * Null when the player has no cached stats or when the key stored under the type's name (e.g.
     * "KILL") matches no registered cosmetic, so a removed cosmetic just stops playing.
     */
    private Cosmetic selectedFor(UUID uuid, CosmeticType type) {
        PlayerStats stats = plugin.statsManager().cached(uuid);
        return stats == null ? null : get(stats.getSelected(type.name()));
    }

    /** Emits the player's selected glider trail at their location. */
    public void playTrail(Player player) {
        Cosmetic c = selectedFor(player.getUniqueId(), CosmeticType.TRAIL);
        // The particle check also skips a lightning cosmetic, whose particle is null.
        if (c == null || c.particle() == null || player.getWorld() == null) return;
        // Six particles spread 0.2 blocks per axis at speed 0.01, emitted once per call, so trail
        // density follows how often this is called.
        player.getWorld().spawnParticle(c.particle(), player.getLocation(), 6, 0.2, 0.2, 0.2, 0.01);
    }

    /** Plays the killer's selected kill effect at the given location. */
    public void playKill(Location loc, UUID killer) {
        Cosmetic c = selectedFor(killer, CosmeticType.KILL);
        if (c == null || loc.getWorld() == null) return;
        World w = loc.getWorld();
        // Lightning goes first because lightning cosmetics carry no particle;
        // strikeLightningEffect only shows the bolt, with no damage or fire.
        if (c.lightning()) {
            w.strikeLightningEffect(loc);
        } else if (c.particle() != null) {
            // Cloning keeps the caller's Location unmoved while the burst is raised one block to
            // body height.
            w.spawnParticle(c.particle(), loc.clone().add(0, 1, 0), 30, 0.4, 0.6, 0.4, 0.05);
        }
    }

    /** Plays the winner's selected victory effect at the given location. */
    public void playVictory(Location loc, UUID winner) {
        Cosmetic c = selectedFor(winner, CosmeticType.VICTORY);
        if (c == null || c.particle() == null || loc.getWorld() == null) return;
        // Sixty particles with a taller vertical spread than the kill burst.
        loc.getWorld().spawnParticle(c.particle(), loc.clone().add(0, 1, 0), 60, 0.6, 1.0, 0.6, 0.1);
    }
}
