// Stand-in for Paper's org.bukkit.entity.ItemFrame: holds a copy of one item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ItemFrame extends Hanging {
    private ItemStack item = new ItemStack(Material.AIR);

    public ItemFrame(Location location) {
        super(location);
    }

    public ItemStack getItem() {
        return item.clone();
    }

    public void setItem(ItemStack item, boolean playSound) {
        this.item = item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    /** The stand-in draws no frames, so visibility is not kept. */
    public void setVisible(boolean visible) {
    }

    /** Nothing in the stand-in turns or moves frames, so the fixed flag is not kept. */
    public void setFixed(boolean fixed) {
    }

    /** Nothing drops in the stand-in world, so the chance is not kept. */
    public void setItemDropChance(float chance) {
    }
}
