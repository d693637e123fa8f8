// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;

/** The blocks and items that the plug-in names or that a run places. */
public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, SAND, OAK_LOG, DIAMOND, IRON_INGOT, GOLD_INGOT, ROTTEN_FLESH,
    CHEST, HOPPER, OAK_SIGN, OAK_WALL_SIGN, PAPER, ARROW, BARRIER, RED_DYE, PLAYER_HEAD,
    BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE;

    /** "diamond", "minecraft:diamond" and "DIAMOND" all give DIAMOND; an unknown name gives null. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Always 64 in this stub; in Bukkit it depends on the item, and signs, for one, stack to 16.
     */
    public int getMaxStackSize() { return 64; }

    public boolean isSign() { return name().endsWith("_SIGN"); }

    public BlockData createBlockData() {
        return name().endsWith("_WALL_SIGN") ? new WallSign() : new BlockData();
    }
}
