/*
 * Holds one map's setup in memory and converts it to and from one YAML file. Setup code changes it
 * through setters or through the live lists the getters return. save writes every field plus a
 * computed ready flag and section comments. load rebuilds an Arena with defaults for missing keys
 * and skips entries whose positions fail to deserialize. Settings are kept as leaf keys only, so
 * nested sections round-trip through their dotted paths.
 */
package it.mrt.battleroyale.arena;

import it.mrt.battleroyale.team.TeamMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A BR map, stored as one YAML file per arena. Coordinates are RELATIVE to the
 * "world-template" the map was built in and are resolved at runtime in the
 * USA-E-GETTA COPY of that template.
 */
public class Arena {

    private final String name;

    private String worldTemplate; // folder/world the arena was built in
    /**
     * Returned as-is by getSpawns, so callers edit this list directly; save and load keep its
     * order.
     */
    private final List<Pos> spawns = new ArrayList<>();
    private final List<BlockPos> chests = new ArrayList<>(); // block of each loot chest
    private final List<BlockPos> airdrops = new ArrayList<>();
    private final List<BlockPos> geysers = new ArrayList<>();

    // Zone center and radius
    private double centerX, centerY = 80, centerZ;
    /**
     * Default zone when none is set: centre Y 80 and radius 100, with X and Z at 0; load applies
     * the same defaults for missing keys.
     */
    private double radius = 100.0;

    private TeamMode mode = TeamMode.SOLO;
    private String lobbyWorld;   // dedicated pre-game lobby for this map (optional)
    private Pos lobby;

    // Per-arena overrides (0 = use global default)
    private int minPlayers = 0;
    /**
     * Both counts stay at 0 or more through the setters, and 0 means the global default applies.
     */
    private int maxPlayers = 0;

    // Deploy mode
    private DeployMode deployMode = DeployMode.SPAWNS;

    // Skydive point and gulag rings
    private Pos skydive;
    private Pos gulagA;
    private Pos gulagB;
    /**
     * Each element is a two-element array holding the two rings of one extra pair, written by save
     * as one "a|b" string.
     */
    private final List<Pos[]> gulagExtraPairs = new ArrayList<>(); // extra parallel rings

    // Gulag waiting points for queued players
    private final List<Pos> gulagWaits = new ArrayList<>();

    // Per-arena settings override
    private ConfigurationSection settings;

    public Arena(String name) {
        this.name = name;
        // The template folder defaults to the arena name until setWorldTemplate or a loaded
        // world-template key replaces it.
        this.worldTemplate = name;
    }

    public String getName() {
        return name;
    }

    public TeamMode getMode() {
        return mode;
    }

    public void setMode(TeamMode mode) {
        this.mode = mode;
    }

    public String getLobbyWorld() {
        return lobbyWorld;
    }

    public Pos getLobby() {
        return lobby;
    }

    public void setLobby(String world, Pos pos) {
        this.lobbyWorld = world;
        this.lobby = pos;
    }

    public int getMinPlayers() {
        return minPlayers;
    }

    public void setMinPlayers(int minPlayers) {
        // A negative value such as -5 is stored as 0, which falls back to the global default.
        this.minPlayers = Math.max(0, minPlayers);
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = Math.max(0, maxPlayers);
    }

    public DeployMode getDeployMode() {
        return deployMode;
    }

    public void setDeployMode(DeployMode deployMode) {
        this.deployMode = deployMode;
    }

    public Pos getSkydive() {
        return skydive;
    }

    public void setSkydive(Pos skydive) {
        this.skydive = skydive;
    }

    public Pos getGulagA() {
        return gulagA;
    }

    public Pos getGulagB() {
        return gulagB;
    }

    public void setGulagA(Pos gulagA) {
        this.gulagA = gulagA;
    }

    public void setGulagB(Pos gulagB) {
        this.gulagB = gulagB;
    }

    /**
     * Live list, not a copy: adding here changes what save writes.
     */
    public List<Pos> getGulagWaits() {
        return gulagWaits;
    }

    public List<Pos[]> getGulagExtraPairs() {
        return gulagExtraPairs;
    }

    /** All gulag ring pairs: the primary (a,b) plus any extra parallel rings. */
    public List<Pos[]> getGulagPairs() {
        // Builds a new list on each call, with the primary pair first (only when both A and B are
        // set) and then the extra pairs; the arrays are the stored ones, so changing an element
        // changes the arena.
        List<Pos[]> pairs = new ArrayList<>();
        if (gulagA != null && gulagB != null) pairs.add(new Pos[]{gulagA, gulagB});
        pairs.addAll(gulagExtraPairs);
        return pairs;
    }

    public int gulagPairCount() {
        // Gives the same count as getGulagPairs().size() without building the list: primary A and
        // B set plus two extra pairs gives 1 + 2 = 3, while A alone plus two extras gives 2.
        return (gulagA != null && gulagB != null ? 1 : 0) + gulagExtraPairs.size();
    }

    public boolean hasGulag() {
        // Only the complete primary pair counts here, so an arena with extra pairs but no A/B
        // returns false.
        return gulagA != null && gulagB != null;
    }

    public ConfigurationSection getSettings() {
        return settings;
    }

    public void setSettings(ConfigurationSection settings) {
        this.settings = settings;
    }

    public String getWorldTemplate() {
        return worldTemplate;
    }

    public void setWorldTemplate(String worldTemplate) {
        this.worldTemplate = worldTemplate;
    }

    public List<Pos> getSpawns() {
        return spawns;
    }

    public List<BlockPos> getChests() {
        return chests;
    }

    public List<BlockPos> getAirdrops() {
        return airdrops;
    }

    public List<BlockPos> getGeysers() {
        return geysers;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getRadius() {
        return radius;
    }

    public void setCenter(double x, double y, double z, double radius) {
        this.centerX = x;
        this.centerY = y;
        this.centerZ = z;
        this.radius = radius;
    }

    public boolean isPlayable() {
        // For SKYDIVE the mode alone makes the arena playable, so an empty spawn list is allowed.
        return !spawns.isEmpty() || deployMode == DeployMode.SKYDIVE;
    }

    // ---- Persistence ----

    public void save(File file) throws IOException {
        // A fresh configuration is built on every save, so keys no longer set, such as a cleared
        // skydive point, disappear when the file is overwritten.
        YamlConfiguration yml = new YamlConfiguration();
        yml.options().setHeader(List.of(
                "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                " Arena: " + name,
                " Creata/modificata con /br setup gui",
                " Le coordinate sono relative al mondo-template e risolte a",
                " runtime nella copia usa-e-getta della mappa.",
                "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
        yml.set("name", name);
        yml.set("world-template", worldTemplate);
        // Stored by enum name so load can parse it back through TeamMode.fromString.
        yml.set("mode", mode.name());
        // Computed: playable (spawns or skydive) and a positive zone radius.
        yml.set("ready", isPlayable() && radius > 0);
        yml.setComments("name", List.of("── Identità ──"));
        yml.setComments("mode", List.of("SOLO | DUO | SQUAD"));
        yml.setComments("ready", List.of("Calcolato: l'arena ha spawn/lancio e una zona valida?"));
        // Per-arena player count overrides
        yml.set("players.min", minPlayers);
        yml.set("players.max", maxPlayers);
        yml.setComments("players", List.of("── Giocatori ── (0 = usa i default globali)"));
        yml.set("deploy-mode", deployMode.name());
        // Written only when set; load reads it back only when the key holds a string.
        if (skydive != null) yml.set("skydive", skydive.serialize());
        yml.setComments("deploy-mode", List.of("── Deploy ──", "SPAWNS = spawn a terra | SKYDIVE = lancio in aria"));

        // The zone is always written, defaults included, so the file carries explicit values.
        yml.set("center.x", centerX);
        yml.set("center.y", centerY);
        yml.set("center.z", centerZ);
        yml.set("center.radius", radius);
        yml.setComments("center", List.of("── Geometria della zona ──", "raggio = semi-larghezza in blocchi"));

        yml.set("spawns", serializePos(spawns));
        yml.setComments("spawns", List.of("── Spawn dei giocatori (modalità SPAWNS) ──"));
        if (gulagA != null) yml.set("gulag.a", gulagA.serialize());
        if (gulagB != null) yml.set("gulag.b", gulagB.serialize());
        if (!gulagExtraPairs.isEmpty()) {
            List<String> extra = new ArrayList<>();
            // Each extra pair becomes one string (first ring, a pipe, second ring), which load
            // splits on the first pipe.
            for (Pos[] pair : gulagExtraPairs) extra.add(pair[0].serialize() + "|" + pair[1].serialize());
            yml.set("gulag.pairs", extra);
        }
        if (!gulagWaits.isEmpty()) {
            yml.set("gulag.wait", serializePos(gulagWaits));
        }
        // Checked after the gulag keys are set, so the section comment appears only when at least
        // one gulag key was written.
        if (yml.contains("gulag")) {
            yml.setComments("gulag", List.of("── Gulag ──",
                    "a/b = ring principale; pairs = ring paralleli (uno per coppia);",
                    "wait = punti d'attesa dei giocatori in coda"));
        }
        // Loot lists are always written, even when empty, unlike the optional gulag and lobby
        // keys.
        yml.set("chests", serializeBlockPos(chests));
        yml.set("airdrops", serializeBlockPos(airdrops));
        yml.set("geysers", serializeBlockPos(geysers));
        yml.setComments("chests", List.of("── Loot & feature ──"));
        // The lobby is written only as a complete world-and-position pair.
        if (lobby != null && lobbyWorld != null) {
            yml.set("lobby.world", lobbyWorld);
            yml.set("lobby.pos", lobby.serialize());
            yml.setComments("lobby", List.of("── Lobby dedicata (opzionale, altrimenti lobby globale) ──"));
        }

        // Per-arena settings overrides (all leaf keys under settings/)
        if (settings != null) {
            // getKeys(true) also walks nested sections, and only leaf values are copied under
            // their full dotted path, so a nested key zone.damage lands at settings.zone.damage.
            for (String k : settings.getKeys(true)) {
                if (!settings.isConfigurationSection(k)) {
                    yml.set("settings." + k, settings.get(k));
                }
            }
            // A settings block made only of empty sections writes no keys, so the comment is added
            // only when a value landed under settings.
            if (yml.contains("settings")) {
                yml.setComments("settings", List.of("── Override per-arena ──",
                        "Sovrascrive i default globali SOLO per questa arena.",
                        "Rimuovi una chiave per tornare al default globale."));
            }
        }

        // Any write failure reaches the caller as an IOException.
        yml.save(file);
    }

    private static List<String> serializePos(List<Pos> list) {
        List<String> out = new ArrayList<>();
        for (Pos p : list) out.add(p.serialize());
        return out;
    }

    private static List<String> serializeBlockPos(List<BlockPos> list) {
        List<String> out = new ArrayList<>();
        for (BlockPos p : list) out.add(p.serialize());
        return out;
    }

    public static Arena load(File file) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Without a name key the file name minus ".yml" is used, so desert.yml gives desert.
        String name = yml.getString("name", file.getName().replace(".yml", ""));
        Arena arena = new Arena(name);
        arena.worldTemplate = yml.getString("world-template", name);
        arena.mode = TeamMode.fromString(yml.getString("mode", "SOLO"));
        arena.minPlayers = yml.getInt("players.min", 0);
        arena.maxPlayers = yml.getInt("players.max", 0);
        // DeployMode.fromString matches case-insensitively and turns null or an unknown name into
        // SPAWNS.
        arena.deployMode = DeployMode.fromString(yml.getString("deploy-mode", "SPAWNS"));
        // isString guards against absent or non-text values, leaving the field null.
        if (yml.isString("skydive"))
            arena.skydive = Pos.deserialize(yml.getString("skydive"));
        if (yml.isString("gulag.a"))
            arena.gulagA = Pos.deserialize(yml.getString("gulag.a"));
        if (yml.isString("gulag.b"))
            arena.gulagB = Pos.deserialize(yml.getString("gulag.b"));
        // getStringList returns an empty list for a missing key, so absent lists add nothing.
        addPositions(arena.gulagWaits, yml.getStringList("gulag.wait"));
        for (String s : yml.getStringList("gulag.pairs")) {
            // Limit 2 splits only on the first pipe. An entry without a pipe yields one half and
            // is skipped, as is a pair where either half deserializes to null.
            String[] halves = s.split("\\|", 2);
            if (halves.length == 2) {
                Pos a = Pos.deserialize(halves[0]);
                Pos b = Pos.deserialize(halves[1]);
                if (a != null && b != null) arena.gulagExtraPairs.add(new Pos[]{a, b});
            }
        }
        // The lobby is restored only when a position string exists; the world name is then read as
        // stored and may be null.
        if (yml.isString("lobby.pos")) {
            arena.lobbyWorld = yml.getString("lobby.world");
            arena.lobby = Pos.deserialize(yml.getString("lobby.pos"));
        }
        // Centre X and Z default to 0, while Y and radius use the same 80 and 100 as the field
        // initialisers.
        arena.centerX = yml.getDouble("center.x");
        arena.centerY = yml.getDouble("center.y", 80);
        arena.centerZ = yml.getDouble("center.z");
        arena.radius = yml.getDouble("center.radius", 100.0);

        addPositions(arena.spawns, yml.getStringList("spawns"));
        addBlockPositions(arena.chests, yml.getStringList("chests"));
        addBlockPositions(arena.airdrops, yml.getStringList("airdrops"));
        addBlockPositions(arena.geysers, yml.getStringList("geysers"));

        // Only leaf keys are copied into a new standalone configuration, so the settings keep
        // their dotted paths but are detached from the loaded file; settings stay null when the
        // file has no settings section.
        ConfigurationSection src = yml.getConfigurationSection("settings");
        if (src != null) {
            YamlConfiguration copy = new YamlConfiguration();
            for (String k : src.getKeys(true)) {
                if (!src.isConfigurationSection(k)) {
                    copy.set(k, src.get(k));
                }
            }
            arena.settings = copy;
        }
        return arena;
    }

    private static void addPositions(List<Pos> target, List<String> raw) {
        // Entries that deserialize to null are dropped, so a malformed line shortens the list
        // instead of failing the load.
        for (String s : raw) {
            Pos pos = Pos.deserialize(s);
            if (pos != null) target.add(pos);
        }
    }

    private static void addBlockPositions(List<BlockPos> target, List<String> raw) {
        for (String s : raw) {
            BlockPos pos = BlockPos.deserialize(s);
            if (pos != null) target.add(pos);
        }
    }
}
