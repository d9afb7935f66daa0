package it.mrt.battleroyale.config;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.util.Text;

import java.io.File;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads messages.yml and serves MiniMessage-formatted lines.
 *
 * <p>Messages are addressed by dot path (e.g. {@code "game.eliminated"}). The {@code prefix} key
 * is handed to {@link Text} as the message prefix.</p>
 */
public class Messages {

    private final BattleRoyalePlugin plugin;
    private FileConfiguration cfg;

    public Messages(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.cfg = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        // Read from the merged settings, so the ConfigManager must already be built and loaded; a
        // missing key means small caps on.
        Text.setSmallCaps(plugin.configManager().config().getBoolean("messages.smallcaps", true));
        // The prefix is read from messages.yml; a missing key means an empty prefix.
        Text.setPrefix(cfg.getString("prefix", ""));
    }

    /** Returns the raw MiniMessage template for a key (without resolving placeholders). */
    public String raw(String path) {
        // A missing key renders as red text naming the path, so gaps show up in game instead of
        // sending nothing.
        return cfg.getString(path, "<red>missing message: " + path + "</red>");
    }

    /** Renders a message with optional extra placeholder resolvers (e.g. {@code Placeholder.unparsed(...)}). */
    public Component component(String path, TagResolver... resolvers) {
        return Text.mm(raw(path), resolvers);
    }

    /** Sends a message to an audience; empty messages are not sent. */
    public void send(Audience audience, String path, TagResolver... resolvers) {
        String s = raw(path);
        // Setting a message to an empty string in messages.yml silences it.
        if (s == null || s.isEmpty()) return;
        audience.sendMessage(Text.mm(s, resolvers));
    }
}
