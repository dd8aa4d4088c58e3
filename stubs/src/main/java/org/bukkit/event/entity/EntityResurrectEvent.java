// Stand-in for the Paper server API: an entity is about to be saved by a totem of undying.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityResurrectEvent extends Event {
    private final Entity entity;
    private boolean cancelled;

    public EntityResurrectEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
