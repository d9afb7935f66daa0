// Stand-in for Bukkit's PlayerRespawnEvent: where a dead player comes back; the host teleports the
// player to getRespawnLocation() after the handlers.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {

    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        super(player);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(Location location) {
        this.respawnLocation = location;
    }
}
