// Stand-in for Bukkit's Block: a position in a World; reads and writes the world's block there.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** No physics in the stand-in, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        world.setTypeAt(x, y, z, type);
    }

    /** A Container for chests and barrels, a Sign for signs, a plain BlockState otherwise. */
    public BlockState getState() {
        Material type = getType();
        if (World.isContainer(type)) return new Container(this);
        if (type.name().endsWith("_SIGN")) return new Sign(this);
        return new BlockState(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
