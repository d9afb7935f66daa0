/*
 * Builds every manager in a fixed order during enable, creates the NPC manager and the glow
 * controller only when Citizens or ProtocolLib is enabled, registers the listeners, the
 * placeholder expansion and the /br executor, then builds and starts the games. Other classes
 * reach all shared state through the accessor methods and the three item keys. Once onEnable has
 * finished, every accessor except npcManager returns a non-null value. Shutdown runs in dependency
 * order: games, then NPCs, then stats storage.
 */
package it.mrt.battleroyale;

import it.mrt.battleroyale.arena.ArenaManager;
import it.mrt.battleroyale.arena.WorldManager;
import it.mrt.battleroyale.command.BrCommand;
import it.mrt.battleroyale.config.ConfigManager;
import it.mrt.battleroyale.config.Messages;
import it.mrt.battleroyale.cosmetic.CosmeticManager;
import it.mrt.battleroyale.game.GameManager;
import it.mrt.battleroyale.integration.BRPlaceholderExpansion;
import it.mrt.battleroyale.listener.ChatListener;
import it.mrt.battleroyale.listener.CitizensListener;
import it.mrt.battleroyale.listener.CombatListener;
import it.mrt.battleroyale.listener.CommandBlockListener;
import it.mrt.battleroyale.listener.ConnectionListener;
import it.mrt.battleroyale.listener.DeployListener;
import it.mrt.battleroyale.listener.LobbyListener;
import it.mrt.battleroyale.listener.MenuListener;
import it.mrt.battleroyale.listener.ProtectionListener;
import it.mrt.battleroyale.listener.ShopListener;
import it.mrt.battleroyale.listener.SignListener;
import it.mrt.battleroyale.lobby.LobbyManager;
import it.mrt.battleroyale.loot.ChestManager;
import it.mrt.battleroyale.loot.LootManager;
import it.mrt.battleroyale.npc.NpcManager;
import it.mrt.battleroyale.player.PlayerManager;
import it.mrt.battleroyale.setup.SetupManager;
import it.mrt.battleroyale.stats.StatsManager;
import it.mrt.battleroyale.tab.GlowManager;
import it.mrt.battleroyale.tab.TeamVisualManager;
import it.mrt.battleroyale.tab.VisibilityManager;
import it.mrt.battleroyale.team.PartyManager;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Entry point: builds the managers, hooks the optional plugins and registers listeners and /br. */
public class BattleRoyalePlugin extends JavaPlugin {

    /**
     * Created in onEnable and kept for the plugin's lifetime. They are namespaced with this
     * plugin, so they stay distinct from other plugins' keys that use the same text.
     */
    private NamespacedKey hubItemKey;
    private NamespacedKey lockedElytraKey;
    private NamespacedKey lobbyCompassKey;

    /**
     * Null until onEnable assigns them; isDebug and onDisable both allow for that.
     */
    private ConfigManager configManager;
    private Messages messages;
    private ArenaManager arenaManager;
    private WorldManager worldManager;
    private GameManager gameManager;
    private LobbyManager lobbyManager;
    private PlayerManager playerManager;
    private StatsManager statsManager;
    private PartyManager partyManager;
    private CosmeticManager cosmeticManager;
    private NpcManager npcManager;
    private SetupManager setupManager;
    private LootManager lootManager;
    private ChestManager chestManager;
    private VisibilityManager visibilityManager;
    private TeamVisualManager teamVisualManager;

    @Override
    public void onEnable() {
        // The key text uses only lowercase letters and underscores, as NamespacedKey requires.
        hubItemKey = new NamespacedKey(this, "hub_item");
        lockedElytraKey = new NamespacedKey(this, "locked_elytra");
        lobbyCompassKey = new NamespacedKey(this, "lobby_compass");

        // Config first (Messages reads messages.smallcaps from it), arenas before anything that
        // lists them, and the game manager before VisibilityManager, whose constructor already
        // looks up the games of online players.
        configManager = new ConfigManager(this);
        messages = new Messages(this);
        arenaManager = new ArenaManager(this);
        worldManager = new WorldManager(this);
        playerManager = new PlayerManager(this);
        statsManager = new StatsManager(this);
        partyManager = new PartyManager(this);
        cosmeticManager = new CosmeticManager(this);
        lootManager = new LootManager(this);
        chestManager = new ChestManager(this);
        lobbyManager = new LobbyManager(this);
        setupManager = new SetupManager(this);
        gameManager = new GameManager(this);
        visibilityManager = new VisibilityManager(this);
        teamVisualManager = new TeamVisualManager(this);

        PluginManager pm = getServer().getPluginManager();
        // Read once and reused, so the NpcManager and the CitizensListener are created under the
        // same condition.
        boolean citizens = pm.isPluginEnabled("Citizens");
        // Otherwise npcManager stays null; onDisable, the npcManager accessor's callers and
        // BrCommand.npc must check for that.
        if (citizens) npcManager = new NpcManager(this);
        // GlowManager registers its own packet and quit listeners.
        if (pm.isPluginEnabled("ProtocolLib")) teamVisualManager.setGlowController(new GlowManager(this));

        // Built only after every manager field above is assigned, so any manager a listener reads
        // through the plugin is already set.
        for (Listener l : new Listener[]{new ChatListener(this), new CombatListener(this),
                new CommandBlockListener(this), new ConnectionListener(this), new DeployListener(this),
                new LobbyListener(this), new MenuListener(this), new ProtectionListener(this),
                new ShopListener(this), new SignListener(this)}) {
            pm.registerEvents(l, this);
        }
        // Uses the same condition as the NpcManager above, so this listener exists only when the
        // NPC manager does.
        if (citizens) pm.registerEvents(new CitizensListener(this), this);
        // Without PlaceholderAPI no expansion is created, and placeholders are simply unavailable.
        if (pm.isPluginEnabled("PlaceholderAPI")) new BRPlaceholderExpansion(this).register();

        // getCommand finds "br" only if it is declared in plugin.yml.
        getCommand("br").setExecutor(new BrCommand(this));

        // Stats storage is initialised here, before the loadAsync calls at the end of this method
        // use it.
        statsManager.init();
        worldManager.cleanupLeftovers();
        // Games are built from the arenas ArenaManager loaded, and only then started; the reload
        // command calls buildGames again in the same way.
        gameManager.buildGames();
        gameManager.start();
        if (npcManager != null) npcManager.start();
        // Players already online (e.g. after a reload) get no join event, so their stats load here.
        for (Player p : Bukkit.getOnlinePlayers()) statsManager.loadAsync(p.getUniqueId(), p.getName());
    }

    /**
     * The null checks let this run even when onEnable never reached a manager's constructor.
     */
    @Override
    public void onDisable() {
        // Games first, so the players they restore are handled while stats storage is still open.
        if (gameManager != null) gameManager.shutdown();
        if (npcManager != null) npcManager.shutdown();
        if (statsManager != null) statsManager.shutdown();
    }

    /** The {@code debug} key of config.yml (default false). */
    public boolean isDebug() {
        // Before the config manager exists this returns false instead of failing, so debug is safe
        // to call very early.
        return configManager != null && configManager.config().getBoolean("debug", false);
    }

    /** Logs a diagnostic line when debug is on. */
    public void debug(String message) {
        if (isDebug()) getLogger().info("[DEBUG] " + message);
    }

    public ConfigManager configManager() { return configManager; }
    public Messages messages() { return messages; }
    public ArenaManager arenaManager() { return arenaManager; }
    public WorldManager worldManager() { return worldManager; }
    public GameManager gameManager() { return gameManager; }
    public LobbyManager lobbyManager() { return lobbyManager; }
    public PlayerManager playerManager() { return playerManager; }
    public StatsManager statsManager() { return statsManager; }
    public PartyManager partyManager() { return partyManager; }
    public CosmeticManager cosmeticManager() { return cosmeticManager; }
    /** Null without Citizens. */
    public NpcManager npcManager() { return npcManager; }
    public SetupManager setupManager() { return setupManager; }
    public LootManager lootManager() { return lootManager; }
    public ChestManager chestManager() { return chestManager; }
    public VisibilityManager visibilityManager() { return visibilityManager; }
    public TeamVisualManager teamVisualManager() { return teamVisualManager; }
    /**
     * The same key objects are returned on every call, so an item tagged in one listener matches
     * the lookup done in another.
     */
    public NamespacedKey hubItemKey() { return hubItemKey; }
    public NamespacedKey lockedElytraKey() { return lockedElytraKey; }
    public NamespacedKey lobbyCompassKey() { return lobbyCompassKey; }
}
