// Stand-in for ProtocolLib's PacketAdapter: a plugin's listener for outgoing packets of some types.
package com.comphenix.protocol.events;

import java.util.List;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {

    private final Plugin plugin;
    private final ListenerPriority priority;
    private final List<PacketType> types;

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        this.types = List.of(types);
    }

    /**
     * Does nothing here; ProtocolLib's own adapter throws IllegalStateException unless this is
     * overridden.
     */
    public void onPacketSending(PacketEvent event) {
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public List<PacketType> getTypes() {
        return types;
    }
}
