// Stand-in for Bukkit's PlayerDeathEvent: a player died; getDrops() is the inventory that falls,
// and the host prints the death message that is left after the handlers (none when null).
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {

    private final Player player;
    private final List<ItemStack> drops;
    private Component deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, Component deathMessage) {
        this.player = player;
        this.drops = drops;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component message) {
        this.deathMessage = message;
    }
}
