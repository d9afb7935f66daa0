// Stand-in for Bukkit's BlockPlaceEvent: a player placed a block (already set); the host puts the
// old block back when cancelled.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {

    public BlockPlaceEvent(Block block, Player player) {
        super(block, player);
    }
}
