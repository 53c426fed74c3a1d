// Stand-in for Paper's io.papermc.paper.event.player.PlayerTrackEntityEvent: a player starts seeing an entity.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public final class PlayerTrackEntityEvent extends CancellableEvent {
    private final Player player;
    private final Entity entity;

    public PlayerTrackEntityEvent(Player player, Entity entity) {
        this.player = player;
        this.entity = entity;
    }

    public Player getPlayer() {
        return player;
    }

    public Entity getEntity() {
        return entity;
    }
}
