// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 36 slots of stacks of up to 64.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public final class PlayerInventory {
    /**
     * Only the 36 storage slots exist here, without the armor and off-hand slots that Paper's
     * player inventory has.
     */
    private static final int SIZE = 36;
    /**
     * Every item stacks to 64 here, where Paper uses each material's own maximum stack size.
     */
    private static final int MAX_STACK = 64;

    private final ItemStack[] slots = new ItemStack[SIZE];

    public boolean containsAtLeast(ItemStack item, int amount) {
        int found = 0;
        for (ItemStack slot : slots) {
            if (slot != null && slot.isSimilar(item)) {
                found += slot.getAmount();
            }
        }
        return found >= amount;
    }

    /** Adds the items, topping up similar stacks first; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            for (int i = 0; i < SIZE && remaining > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(items[index])) {
                    int moved = Math.max(0, Math.min(remaining, MAX_STACK - slots[i].getAmount()));
                    slots[i].setAmount(slots[i].getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int i = 0; i < SIZE && remaining > 0; i++) {
                if (slots[i] == null) {
                    slots[i] = items[index].clone();
                    slots[i].setAmount(Math.min(remaining, MAX_STACK));
                    remaining -= slots[i].getAmount();
                }
            }
            putLeftover(leftover, index, items[index], remaining);
        }
        return leftover;
    }

    /** Takes the items' amounts from similar stacks; returns what was not found, by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            for (int i = 0; i < SIZE && remaining > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(items[index])) {
                    int taken = Math.min(remaining, slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() - taken);
                    remaining -= taken;
                    if (slots[i].getAmount() == 0) {
                        slots[i] = null;
                    }
                }
            }
            putLeftover(leftover, index, items[index], remaining);
        }
        return leftover;
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    private static void putLeftover(HashMap<Integer, ItemStack> leftover, int index, ItemStack item, int remaining) {
        if (remaining > 0) {
            ItemStack rest = item.clone();
            rest.setAmount(remaining);
            leftover.put(index, rest);
        }
    }
}
