/*
 * Works out how many item frames a map placement costs a player, then moves those frames in and
 * out of the player's inventory. shouldCharge and required decide whether the player pays and how
 * much. has checks the inventory for that many frames, take removes them, and refund gives them
 * back, dropping at the player's location any frames that no longer fit.
 */
package me.rique.ruinedimage;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The item frames a survival placement costs. */
public final class InventoryCost {
    private InventoryCost() {
    }

    public static boolean shouldCharge(Player player, PluginSettings settings) {
        return settings.survivalCostEnabled()
                && (player.getGameMode() != GameMode.CREATIVE || settings.chargeCreative());
    }

    /**
     * The cost grows with the tile count: for example, 6 tiles at 2 frames per map cost 12 frames.
     */
    public static Cost required(int tileCount, PluginSettings settings) {
        return new Cost(tileCount * settings.itemFramesPerMap());
    }

    public static boolean has(Player player, Cost cost) {
        return player.getInventory().containsAtLeast(new ItemStack(Material.ITEM_FRAME), cost.itemFrames());
    }

    public static void take(Player player, Cost cost) {
        player.getInventory().removeItem(cost.items());
    }

    public static void refund(Player player, Cost cost) {
        for (ItemStack leftover : player.getInventory().addItem(cost.items()).values()) {
            player.getWorld().dropItem(player.getLocation(), leftover);
        }
    }

    public record Cost(int itemFrames) {
        public String describe() {
            return itemFrames + (itemFrames == 1 ? " item frame" : " item frames");
        }

        private ItemStack items() {
            return new ItemStack(Material.ITEM_FRAME, itemFrames);
        }
    }
}
