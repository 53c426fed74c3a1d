// Stand-in for Paper's org.bukkit.event.hanging.HangingPlaceEvent.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class HangingPlaceEvent extends CancellableEvent {
    private final Hanging hanging;

    /**
     * All arguments except the entity are dropped, unlike Paper.
     */
    public HangingPlaceEvent(Hanging hanging, Player player, Block block, BlockFace blockFace, EquipmentSlot hand,
            ItemStack itemStack) {
        this.hanging = hanging;
    }

    public Hanging getEntity() {
        return hanging;
    }
}
