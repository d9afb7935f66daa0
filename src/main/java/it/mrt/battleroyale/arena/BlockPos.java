package it.mrt.battleroyale.arena;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * A block position without a world (chests, airdrops, geysers), resolved in the live copy of the
 * arena with {@link #toBlock(World)}.
 */
public record BlockPos(int x, int y, int z) {

    /** The block containing the location, so (10.7, 64.2, -0.5) gives (10, 64, -1). */
    public static BlockPos of(Location loc) {
        return new BlockPos(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public Block toBlock(World world) {
        return world.getBlockAt(x, y, z);
    }

    /** Squared distance in blocks. */
    public long distanceSq(BlockPos other) {
        long dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** "x,y,z", without '|' like {@link Pos#serialize()}. */
    public String serialize() {
        return x + "," + y + "," + z;
    }

    /** Parses {@link #serialize()} output; null when the text cannot be read. */
    public static BlockPos deserialize(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        if (p.length != 3) return null;
        try {
            return new BlockPos(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
