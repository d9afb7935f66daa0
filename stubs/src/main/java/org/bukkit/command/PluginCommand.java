// Stand-in for Bukkit's PluginCommand: a command a plugin declares in plugin.yml, run by its
// executor; an executor returning false sends the usage.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Runs the command: the executor, then the usage if it returned false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage(Component.text("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled."));
            return true;
        }
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            if (getUsage() != null && !getUsage().isEmpty()) {
                for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(Component.text(line));
            }
            return false;
        }
        return true;
    }
}
