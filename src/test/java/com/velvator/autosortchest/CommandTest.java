/*
 * Runs /asc subcommands from players and from the console. It checks the help text per language,
 * refusal to the console, info fields, the reload permission and reload effects, and the list
 * output with its usage and not-found lines. It also starts the plugin on an older config.yml and
 * players.yml and checks the upgraded files. Chat colour codes are stripped before comparing, so
 * assertions match plain text.
 */
package com.velvator.autosortchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /asc help, info, reload and list. */
class CommandTest extends StandInTest {

    /**
     * Removes colour codes from each message; `toList` returns an unmodifiable list.
     */
    static List<String> stripped(List<String> messages) { return messages.stream().map(ChatColor::stripColor).toList(); }

    @Test
    void helpFollowsTheLanguageAndIsRefusedToTheConsole() throws Exception {
        enable();
        Player alex = server.join("Alex");
        alex.performCommand("asc help");
        // Without a language set, help comes in German.
        assertEquals("=== AutoSortChest Hilfe ===", stripped(alex.getMessages()).get(0));
        assertTrue(stripped(alex.getMessages()).contains("- /asc list <Spieler> - Zeigt Truhen-Übersicht eines Spielers (Admin)."));

        Server.Console console = server.getConsoleSender();
        server.dispatchCommand(console, "asc help");
        // The console receives exactly one line, the refusal listing the commands it may use.
        assertEquals(List.of("Dieser Befehl ist nur für Spieler! (Konsole: reload, import, export, list)"), stripped(console.getMessages()));

        // After restarting with language en, a bare /asc also shows the help header.
        restart("language", "en");
        Player bob = server.join("Bob");
        bob.performCommand("asc");
        assertEquals("=== AutoSortChest Help ===", stripped(bob.getMessages()).get(0));
    }

    @Test
    void infoShowsVersionConfigVersionAndServerName() throws Exception {
        enable("server_name", "lobby");
        Player alex = server.join("Alex");
        alex.performCommand("asc info");
        List<String> info = stripped(alex.getMessages());
        // The collected lines are passed as the failure message, so a mismatch shows them.
        assertTrue(info.containsAll(List.of("Version: 2.4", "Config-Version: 2.4", "Server-Name: lobby")), info.toString());
    }

    @Test
    void reloadNeedsPermissionAndAppliesTheNewConfig() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Block diamonds = target(alex, 0, 0, Material.DIAMOND);
        Block input = marked(alex, 3, 0, "input");
        Block trash = marked(alex, 6, 0, "trash");
        TrashTest.addToFilter(alex, trash, new ItemStack(Material.ROTTEN_FLESH));
        inventory(trash).addItem(new ItemStack(Material.ROTTEN_FLESH, 2));

        alex.performCommand("asc reload");
        // Alex has no permission, so the player's reload is refused.
        assertTrue(received(alex, "no-permission"));

        // The config is changed on disk, and the console reload must pick these values up.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("language", "en");
        config.set("sign-style.clean-target", true);
        config.set("sort_interval_ticks", 60);
        config.set("trash.auto_clear_interval_seconds", 1);
        config.save(dataFile("config.yml"));
        server.dispatchCommand(server.getConsoleSender(), "asc reload");
        assertTrue(server.getConsoleSender().getMessages().contains(message("reload-success")));
        // With clean-target and English, the target sign shows the item name first, then owner,
        // mode and tag.
        assertEquals(List.of("Diamond", "Alex", "Private", "[asc:target]"), lines(diamonds));
        assertEquals(List.of("Alex", "Input", "Private", "[asc:input]"), lines(input));

        // An auto-clear interval of 1 second is 20 ticks, and after 21 ticks the filtered flesh is
        // gone.
        server.tick(21);
        assertEquals(0, count(inventory(trash), Material.ROTTEN_FLESH));
        inventory(input).addItem(new ItemStack(Material.DIAMOND, 3));
        // Sixty ticks after the reload the three diamonds are still in the input chest; 21 ticks
        // later they are in the target chest.
        server.tick(39);
        assertEquals(3, count(inventory(input), Material.DIAMOND));
        server.tick(21);
        assertEquals(3, count(inventory(diamonds), Material.DIAMOND));
    }

    @Test
    void listShowsCountsAndLimitsOfAPlayer() throws Exception {
        enable();
        Player alex = server.join("Alex");
        marked(alex, 0, 0, "input");
        target(alex, 3, 0, Material.DIAMOND);
        target(alex, 6, 0, Material.STONE);
        Server.Console console = server.getConsoleSender();

        alex.performCommand("asc list Alex");
        assertTrue(received(alex, "no-permission"));
        server.dispatchCommand(console, "asc list");
        server.dispatchCommand(console, "asc list Nobody");
        server.dispatchCommand(console, "asc list alex");
        // The three console commands give, in order, the usage line, not-found for Nobody and
        // Alex's overview; lowercase "alex" still finds Alex.
        server.tick(2);
        assertEquals(List.of("Verwendung: /asc list <Spieler>", "Spieler 'Nobody' wurde nicht gefunden!",
                "================================", "====  AutoSortChest Info  ====", "Spieler: Alex", "Input:  1 / 1",
                "Ziel:   2 / 50", "Rest:   0 / 1", "Müll:   0 / 1", "================================"), stripped(console.getMessages()));
    }

    @Test
    void startUpAddsMissingConfigKeysAndMovesAnOldInputChest() throws Exception {
        // An older config with version 2.0, English and a customised message text.
        YamlConfiguration old = new YamlConfiguration();
        old.set("version", "2.0");
        old.set("language", "en");
        old.set("messages.input-chest-set", "&aOld text");
        old.save(dataFile("config.yml"));
        YamlConfiguration players = new YamlConfiguration();
        // The single input-chest format for one uuid, at world 5, 64, 7.
        String uuid = "0f5b1b8e-0000-4000-8000-000000000001";
        players.set("players." + uuid + ".input-chest.world", "world");
        players.set("players." + uuid + ".input-chest.x", 5);
        players.set("players." + uuid + ".input-chest.y", 64);
        players.set("players." + uuid + ".input-chest.z", 7);
        players.save(dataFile("players.yml"));

        enable();
        // The files are checked after disabling the plugin.
        server.disablePlugin(plugin);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // The version is raised while the language and the custom message are kept, and missing
        // keys are added with defaults such as 20 sort ticks.
        assertEquals("2.4", config.getString("version"));
        assertEquals("en", config.getString("language"));
        assertEquals("&aOld text", config.getString("messages.input-chest-set"));
        assertEquals(20, config.getInt("sort_interval_ticks"));
        assertTrue(config.contains("messages.trash-item-removed"));

        YamlConfiguration moved = players();
        // The old entry is moved under input-chests with a generated id, and the coordinates are
        // unchanged.
        assertFalse(moved.contains("players." + uuid + ".input-chest"));
        String inputs = "players." + uuid + ".input-chests";
        String id = moved.getConfigurationSection(inputs).getKeys(false).iterator().next();
        assertEquals(List.of("world", 5, 64, 7), List.of(moved.getString(inputs + "." + id + ".world"),
                moved.getInt(inputs + "." + id + ".x"), moved.getInt(inputs + "." + id + ".y"), moved.getInt(inputs + "." + id + ".z")));
        assertTrue(new File(pluginsFolder.toFile(), "AutoSortChest/players.yml").isFile());
    }
}
