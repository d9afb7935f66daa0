// Stand-in for PlaceholderAPI's PlaceholderExpansion: answers %<identifier>_<params>% placeholders
// once registered (console `papi <player> <text>` replaces them).
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.Host;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value for the params after "<identifier>_", or null when unknown (text left as written). */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers it; false when another expansion already has the identifier. */
    public boolean register() {
        return Host.get().expansions.putIfAbsent(getIdentifier().toLowerCase(), this) == null;
    }
}
