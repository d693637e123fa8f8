// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;

/** Slots of item stacks; an empty slot holds null. */
public class Inventory {
    private final ItemStack[] slots;
    private final String title;
    private final InventoryHolder holder;

    public Inventory(int size, String title, InventoryHolder holder) {
        this.slots = new ItemStack[size];
        this.title = title;
        this.holder = holder;
    }

    public int getSize() { return slots.length; }

    /** The title a view of this inventory shows. */
    public String getTitle() { return title; }

    public InventoryHolder getHolder() { return holder; }

    public ItemStack getItem(int index) { return slots[index]; }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public ItemStack[] getContents() { return slots.clone(); }

    public void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        // Items beyond the size are dropped silently; Bukkit throws IllegalArgumentException when
        // given too many.
        for (int i = 0; i < Math.min(items.length, slots.length); i++) setItem(i, items[i]);
    }

    public void clear() { Arrays.fill(slots, null); }

    /**
     * Adds the stacks, first onto similar stacks below their maximum, then into empty slots. What
     * does not fit is returned, keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i])) {
                    int moved = Math.min(rest, slots[s].getMaxStackSize() - slots[s].getAmount());
                    if (moved > 0) {
                        slots[s].setAmount(slots[s].getAmount() + moved);
                        rest -= moved;
                    }
                }
            }
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (slots[s] == null) {
                    int moved = Math.min(rest, items[i].getMaxStackSize());
                    slots[s] = items[i].clone();
                    slots[s].setAmount(moved);
                    rest -= moved;
                }
            }
            putRest(leftover, i, items[i], rest);
        }
        return leftover;
    }

    /** Takes the given amounts of similar stacks out; what could not be found is returned. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i])) {
                    int taken = Math.min(rest, slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() - taken);
                    if (slots[s].getAmount() == 0) slots[s] = null;
                    rest -= taken;
                }
            }
            putRest(leftover, i, items[i], rest);
        }
        return leftover;
    }

    private static void putRest(HashMap<Integer, ItemStack> leftover, int index, ItemStack item, int rest) {
        if (rest <= 0) return;
        ItemStack left = item.clone();
        left.setAmount(rest);
        leftover.put(index, left);
    }
}
