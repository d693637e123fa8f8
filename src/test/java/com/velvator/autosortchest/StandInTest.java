package com.velvator.autosortchest;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Example;

/** Runs the plug-in as the stand-in server loads it: from target/classes, with its plugin.yml. */
abstract class StandInTest {
    @TempDir
    Path pluginsFolder;
    Server server;
    World world;
    Main plugin;

    /** Starts a server with one world and enables the plug-in; settings are config.yml paths and values. */
    Main enable(Object... settings) throws Exception {
        // Each call starts a new server, which replaces the previous one.
        server = new Server();
        world = server.createWorld("world");
        // Without settings the plug-in keeps whatever config it finds or makes itself.
        if (settings.length > 0) {
            // An existing config.yml is edited, so settings from an earlier start survive a
            // restart.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml").exists()
                    ? dataFile("config.yml") : new File("target/classes/config.yml"));
            // Settings must come in pairs; an odd count throws.
            for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
            config.save(dataFile("config.yml"));
        }
        plugin = (Main) server.loadPlugin(new File("target/classes"), pluginsFolder.toFile());
        return plugin;
    }

    /** Disables the plug-in and stops the server, as a server shutting down does. */
    void restart(Object... settings) throws Exception {
        server.shutdown();
        enable(settings);
    }

    @AfterEach
    void stopServer() {
        // The server is null when a test fails before enable.
        if (server != null) server.shutdown();
    }

    File dataFile(String name) { return pluginsFolder.resolve("AutoSortChest").resolve(name).toFile(); }

    YamlConfiguration players() { return YamlConfiguration.loadConfiguration(dataFile("players.yml")); }

    /** A chest at (x, 64, z) with a wall sign south of it, facing away from it. */
    Block chest(int x, int z) { return Example.placeChestWithSign(world, x, z); }

    static Block sign(Block chest) { return chest.getRelative(BlockFace.SOUTH); }

    static Inventory inventory(Block chest) { return ((Chest) chest.getState()).getInventory(); }

    static List<String> lines(Block chest) {
        // Colour codes are stripped so lines compare as plain text.
        return Arrays.stream(((Sign) sign(chest).getState()).getLines()).map(ChatColor::stripColor).toList();
    }

    static int count(Inventory inventory, Material type) {
        return Arrays.stream(inventory.getContents()).filter(i -> i != null && i.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    /** A chest marked by the player writing "[asc]" and the type on its sign. */
    Block marked(Player player, int x, int z, String type) {
        Block chest = chest(x, z);
        player.editSign(sign(chest), "[asc]", type);
        return chest;
    }

    /** A target chest for the material: the sign written, then right-clicked holding the item. */
    Block target(Player player, int x, int z, Material item) {
        Block chest = marked(player, x, z, "target");
        hold(player, item);
        player.rightClick(sign(chest));
        // The hand is emptied so a later click on any sign does not assign an item.
        hold(player, Material.AIR);
        return chest;
    }

    static void hold(Player player, Material item) {
        // AIR stands for an empty hand, which is set as null.
        player.getInventory().setItemInMainHand(item == Material.AIR ? null : new ItemStack(item));
    }

    /** The plug-in's message for the key, as the player sees it. */
    String message(String key) {
        // The config writes colours with '&'; players receive them as section signs.
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages." + key));
    }

    boolean received(Player player, String key) { return player.getMessages().contains(message(key)); }
}
