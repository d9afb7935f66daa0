// Stand-in for Bukkit's Event: the base of every event passed through PluginManager.callEvent.
// The stand-in's bus finds handlers by the event's class, so the handler list is only kept for the
// plugin's own events to return.
package org.bukkit.event;

public abstract class Event {

    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
