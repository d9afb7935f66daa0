package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.game.GameState;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;

/** Helpers shared by the rule tests: settings edited as an admin does, arena lobbies and matches. */
abstract class RulesBase extends ServerTest {

    @BeforeEach
    void plainLetters() {
        configure("config.yml", "messages.smallcaps", false);
    }

    /** Sets path/value pairs in a data-folder file, then runs /br reload. */
    protected void configure(String file, Object... pathsAndValues) {
        File f = new File(plugin.getDataFolder(), file);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        for (int i = 0; i < pathsAndValues.length; i += 2) yml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        try {
            yml.save(f);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        run("console: br reload");
    }

    /** The Vortice template world, then each player online and joined to the arena. */
    protected void lobby(String arena, String... names) {
        run("world Vortice");
        for (String n : names) run("join " + n, n + ": /br join " + arena);
    }

    /** /br start, then seconds until the match is released. */
    protected void start(String arena) {
        run("console: br start " + arena);
        for (int s = 0; s < 40 && game(arena).getState() != GameState.ACTIVE; s++) seconds(1);
        assertEquals(GameState.ACTIVE, game(arena).getState());
    }

    /** Picks a team in the team menu of the arena lobby (hotbar slot 4). */
    protected String choose(String name, int team) {
        return run("hold " + name + " 4", "use " + name + " right", "click " + name + " " + team, "close " + name);
    }

    /** Teleports the player onto the ground of the arena's match world. */
    protected void tp(String arena, String name, double x, double z) {
        run("tp " + name + " " + game(arena).getWorld().getName() + " " + x + " 64 " + z);
    }

    protected String seconds(int n) {
        return run("tick " + 20 * n);
    }

    protected Game game(String arena) {
        return plugin.gameManager().get(arena);
    }

    protected UUID id(String name) {
        return host.known(name).getUniqueId();
    }
}
