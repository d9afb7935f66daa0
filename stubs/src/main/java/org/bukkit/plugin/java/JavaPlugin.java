// Stand-in for Bukkit's JavaPlugin: a plugin's main class. The host builds it with create(), which
// hands the new instance its description, data folder (plugins/<name>/) and class loader (its jar,
// or the test class path); resources come from that loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.Host;
import standin.Out;

public class JavaPlugin implements Plugin {

    private static PluginDescriptionFile nextDescription;
    private static File nextFolder;
    private static ClassLoader nextLoader;

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final ClassLoader loader;
    private final Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * The description, folder and loader come from the static fields create() fills, so a plugin
     * built any other way has a null description and fails with NullPointerException at getName;
     * Bukkit's constructor instead throws IllegalStateException when the class is not loaded by
     * its plugin class loader.
     */
    public JavaPlugin() {
        this.description = nextDescription;
        this.dataFolder = nextFolder;
        this.loader = nextLoader;
        String name = description.getName();
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                Out.line("[" + r.getLevel() + "] [" + name + "] " + new SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Host side: builds a plugin's main class (or a bare JavaPlugin for a stand-in plugin). */
    public static synchronized JavaPlugin create(Class<? extends JavaPlugin> main, PluginDescriptionFile description,
                                                 File dataFolder, ClassLoader loader) throws ReflectiveOperationException {
        nextDescription = description;
        nextFolder = dataFolder;
        nextLoader = loader;
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            nextDescription = null;
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Host side: enables (onEnable) or disables (onDisable) the plugin. */
    public final void setEnabled(boolean enabled) {
        // Public here so the host can call it; Bukkit's setEnabled is protected and driven by its
        // plugin loader.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return Host.get();
    }

    /**
     * Looks the name up exactly as given and keeps it only if this plugin owns it; Bukkit's
     * lower-cases the name and, failing that, also tries "pluginname:name" before the same owner
     * check.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = Host.get().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), ex);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public InputStream getResource(String name) {
        URL url = loader.getResource(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** Copies a resource of the jar into the data folder; throws when the jar lacks it. */
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        path = path.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
        File out = new File(dataFolder, path);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }
}
