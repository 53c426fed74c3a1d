// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot: the hand an item was used from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
