// Stand-in for Bukkit's EntityToggleGlideEvent: an entity starts or stops gliding; the host changes
// the gliding flag unless cancelled.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityToggleGlideEvent extends Event implements Cancellable {

    private final Entity entity;
    private final boolean gliding;
    private boolean cancelled;

    public EntityToggleGlideEvent(Entity entity, boolean gliding) {
        this.entity = entity;
        this.gliding = gliding;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isGliding() {
        return gliding;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
