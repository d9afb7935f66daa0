package it.mrt.battleroyale.tab;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Glow per-viewer intercettando il pacchetto di metadati (ProtocolLib).
 * Implementato da {@link GlowManager}.
 */
public interface GlowController {

    /** Glow visibile solo ai viewer indicati (es. il proprio team). */
    void setGlow(Player entity, Collection<UUID> allowedViewers);

    /** Glow visibile a tutti. */
    void setGlowAll(Player entity);

    /** Rimuove ogni glow (per la entity). */
    void clearGlow(Player entity);
}
