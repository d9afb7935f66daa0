package it.mrt.battleroyale.stats;

import it.mrt.battleroyale.BattleRoyalePlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Persists and caches player statistics and progression (XP, levels, coins and cosmetics) in SQLite or MySQL.
 * Storage I/O runs on async tasks.
 */
public class StatsManager {

    private final BattleRoyalePlugin plugin;
    /**
     * Keyed by player UUID. Entries stay until unload() is called.
     */
    private final Map<UUID, PlayerStats> cache = new ConcurrentHashMap<>();
    /**
     * Number of the latest save scheduled per player; an older save that gets the lock after it is
     * skipped, so the stored row never goes back to older values.
     */
    private final Map<UUID, Long> saveVersions = new ConcurrentHashMap<>();

    /**
     * A single shared connection. Every statement on it runs inside synchronized(this), which also
     * orders those statements against shutdown closing it.
     */
    private Connection connection;
    private boolean enabled;

    public StatsManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Opens the storage and creates the table. No-op if stats are disabled. */
    public void init() {
        enabled = plugin.configManager().config().getBoolean("stats.enabled", true);
        // This is applied before the enabled check, so level math follows the config even when
        // storage is off.
        PlayerStats.setXpPerLevel(plugin.configManager().config().getInt("progression.xp-per-level", 500));
        if (!enabled) {
            return;
        }
        try {
            String storage = plugin.configManager().config().getString("stats.storage", "SQLITE");
            if ("MYSQL".equalsIgnoreCase(storage)) {
                connection = openMySql();
            } else {
                // Loads the SQLite driver class so DriverManager can resolve the jdbc:sqlite URL.
                Class.forName("org.sqlite.JDBC");
                File db = new File(plugin.getDataFolder(), "stats.db");
                connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
            }
            createTable();
            plugin.getLogger().info("Statistics storage ready (" + storage + ").");
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not initialise stats storage: " + ex.getMessage());
            // Any failure leaves stats disabled, so later loads, saves and adjustments become
            // no-ops.
            enabled = false;
        }
    }

    private Connection openMySql() throws SQLException {
        FileConfiguration c = plugin.configManager().config();
        String url = "jdbc:mysql://" + c.getString("stats.mysql.host", "localhost") + ":"
                + c.getInt("stats.mysql.port", 3306) + "/"
                + c.getString("stats.mysql.database", "battleroyale") + "?useSSL=false&autoReconnect=true";
        return DriverManager.getConnection(url,
                c.getString("stats.mysql.user", "root"),
                c.getString("stats.mysql.password", ""));
    }

    private void createTable() throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS br_stats ("
                + "uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(32), wins INT DEFAULT 0,"
                + " kills INT DEFAULT 0, deaths INT DEFAULT 0, games INT DEFAULT 0,"
                + " xp INT DEFAULT 0, coins INT DEFAULT 0, cosmetics TEXT,"
                + " trail VARCHAR(48), kill_effect VARCHAR(48), victory_effect VARCHAR(48),"
                + " gulag_wins INT DEFAULT 0, winstreak INT DEFAULT 0,"
                + " best_placement INT DEFAULT 0, damage_dealt INT DEFAULT 0)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.executeUpdate();
        }
        // migrate databases created by older versions (ignore "column already exists")
        for (String col : new String[]{"xp INT DEFAULT 0", "coins INT DEFAULT 0", "cosmetics TEXT",
                "trail VARCHAR(48)", "kill_effect VARCHAR(48)", "victory_effect VARCHAR(48)",
                "gulag_wins INT DEFAULT 0", "winstreak INT DEFAULT 0",
                "best_placement INT DEFAULT 0", "damage_dealt INT DEFAULT 0"}) {
            // Each column is tried on its own, and every SQLException is swallowed, not only
            // "column already exists".
            try (PreparedStatement ps = connection.prepareStatement("ALTER TABLE br_stats ADD COLUMN " + col)) {
                ps.executeUpdate();
            } catch (SQLException ignored) {
                // column already exists
            }
        }
    }

    public void shutdown() {
        // Cleared before closing so that new loads and saves stop being scheduled; the close
        // itself waits for any statement holding the lock.
        enabled = false;
        synchronized (this) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
                connection = null;
            }
        }
    }

    /** Loads a player profile into the cache asynchronously (an already cached entry is kept). */
    public void loadAsync(UUID uuid, String name) {
        if (!enabled) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerStats stats = query(uuid);
            // A missing row yields a zeroed profile, which is inserted on its first save.
            PlayerStats loaded = stats != null ? stats : new PlayerStats(uuid, name);
            // putIfAbsent keeps a profile that getOrCreate or adjustProfileAsync cached in the
            // meantime, so the stored copy cannot overwrite newer changes. A player who quit
            // meanwhile is not cached, since their unload already ran.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (Bukkit.getPlayer(uuid) != null) cache.putIfAbsent(uuid, loaded);
            });
        });
    }

    public void unload(UUID uuid) {
        cache.remove(uuid);
    }

    /** Returns the cached profile, or null. */
    public PlayerStats cached(UUID uuid) {
        return cache.get(uuid);
    }

    /** Cached profile, created on demand. */
    public PlayerStats getOrCreate(UUID uuid, String name) {
        // A profile created here is not written to storage until something saves it.
        return cache.computeIfAbsent(uuid, id -> new PlayerStats(id, name));
    }

    // ------------------------------------------------------------------
    // Match results / progression
    // ------------------------------------------------------------------

    /**
     * Records the outcome of a match for a player and persists it.
     *
     * @param won       the player won the match
     * @param kills     kills earned this match
     * @param died      the player died this match
     * @param xpGain    experience earned
     * @param coinGain  coins earned
     * @param gulagWon  the player won their Gulag duel
     * @param placement final ranking (1 = winner)
     * @param damage    damage dealt this match
     */
    public void recordMatch(UUID uuid, String name, boolean won, int kills, boolean died,
                            int xpGain, int coinGain, boolean gulagWon, int placement, int damage) {
        adjustProfileAsync(uuid, name, s -> {
            if (won) {
                s.addWin();
            }
            s.addKills(kills);
            if (died) {
                s.addDeath();
            }
            s.addGame();
            // setXp and setCoins clamp at 0, so a negative gain cannot take either total below
            // zero.
            s.setXp(s.getXp() + xpGain);
            s.setCoins(s.getCoins() + coinGain);
            if (gulagWon) {
                s.addGulagWin();
            }
            // Any match that is not a win resets the streak.
            s.setWinstreak(won ? s.getWinstreak() + 1 : 0);
            s.recordPlacement(placement);
            s.addDamageDealt(damage);
        }, null);
    }

    /** Adds (or removes) coins and persists the change. */
    public void addCoins(UUID uuid, String name, int delta) {
        // A negative delta removes coins, and the balance floors at 0.
        adjustProfileAsync(uuid, name, s -> s.setCoins(s.getCoins() + delta), null);
    }

    /** Spends coins if the player can afford it. Returns false when insufficient balance. */
    public boolean spendCoins(UUID uuid, int amount) {
        // Only cached profiles can spend. An uncached player gets false even if the stored balance
        // would cover the amount.
        PlayerStats s = cache.get(uuid);
        if (s == null || s.getCoins() < amount) {
            return false;
        }
        s.setCoins(s.getCoins() - amount);
        saveProfile(s);
        return true;
    }

    /**
     * Loads (cache or storage) a profile, applies a mutation and persists it; resultMain (if any)
     * is invoked on the main thread with the updated profile.
     */
    public void adjustProfileAsync(UUID uuid, String name, Consumer<PlayerStats> mutator,
                                   Consumer<PlayerStats> resultMain) {
        if (!enabled) {
            // When disabled, the mutator is skipped and the callback receives a fresh default
            // profile.
            if (resultMain != null) {
                resultMain.accept(new PlayerStats(uuid, name));
            }
            return;
        }
        PlayerStats cached = cache.get(uuid);
        if (cached != null) {
            // The cached path mutates and calls resultMain synchronously on the calling thread.
            mutator.accept(cached);
            saveProfile(cached);
            if (resultMain != null) {
                resultMain.accept(cached);
            }
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerStats result;
            // Read, changed and written under one lock, so a concurrent adjustment reads the row
            // this one wrote.
            synchronized (this) {
                PlayerStats stats = query(uuid);
                result = stats != null ? stats : new PlayerStats(uuid, name);
                mutator.accept(result);
                saveProfile(result);
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Only online players are cached, so an offline profile is not left behind with
                // nothing to unload it.
                if (Bukkit.getPlayer(uuid) != null) {
                    cache.put(uuid, result);
                }
                if (resultMain != null) {
                    resultMain.accept(result);
                }
            });
        });
    }

    // ------------------------------------------------------------------
    // Cosmetics
    // ------------------------------------------------------------------

    /** Grants a cosmetic key to the cached profile and persists it. */
    public void giveCosmetic(UUID uuid, String key) {
        PlayerStats s = cache.get(uuid);
        if (s != null) {
            s.getCosmetics().add(key);
            saveProfile(s);
        }
    }

    /** Persists the equipped cosmetic for a slot (TRAIL, KILL or VICTORY). */
    public void selectCosmetic(UUID uuid, String type, String key) {
        PlayerStats s = cache.get(uuid);
        if (s != null) {
            s.setSelected(type, key);
            saveProfile(s);
        }
    }

    /** Asynchronously upserts a profile that is already in memory. */
    public void saveProfile(PlayerStats s) {
        if (!enabled || connection == null) {
            return;
        }
        // Values are copied on the calling thread so the write reflects the profile as of this
        // call, even if it changes before the async task runs.
        String uuid = s.getUuid().toString();
        String name = s.getName();
        int wins = s.getWins();
        int kills = s.getKills();
        int deaths = s.getDeaths();
        int games = s.getGames();
        int xp = s.getXp();
        int coins = s.getCoins();
        int gulagWins = s.getGulagWins();
        int winstreak = s.getWinstreak();
        int bestPlacement = s.getBestPlacement();
        int damage = s.getDamageDealt();
        // Keys are stored comma-joined, so a key containing a comma comes back split into several
        // keys on load.
        String cosmetics = String.join(",", s.getCosmetics());
        String trail = s.getTrail();
        String kill = s.getKillEffect();
        String victory = s.getVictoryEffect();
        long version = saveVersions.merge(s.getUuid(), 1L, Long::sum);
        Runnable write = () -> {
            // Serialises this write with every other statement on the shared connection.
            synchronized (this) {
                if (saveVersions.get(s.getUuid()) != version) return;
                try {
                    upsert(uuid, name, wins, kills, deaths, games, xp, coins,
                            cosmetics, trail, kill, victory,
                            gulagWins, winstreak, bestPlacement, damage);
                } catch (SQLException ex) {
                    plugin.getLogger().warning("Failed to save profile for " + name + ": " + ex.getMessage());
                }
            }
        };
        // A caller holding the lock (an adjustment of a stored row) writes at once, before the
        // lock is let go.
        if (Thread.holdsLock(this)) write.run();
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, write);
    }

    private void upsert(String uuid, String name, int wins, int kills, int deaths, int games, int xp, int coins,
                        String cosmetics, String trail, String kill, String victory,
                        int gulagWins, int winstreak, int bestPlacement, int damage) throws SQLException {
        boolean exists;
        // Uses a select followed by an update or insert, which works on both SQLite and MySQL. The
        // check and the write only stay together because the caller holds the lock.
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM br_stats WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                exists = rs.next();
            }
        }
        // Both statements put uuid last, so the bindings below fit either one.
        String sql = exists
                ? "UPDATE br_stats SET name=?, wins=?, kills=?, deaths=?, games=?, xp=?, coins=?,"
                + " cosmetics=?, trail=?, kill_effect=?, victory_effect=?,"
                + " gulag_wins=?, winstreak=?, best_placement=?, damage_dealt=? WHERE uuid=?"
                : "INSERT INTO br_stats (name, wins, kills, deaths, games, xp, coins, cosmetics, trail,"
                + " kill_effect, victory_effect, gulag_wins, winstreak, best_placement, damage_dealt, uuid)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setInt(2, wins);
            ps.setInt(3, kills);
            ps.setInt(4, deaths);
            ps.setInt(5, games);
            ps.setInt(6, xp);
            ps.setInt(7, coins);
            ps.setString(8, cosmetics);
            ps.setString(9, trail);
            ps.setString(10, kill);
            ps.setString(11, victory);
            ps.setInt(12, gulagWins);
            ps.setInt(13, winstreak);
            ps.setInt(14, bestPlacement);
            ps.setInt(15, damage);
            ps.setString(16, uuid);
            ps.executeUpdate();
        }
    }

    /**
     * Asynchronously fetches a player's stats and delivers them to the callback on the main thread.
     * Always returns a (possibly default) profile, never null.
     */
    public void getAsync(UUID uuid, String name, Consumer<PlayerStats> callback) {
        PlayerStats cached = cache.get(uuid);
        if (cached != null) {
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(cached));
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerStats stats = query(uuid);
            PlayerStats result = stats != null ? stats : new PlayerStats(uuid, name);
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
        });
    }

    /** Asynchronously fetches the top players ordered by the given column. */
    public void topAsync(String column, int limit, Consumer<List<PlayerStats>> callback) {
        // ORDER BY cannot take a bound parameter, so the column is mapped to fixed names. Null or
        // unknown input ranks by wins.
        String col = switch (column == null ? "" : column.toLowerCase()) {
            case "kills" -> "kills";
            case "deaths" -> "deaths";
            case "games" -> "games";
            case "xp", "level" -> "xp";
            case "gulag" -> "gulag_wins";
            case "winstreak" -> "winstreak";
            case "damage" -> "damage_dealt";
            default -> "wins";
        };
        if (!enabled || connection == null) {
            // The callback still runs on the main thread, with an empty list.
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(new ArrayList<>()));
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<PlayerStats> list = new ArrayList<>();
            synchronized (this) {
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT * FROM br_stats ORDER BY " + col + " DESC LIMIT ?")) {
                    // The limit is bound as given, without a range check.
                    ps.setInt(1, limit);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            list.add(readRow(rs));
                        }
                    }
                } catch (SQLException ex) {
                    plugin.getLogger().warning("Failed to read leaderboard: " + ex.getMessage());
                }
            }
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(list));
        });
    }

    private PlayerStats query(UUID uuid) {
        synchronized (this) {
            // Checked under the lock, so a shutdown cannot null the connection in between.
            if (connection == null) {
                return null;
            }
            // Runs on the async thread that calls it, and holds the lock for the whole read.
            try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM br_stats WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return readRow(rs);
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to read stats: " + ex.getMessage());
            }
            return null;
        }
    }

    private PlayerStats readRow(ResultSet rs) throws SQLException {
        PlayerStats s = new PlayerStats(UUID.fromString(rs.getString("uuid")),
                rs.getString("name"),
                rs.getInt("wins"), rs.getInt("kills"), rs.getInt("deaths"), rs.getInt("games"));
        // progression columns may be absent on a very old schema if the ALTER failed
        s.setXp(safeInt(rs, "xp"));
        s.setCoins(safeInt(rs, "coins"));
        // Blank input and blank entries are skipped, so an empty column yields no cosmetics.
        String cosmetics = safeString(rs, "cosmetics");
        if (cosmetics != null && !cosmetics.isBlank()) {
            for (String c : cosmetics.split(",")) {
                if (!c.isBlank()) {
                    s.getCosmetics().add(c);
                }
            }
        }
        s.setTrail(safeString(rs, "trail"));
        s.setKillEffect(safeString(rs, "kill_effect"));
        s.setVictoryEffect(safeString(rs, "victory_effect"));
        s.setGulagWins(safeInt(rs, "gulag_wins"));
        s.setWinstreak(safeInt(rs, "winstreak"));
        s.setBestPlacement(safeInt(rs, "best_placement"));
        s.setDamageDealt(safeInt(rs, "damage_dealt"));
        return s;
    }

    /**
     * A column the row lacks reads as 0. safeString returns null in the same case.
     */
    private int safeInt(ResultSet rs, String col) {
        try {
            return rs.getInt(col);
        } catch (SQLException ex) {
            return 0;
        }
    }

    private String safeString(ResultSet rs, String col) {
        try {
            return rs.getString(col);
        } catch (SQLException ex) {
            return null;
        }
    }
}
