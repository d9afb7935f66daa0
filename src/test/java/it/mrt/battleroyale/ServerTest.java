package it.mrt.battleroyale;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Out;

/**
 * Starts the stand-in server in a temporary folder and loads the plugin as the host does
 * (plugin.yml on the test class path, main class, onEnable), then drives it with console lines.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected Host host;
    protected BattleRoyalePlugin plugin;

    @BeforeEach
    void startServer() {
        host = Host.start(dir.toFile());
        plugin = (BattleRoyalePlugin) host.loadPlugin(getClass().getClassLoader(), new File(dir.toFile(), "plugins/BattleRoyale"));
        Out.take();
    }

    /** Stops the server and starts it again in the same folder. */
    protected void restart() {
        host.stop();
        startServer();
    }

    @AfterEach
    void stopServer() {
        host.stop();
    }

    /** Runs the console lines and gives back everything printed meanwhile. */
    protected String run(String... lines) {
        for (String line : lines) host.run(line);
        return Out.take();
    }

    protected Player player(String name) {
        return host.getPlayerExact(name);
    }
}
