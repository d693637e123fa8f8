// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Fired when a block such as a hopper moves an item from one inventory into another. */
public class InventoryMoveItemEvent extends CancellableEvent {
    private final ItemStack item;
    private final Inventory destination;

    /**
     * Drops source, which Bukkit returns from getSource.
     */
    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination) {
        this.item = item;
        this.destination = destination;
    }

    public ItemStack getItem() { return item; }

    public Inventory getDestination() { return destination; }
}
