// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.inventory;

import org.bukkit.Material;

/** The player's own 36 slots; slot 0 is the one held in the main hand. */
public class PlayerInventory extends Inventory {
    /**
     * Bukkit's also holds armor and off-hand.
     */
    public PlayerInventory() { super(36, "Crafting", null); }

    /** The held item, or an AIR stack for an empty hand. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
}
