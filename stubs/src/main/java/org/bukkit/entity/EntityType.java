// Stand-in for Bukkit's EntityType: the kinds of entity the stand-in has.
package org.bukkit.entity;

public enum EntityType { PLAYER, ARROW, FIREWORK_ROCKET, ITEM }
