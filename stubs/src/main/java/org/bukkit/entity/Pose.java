// Stand-in for Bukkit's Pose.
package org.bukkit.entity;

public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SNEAKING, DYING }
