package it.mrt.battleroyale.tab;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import it.mrt.battleroyale.BattleRoyalePlugin;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Glow per-viewer intercettando il pacchetto di metadati con ProtocolLib: sul
 * byte dei flag (indice 0) rimuoviamo il bit 0x40 (GLOWING) per i viewer non
 * autorizzati. Così ogni giocatore vede l'outline del proprio team (del colore
 * del team, via la squadra scoreboard) e nient'altro, con un'unica entity a
 * {@code glowing=true}.
 */
public class GlowManager implements GlowController, Listener {

    /**
     * Bit of the entity flags byte (metadata index 0) that the client renders as the outline.
     */
    private static final int GLOWING_FLAG = 0x40;
    /** Audience "tutti" (es. player atterrato). */
    private static final Set<UUID> ALL = Set.of();

    private final BattleRoyalePlugin plugin;
    /** entityId -> viewer che la vedono glowante (ALL = tutti). */
    private final ConcurrentHashMap<Integer, Set<UUID>> viewers = new ConcurrentHashMap<>();

    public GlowManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        register();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the audience of a player who leaves, so later metadata packets for that entity id
        // are no longer rewritten.
        viewers.remove(event.getPlayer().getEntityId());
    }

    // ---- intercettazione pacchetti ----

    private void register() {
        ProtocolManager pm = ProtocolLibrary.getProtocolManager();
        pm.addPacketListener(new PacketAdapter(plugin, ListenerPriority.HIGH, PacketType.Play.Server.ENTITY_METADATA) {
            @Override
            public void onPacketSending(PacketEvent event) {
                handle(event);
            }
        });
    }

    private void handle(PacketEvent event) {
        PacketContainer packet = event.getPacket();
        // The first integer field is the id of the entity the metadata describes. It is the key
        // used in viewers.
        int entityId = packet.getIntegers().read(0);
        Set<UUID> allowed = viewers.get(entityId);
        if (allowed == null) return; // entity non gestita

        Player receiver = event.getPlayer();
        if (receiver == null) return;
        // This runs once per receiver, so each player gets their own answer from the same
        // audience.
        boolean see = allowed == ALL || allowed.contains(receiver.getUniqueId());

        List<WrappedDataValue> values;
        try {
            values = packet.getDataValueCollectionModifier().read(0);
        } catch (Exception ex) {
            return; // pacchetto senza lista di data value leggibile
        }
        if (values == null || values.isEmpty()) return;

        for (int i = 0; i < values.size(); i++) {
            WrappedDataValue wdv = values.get(i);
            if (wdv.getIndex() == 0 && wdv.getValue() instanceof Byte b) {
                // The flag is forced both ways. Allowed viewers see the outline even in a packet
                // that carries it off (for example during refresh), and everyone else never sees
                // it.
                byte nb = see ? (byte) (b.byteValue() | GLOWING_FLAG)
                        : (byte) (b.byteValue() & ~GLOWING_FLAG);
                // When the byte already matches, the packet is sent unchanged and no clone is
                // made.
                if (nb != b.byteValue()) {
                    // The rewrite goes into a deep copy. The original packet object may also go to
                    // other receivers, and changing it would leak this receiver's view to them.
                    PacketContainer clone = packet.deepClone();
                    List<WrappedDataValue> cloned = clone.getDataValueCollectionModifier().read(0);
                    cloned.set(i, new WrappedDataValue(0, wdv.getSerializer(), nb));
                    clone.getDataValueCollectionModifier().write(0, cloned);
                    event.setPacket(clone);
                }
                // Only the first index-0 entry is handled.
                break;
            }
        }
    }

    // ---- API ----

    @Override
    public void setGlow(Player entity, Collection<UUID> allowedViewers) {
        // Copied into a concurrent set because handle reads it from the packet-sending path.
        Set<UUID> set = ConcurrentHashMap.newKeySet();
        set.addAll(allowedViewers);
        applyAudience(entity, set);
    }

    @Override
    public void setGlowAll(Player entity) {
        applyAudience(entity, ALL);
    }

    @Override
    public void clearGlow(Player entity) {
        // Remove before setGlowing(false). While the entry exists, handle would turn the outgoing
        // "off" packet back on for allowed viewers.
        Set<UUID> removed = viewers.remove(entity.getEntityId());
        entity.setGlowing(false); // il client pulisce l'outline
        if (removed != null) plugin.debug("GLOW clear " + entity.getName() + " (eid=" + entity.getEntityId() + ")");
    }

    private void applyAudience(Player entity, Set<UUID> audience) {
        Set<UUID> previous = viewers.put(entity.getEntityId(), audience);
        if (plugin.isDebug()) {
            plugin.debug("GLOW set " + entity.getName() + " (eid=" + entity.getEntityId() + ") audience="
                    + describe(audience) + " | wasGlowing=" + entity.isGlowing()
                    + (sameAudience(previous, audience) ? "" : " | audience CHANGED -> refresh"));
        }
        // If the entity is not glowing yet, setGlowing(true) sends the metadata itself. If it
        // already is, the flag does not change, so a resend has to be forced.
        if (!entity.isGlowing()) {
            entity.setGlowing(true);
        } else if (!sameAudience(previous, audience)) {
            // Outline invariato ma l'audience è cambiato (es. ora + downed):
            // rimanda i metadati togliendo/rimettendo il flag per forzare il re-send.
            refresh(entity);
        }
    }

    private String describe(Set<UUID> audience) {
        if (audience == ALL) return "ALL";
        StringBuilder sb = new StringBuilder("[");
        for (UUID id : audience) {
            org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayer(id);
            if (sb.length() > 1) sb.append(", ");
            sb.append(p != null ? p.getName() : id.toString().substring(0, 8));
        }
        return sb.append(']').toString();
    }

    private boolean sameAudience(Set<UUID> a, Set<UUID> b) {
        if (a == b) return true;                  // stesso set o entrambi ALL
        // A missing previous entry never equals a new audience. ALL matches only ALL, caught by
        // the identity check above.
        if (a == null || a == ALL || b == ALL) return false;
        return a.equals(b);
    }

    /** Forza il client a ricevere di nuovo i metadati (outline invariato, viewer cambiati). */
    private void refresh(Player entity) {
        // Both toggles send metadata, which handle filters per receiver. The second one waits a
        // tick and is skipped if the player went offline or the glow was cleared meanwhile.
        entity.setGlowing(false);
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            if (entity.isOnline() && viewers.containsKey(entity.getEntityId())) {
                entity.setGlowing(true);
            }
        });
    }
}
