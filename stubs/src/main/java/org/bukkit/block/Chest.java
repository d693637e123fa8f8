// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A chest; its inventory is the one its block keeps. */
public class Chest extends BlockState implements InventoryHolder {
    public Chest(Block block) { super(block); }

    @Override
    public Inventory getInventory() { return block.inventory(); }
}
