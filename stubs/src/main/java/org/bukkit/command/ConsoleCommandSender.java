// Stand-in for Bukkit's ConsoleCommandSender: the server console; what it receives is printed as
// "[console] <plain text>"; it has every permission.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;

import standin.Out;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        Out.line("[console] " + ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        Out.line("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
