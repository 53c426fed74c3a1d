// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: persistent data and the hide-tooltip flag.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private PersistentDataContainer persistentData = new PersistentDataContainer();
    private boolean hideTooltip;

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    public void setHideTooltip(boolean hideTooltip) {
        this.hideTooltip = hideTooltip;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.persistentData = persistentData.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && hideTooltip == ((ItemMeta) other).hideTooltip
                && persistentData.equals(((ItemMeta) other).persistentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hideTooltip, persistentData);
    }
}
