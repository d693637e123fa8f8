// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two chests side by side. The stand-in's worlds do not join chests, so none is ever made. */
public class DoubleChest implements InventoryHolder {
    private final Chest left;
    private final Chest right;

    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() { return left; }

    public InventoryHolder getRightSide() { return right; }

    /**
     * Only the left chest's 27 slots; Bukkit gives both halves as one 54-slot inventory.
     */
    @Override
    public Inventory getInventory() { return left.getInventory(); }
}
