// Stand-in for Bukkit's WorldBorder: centre, size (with the last animation asked for), damage and warning settings.
package org.bukkit;

public class WorldBorder {

    private double centerX;
    private double centerZ;
    private double size = 59_999_968.0;
    private double fromSize = size;
    private long seconds;
    private double damageAmount = 0.2;
    private double damageBuffer = 5.0;
    private int warningTime = 15;
    private int warningDistance = 5;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double newSize) {
        setSize(newSize, 0);
    }

    /** Animates from the current size to newSize over the given seconds (the client draws it). */
    public void setSize(double newSize, long seconds) {
        this.fromSize = this.size;
        this.size = newSize;
        this.seconds = seconds;
    }

    public double getSize() {
        return size;
    }

    public void setDamageAmount(double damage) {
        damageAmount = damage;
    }

    public void setDamageBuffer(double blocks) {
        damageBuffer = blocks;
    }

    public void setWarningTime(int seconds) {
        warningTime = seconds;
    }

    public void setWarningDistance(int distance) {
        warningDistance = distance;
    }

    @Override
    public String toString() {
        String anim = seconds > 0 ? " (from " + fromSize + " over " + seconds + "s)" : "";
        return "center " + centerX + ", " + centerZ + " size " + size + anim + ", damage " + damageAmount
                + " buffer " + damageBuffer + ", warning " + warningTime + "s/" + warningDistance;
    }
}
