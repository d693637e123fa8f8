/*
 * Checks how the plug-in handles players writing [asc] signs on chests: which sign types it
 * accepts, how it rewrites the sign lines, where it stores each chest in the player data, and how
 * permission, world blacklist and per-player limits make it refuse. The StandInTest helpers place
 * a chest with a sign south of it and write that sign. A target chest is made by right-clicking
 * its sign while holding the item.
 */
package com.velvator.autosortchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Signs that mark input, target and rest chests. */
class SignTest extends StandInTest {

    @Test
    void inputSignRegistersTheChestAndRewritesTheSign() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Block chest = marked(alex, 0, 0, "input");

        assertTrue(received(alex, "input-chest-set"));
        // The sign is rewritten to the marker, the type, an empty third line and the owner's name.
        // lines strips the colours.
        assertEquals(List.of("[asc]", "input", "", "Alex"), lines(chest));
        // The chest is then read back from players.yml on disk, so the stored data must have been
        // written to the file by the time the plug-in is disabled.
        server.disablePlugin(plugin);
        ConfigurationSection inputs = players().getConfigurationSection("players." + alex.getUniqueId() + ".input-chests");
        // Each input chest is stored under a key of its own. The test takes the first key, since
        // only one input chest exists.
        ConfigurationSection stored = inputs.getConfigurationSection(inputs.getKeys(false).iterator().next());
        assertEquals(List.of("world", 0, 64, 0, false),
                List.of(stored.getString("world"), stored.getInt("x"), stored.getInt("y"), stored.getInt("z"), stored.getBoolean("public")));
    }

    @Test
    void cleanSignStyleWritesOwnerLabelAndMarker() throws Exception {
        // With this style, the lines become owner, label, visibility and a bracketed marker that
        // includes the type.
        enable("sign-style.clean-target", true);
        Player alex = server.join("Alex");
        Block chest = marked(alex, 0, 0, "input");
        assertEquals(List.of("Alex", "Eingang", "Privat", "[asc:input]"), lines(chest));
    }

    @Test
    void inputSignIsRefusedWithoutChestPermissionBlacklistOrLimit() throws Exception {
        enable("world_blacklist", List.of("nether"));
        Player alex = server.join("Alex");

        Block lone = world.getBlockAt(10, 64, 10);
        lone.setType(Material.OAK_WALL_SIGN);
        // This sign has no chest next to it, so it is refused.
        alex.editSign(lone, "[asc]", "input");
        assertTrue(received(alex, "no-chest-near-sign"));

        // world is reassigned so that chest() places into the blacklisted world. It is set back to
        // "world" afterwards for the helpers that follow.
        world = server.createWorld("nether");
        Block inNether = chest(0, 0);
        alex.editSign(sign(inNether), "[asc]", "input");
        assertTrue(received(alex, "world-blacklisted"));
        // The refused sign's first line ends up empty instead of showing [asc].
        assertEquals("", lines(inNether).get(0));
        world = server.getWorld("world");

        Player bob = server.join("Bob");
        // Without autosortchest.use, the sign fails with no-permission.
        bob.setPermission("autosortchest.use", false);
        Block bobs = chest(3, 0);
        bob.editSign(sign(bobs), "[asc]", "input");
        assertTrue(received(bob, "no-permission"));
        assertEquals("", lines(bobs).get(0));

        // The default limit is one input chest. The second sign gets the limit message with %max%
        // as 1, and only one entry is stored.
        marked(alex, 6, 0, "input");
        marked(alex, 9, 0, "input");
        assertTrue(alex.getMessages().contains(message("limit-input-reached").replace("%max%", "1")));
        assertEquals(1, plugin.getPlayerData().getConfigurationSection("players." + alex.getUniqueId() + ".input-chests").getKeys(false).size());
    }

    @Test
    void targetSignTakesTheItemInHandWithinTheLimits() throws Exception {
        // Allows two target chests in total. The per-item limit stays at its default, which the
        // message below shows to be 1.
        enable("chest_limits.default.target", 2);
        Player alex = server.join("Alex");
        Block diamonds = target(alex, 0, 0, Material.DIAMOND);

        assertTrue(alex.getMessages().contains(message("target-chest-set").replace("%item%", "DIAMOND")));
        assertEquals(List.of("[asc]", "ziel", "DIAMOND", "Alex"), lines(diamonds));
        String base = "players." + alex.getUniqueId() + ".target-chests.DIAMOND.0";
        assertEquals(0, plugin.getPlayerData().getInt(base + ".x"));

        Block germanSign = chest(3, 0);
        // "ziel" is accepted as a target sign type. Right-clicking it with a second DIAMOND hits
        // the per-item limit of 1.
        alex.editSign(sign(germanSign), "[asc]", "ziel");
        hold(alex, Material.DIAMOND);
        alex.rightClick(sign(germanSign));
        assertTrue(alex.getMessages().contains(message("limit-target-per-item").replace("%item%", "DIAMOND").replace("%max%", "1")));

        // STONE makes the second target and reaches the limit of 2, so the DIRT target is refused
        // and no DIRT entry is stored.
        target(alex, 6, 0, Material.STONE);
        target(alex, 9, 0, Material.DIRT);
        assertTrue(alex.getMessages().contains(message("limit-target-reached").replace("%max%", "2")));
        assertNull(plugin.getPlayerData().get("players." + alex.getUniqueId() + ".target-chests.DIRT"));
    }

    @Test
    void givingATargetChestAnotherItemRemovesItsOldItem() throws Exception {
        enable();
        Player alex = server.join("Alex");
        target(alex, 0, 0, Material.DIRT);
        Block stone = target(alex, 3, 0, Material.STONE);
        server.tick(7);
        hold(alex, Material.IRON_INGOT);
        // Right-clicking with IRON_INGOT moves this chest from STONE to IRON_INGOT. The STONE key
        // disappears because no other chest used it, while DIRT stays.
        alex.rightClick(sign(stone));
        assertEquals(Set.of("DIRT", "IRON_INGOT"),
                plugin.getPlayerData().getConfigurationSection("players." + alex.getUniqueId() + ".target-chests").getKeys(false));
    }

    @Test
    void restSignRegistersARestChestOnlyOnce() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Block rest = marked(alex, 0, 0, "rest");

        assertTrue(received(alex, "rest-chest-set"));
        assertEquals(List.of("[asc]", "rest", "", "Alex"), lines(rest));
        assertEquals(0, plugin.getPlayerData().getInt("players." + alex.getUniqueId() + ".rest-chests.0.x"));

        // A second rest sign exceeds the limit of 1, so no entry with index 1 is added.
        marked(alex, 3, 0, "rest");
        assertTrue(alex.getMessages().contains(message("limit-rest-reached").replace("%max%", "1")));
        assertFalse(plugin.getPlayerData().contains("players." + alex.getUniqueId() + ".rest-chests.1"));
    }
}
