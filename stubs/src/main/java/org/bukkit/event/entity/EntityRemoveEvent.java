// Stand-in for Paper's org.bukkit.event.entity.EntityRemoveEvent: fired when an entity leaves its world.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public final class EntityRemoveEvent extends Event {
    private final Entity entity;
    private final Cause cause;

    public EntityRemoveEvent(Entity entity, Cause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Entity getEntity() {
        return entity;
    }

    public Cause getCause() {
        return cause;
    }

    /**
     * Only three of Paper's removal causes are defined here.
     */
    public enum Cause {
        DROP,
        PLUGIN,
        UNLOAD
    }
}
