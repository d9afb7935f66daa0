// Stand-in for Bukkit's HandlerList: the stand-in's bus (PluginManager) keeps the handlers itself,
// so an event class's list holds nothing.
package org.bukkit.event;

public class HandlerList {
}
