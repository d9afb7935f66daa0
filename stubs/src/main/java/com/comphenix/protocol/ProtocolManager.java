// Stand-in for ProtocolLib's ProtocolManager: the packet listeners; the host passes every packet it
// sends to a player through the listeners of its type (LOWEST to MONITOR, then in adding order).
package com.comphenix.protocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;

import standin.Out;

public class ProtocolManager {

    private final List<PacketAdapter> listeners = new ArrayList<>();

    public synchronized void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketAdapter::getPriority));
    }

    /** Host side: the packet as the receiver gets it after the listeners, or null when cancelled. */
    public PacketContainer sending(Player receiver, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, receiver);
        List<PacketAdapter> matching;
        synchronized (this) {
            matching = new ArrayList<>(listeners);
        }
        for (PacketAdapter l : matching) {
            if (!l.getTypes().contains(packet.getType())) continue;
            try {
                l.onPacketSending(event);
            } catch (Throwable ex) {
                Out.line("[SEVERE] [ProtocolLib] Packet listener of " + l.getPlugin().getName() + " failed: " + ex);
                ex.printStackTrace();
            }
        }
        return event.isCancelled() ? null : event.getPacket();
    }
}
