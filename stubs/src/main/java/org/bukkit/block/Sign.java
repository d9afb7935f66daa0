// Stand-in for Bukkit's Sign: the four text lines, kept by the world per position.
package org.bukkit.block;

public class Sign extends BlockState {

    public Sign(Block block) {
        super(block);
    }

    public String getLine(int index) {
        return lines()[index];
    }

    public void setLine(int index, String line) {
        lines()[index] = line;
    }


    private String[] lines() {
        Block b = getBlock();
        return b.getWorld().signAt(b.getX(), b.getY(), b.getZ());
    }
}
