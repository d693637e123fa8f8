// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Real Bukkit throws on a second setServer; this stub swaps servers instead.
     */
    public static Server getServer() { return server; }

    /** A new server replaces the previous one, so servers can run one after the other. */
    public static void setServer(Server newServer) { server = newServer; }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }

    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }

    public static PlayerProfile createPlayerProfile(UUID uuid, String name) { return new PlayerProfile(uuid, name); }
}
