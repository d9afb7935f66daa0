// Stand-in for Bukkit's CommandSender (an Adventure Audience, as Paper's is): who runs a command.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
