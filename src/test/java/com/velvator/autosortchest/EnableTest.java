/*
 * Checks that the plugin enables, writes config.yml and a players section, answers /asc, and
 * disables, and that it leaves a players.yml it cannot parse byte-for-byte unchanged.
 */
package com.velvator.autosortchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class EnableTest extends StandInTest {

    @Test
    void enablesWritesItsFilesAnswersAscAndDisables() throws Exception {
        enable();
        assertTrue(plugin.isEnabled());
        assertEquals("2.4", plugin.getConfig().getString("version"));
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(players().isConfigurationSection("players"));

        Player alex = server.join("Alex");
        alex.performCommand("asc");
        assertEquals("=== AutoSortChest Hilfe ===", org.bukkit.ChatColor.stripColor(alex.getMessages().get(0)));

        server.disablePlugin(plugin);
        assertFalse(plugin.isEnabled());
    }

    @Test
    void aPlayersYmlThatDoesNotParseIsNotOverwritten() throws Exception {
        // An unclosed flow sequence makes this YAML fail to parse.
        String broken = "players:\n  a: [unclosed\n";
        dataFile("").mkdirs();
        Files.writeString(dataFile("players.yml").toPath(), broken);
        enable();
        marked(server.join("Alex"), 0, 0, "input");
        server.shutdown();
        // The broken file is unchanged even after a chest was marked and the server shut down.
        assertEquals(broken, Files.readString(dataFile("players.yml").toPath()));
    }
}
