// Stand-in for the Paper server API: a player's 36 slots, slot 0 held in the main hand, and the
// off hand. The hand getters hand out the live stack, so changing its amount changes the slot.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];
    private ItemStack offHand;

    public ItemStack getItemInMainHand() {
        return contents[0] == null ? new ItemStack(Material.AIR) : contents[0];
    }

    public void setItemInMainHand(ItemStack item) {
        contents[0] = item;
    }

    public ItemStack getItemInOffHand() {
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    /**
     * Puts a copy of each item into the first empty slot and hands back, by argument index, the
     * items that found no slot.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        next:
        for (int i = 0; i < items.length; i++) {
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] == null || contents[slot].getType() == Material.AIR) {
                    contents[slot] = items[i].clone();
                    continue next;
                }
            }
            leftover.put(i, items[i]);
        }
        return leftover;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }
}
