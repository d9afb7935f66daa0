package it.mrt.battleroyale.arena;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A precise position with facing, without a world: arenas store positions relative to their
 * template and resolve them in the live copy with {@link #toLocation(World)}.
 */
public record Pos(double x, double y, double z, float yaw, float pitch) {

    public static Pos of(Location loc) {
        return new Pos(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * "x,y,z,yaw,pitch". Arena joins gulag pairs with '|', so the text must never contain one.
     */
    public String serialize() {
        return x + "," + y + "," + z + "," + yaw + "," + pitch;
    }

    /** Parses {@link #serialize()} output; null when the text cannot be read. */
    public static Pos deserialize(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        if (p.length != 5) return null;
        try {
            return new Pos(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                    Float.parseFloat(p[3]), Float.parseFloat(p[4]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
