// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/** A sign hanging on the side of a block; it faces away from the block it hangs on. */
public class WallSign extends BlockData {
    private BlockFace facing = BlockFace.NORTH;

    public BlockFace getFacing() { return facing; }

    public void setFacing(BlockFace facing) { this.facing = facing; }
}
