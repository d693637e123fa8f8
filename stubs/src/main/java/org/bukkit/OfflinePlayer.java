// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit;

import java.util.UUID;

/** A player the server knows or looks up, online or not. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();

    boolean isOp();

    /** Ops are kept by the server, so a player can be made op before joining. */
    void setOp(boolean op);
}
