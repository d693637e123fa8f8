// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.block;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

/** One block of a world. A chest block keeps its inventory and a sign block its four lines. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockData data = Material.AIR.createBlockData();
    private Inventory inventory;
    private String[] lines;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return type; }

    /** Places a new block of this type; what the old block held is gone. */
    public void setType(Material type) {
        this.type = type;
        this.data = type.createBlockData();
        this.inventory = type == Material.CHEST ? new Inventory(27, "Chest", new Chest(this)) : null;
        this.lines = type.isSign() ? new String[] {"", "", "", ""} : null;
    }

    public BlockData getBlockData() { return data.clone(); }

    public void setBlockData(BlockData data) { this.data = data.clone(); }

    public BlockState getState() {
        if (type == Material.CHEST) return new Chest(this);
        if (type.isSign()) return new Sign(this);
        return new BlockState(this);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    Inventory inventory() { return inventory; }

    String[] lines() { return lines == null ? null : Arrays.copyOf(lines, 4); }

    boolean writeLines(String[] newLines) {
        if (lines == null) return false;
        lines = Arrays.copyOf(newLines, 4);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }
}
