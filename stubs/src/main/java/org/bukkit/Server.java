// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: worlds, players, plug-ins with their commands, events and a scheduler whose
 * clock ticks 20 times a second. Creating one makes it the server that {@link Bukkit} answers for.
 */
public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> knownPlayers = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Console console = new Console();

    public Server() { Bukkit.setServer(this); }

    // ── Worlds ────────────────────────────────────────────────────────────────
    public World createWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    public World getWorld(String name) { return name == null ? null : worlds.get(name); }

    // ── Players ───────────────────────────────────────────────────────────────
    /** Lets a player join (online, standing in the first world) and fires the PlayerJoinEvent. */
    public Player join(String name) {
        Player player = knownPlayers.computeIfAbsent(offlineUuid(name), uuid -> new Player(this, name, uuid));
        player.setOnline(true);
        player.teleport(new Location(worlds.values().iterator().next(), 0, 64, 0));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public Collection<Player> getOnlinePlayers() {
        return knownPlayers.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID uuid) {
        Player player = knownPlayers.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player known = knownPlayers.get(uuid);
        return known != null ? known : new Player(this, null, uuid);
    }

    /** A name that nobody has joined with gives a player who has not played before. */
    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player p : knownPlayers.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return knownPlayers.computeIfAbsent(offlineUuid(name), uuid -> new Player(this, name, uuid));
    }

    /** The same name gets the same UUID on every stand-in server, as in offline mode. */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ── Plug-ins, commands and services ───────────────────────────────────────
    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    /** Loads a plug-in jar (or class folder) as the server does at start-up, and enables it. */
    public JavaPlugin loadPlugin(File jar, File pluginsFolder) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.load(this, jar, pluginsFolder);
        for (String name : plugin.getDescription().getCommands()) {
            commands.put(name.toLowerCase(), new PluginCommand(name));
        }
        pluginManager.addPermissionDefaults(plugin.getDescription().getPermissionDefaults());
        plugins.add(plugin);
        JavaPluginLoader.setEnabled(plugin, true);
        return plugin;
    }

    /** Disables a plug-in: onDisable runs, then its tasks are cancelled and its listeners removed. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        JavaPluginLoader.setEnabled(plugin, false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Disables every plug-in and stops the scheduler's worker thread. */
    public void shutdown() {
        plugins.forEach(this::disablePlugin);
        scheduler.shutdown();
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Runs a command line such as "asc list Alex" for a player or the console. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // A command with no executor fails here; Bukkit's PluginCommand falls back to its
        // plug-in's onCommand.
        if (command == null || command.getExecutor() == null) return false;
        // The executor is called directly, with no permission check and no usage message when it
        // returns false, unlike Bukkit.
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public Console getConsoleSender() { return console; }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(size, title, holder);
    }

    /** A hopper moving an item: fires the InventoryMoveItemEvent and moves it unless cancelled. */
    public boolean moveItem(Inventory source, ItemStack item, Inventory destination) {
        InventoryMoveItemEvent event = new InventoryMoveItemEvent(source, item.clone(), destination);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return false;
        source.removeItem(item.clone());
        destination.addItem(event.getItem());
        return true;
    }

    /** Lets the clock run for the given number of ticks, 50 ms each. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            long start = System.nanoTime();
            scheduler.tick();
            long rest = 50 - (System.nanoTime() - start) / 1_000_000;
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The console: it may run every command, and the messages sent to it are kept. */
    public static class Console implements CommandSender {
        private final List<String> messages = new ArrayList<>();

        @Override public void sendMessage(String message) { messages.add(message); }

        @Override public void sendMessage(String... lines) { messages.addAll(Arrays.asList(lines)); }

        @Override public boolean hasPermission(String permission) { return true; }

        @Override public String getName() { return "CONSOLE"; }

        public List<String> getMessages() { return messages; }
    }
}
