// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

/** A view of a block taken when getState() was called. */
public class BlockState {
    protected final Block block;
    private final BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Block getBlock() { return block; }

    public Location getLocation() { return block.getLocation(); }

    public BlockData getBlockData() { return data.clone(); }

    /** Writes the state back to its block. */
    public boolean update() { return true; }
}
