// Stand-in for Bukkit's Vector: a mutable 3D vector (velocities and directions).
package org.bukkit.util;

public class Vector {

    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    @Override
    public String toString() {
        // Two decimals with spaces here; Bukkit's toString joins the full values with bare commas.
        return String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", x, y, z);
    }
}
