// Stand-in for Bukkit's BlockBreakEvent: a player breaks a block; the host turns it to air unless
// cancelled.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent {

    public BlockBreakEvent(Block block, Player player) {
        super(block, player);
    }
}
