// Stand-in for Paper's org.bukkit.entity.Entity: an entity of the stand-in world with a UUID and persistent data.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    protected final Location location;
    private boolean valid = true;

    protected Entity(Location location) {
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public Chunk getChunk() {
        return getWorld().getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        remove(EntityRemoveEvent.Cause.PLUGIN);
    }

    /** Takes the entity out of its world and fires EntityRemoveEvent with the cause. */
    public void remove(EntityRemoveEvent.Cause cause) {
        if (!valid) {
            return;
        }
        valid = false;
        getWorld().removeEntity(this);
        new EntityRemoveEvent(this, cause).callEvent();
    }
}
