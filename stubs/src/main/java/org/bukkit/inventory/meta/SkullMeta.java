// Stand-in for Bukkit's SkullMeta: the player a head belongs to.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

/**
 * A class here, whereas Bukkit's SkullMeta is an interface that the server implements.
 */
public class SkullMeta extends ItemMeta {

    private UUID owner;
    private String ownerName;

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getUniqueId();
        ownerName = player == null ? null : player.getName();
        return true;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) {
            map.put("skull-owner", owner.toString());
            map.put("skull-owner-name", ownerName);
        }
        return map;
    }

    @Override
    public boolean read(Map<String, ?> map) {
        if (map.get("skull-owner") != null) {
            owner = UUID.fromString(String.valueOf(map.get("skull-owner")));
            ownerName = (String) map.get("skull-owner-name");
        }
        return super.read(map);
    }
}
