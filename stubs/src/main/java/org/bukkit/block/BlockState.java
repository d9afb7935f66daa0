// Stand-in for Bukkit's BlockState: the state of a block (here read live from the world).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class BlockState {

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return block.getType();
    }

    public Location getLocation() {
        return block.getLocation();
    }
}
