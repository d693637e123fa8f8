// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit;

/** Sounds are played by the game client; the stand-in has none, so they are only named here. */
public enum Sound {
    ENTITY_ITEM_PICKUP
}
