/*
 * Drives marked chests through the enabled plugin. Hoppers push items into them, players
 * right-click a chest or its sign to open it, and a sneaking click on the sign toggles public.
 * Signs and chests are also broken by owners, others and admins. Each test enables the plugin,
 * joins players and marks chests at separate x offsets. It then checks inventories, player
 * messages and the values written under players.<uuid> in the player data.
 */
package com.velvator.autosortchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Who and what may put items into, open, toggle and break a marked chest. */
class ChestTest extends StandInTest {

    @Test
    void hoppersFeedTrashThroughItsFilterButNotInputOrRestChests() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Block trash = marked(alex, 0, 0, "trash");
        TrashTest.addToFilter(alex, trash, new ItemStack(Material.ROTTEN_FLESH));
        Block input = marked(alex, 3, 0, "input");
        Block rest = marked(alex, 6, 0, "rest");
        Inventory hopper = server.createInventory(null, 5, "Hopper");
        // The hopper starts with 4 rotten flesh and 4 stone.
        hopper.addItem(new ItemStack(Material.ROTTEN_FLESH, 4), new ItemStack(Material.STONE, 4));

        // Rotten flesh is on the trash filter, and the move into the trash chest is accepted.
        assertTrue(server.moveItem(hopper, new ItemStack(Material.ROTTEN_FLESH, 4), inventory(trash)));
        assertTrue(server.moveItem(hopper, new ItemStack(Material.STONE, 2), inventory(trash)));
        // The filtered items are still there right after the move and are gone only after one
        // tick.
        assertEquals(4, count(inventory(trash), Material.ROTTEN_FLESH));
        server.tick(1);
        assertEquals(0, count(inventory(trash), Material.ROTTEN_FLESH));
        // Stone is not on the filter, so the 2 moved stone stay in the trash chest.
        assertEquals(2, count(inventory(trash), Material.STONE));

        // Hopper moves into input and rest chests are refused, so the hopper keeps 4-2=2 stone.
        assertFalse(server.moveItem(hopper, new ItemStack(Material.STONE, 1), inventory(input)));
        assertFalse(server.moveItem(hopper, new ItemStack(Material.STONE, 1), inventory(rest)));
        assertEquals(2, count(hopper, Material.STONE));
    }

    @Test
    void ownerTogglesPublicAndOnlyPublicOrAdminLetsOthersOpen() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Player bob = server.join("Bob");
        Block input = marked(alex, 0, 0, "input");
        String inputs = "players." + alex.getUniqueId() + ".input-chests";

        bob.rightClick(sign(input));
        assertTrue(received(bob, "not-your-chest"));
        // A null holder on Bob's top inventory shows that the chest did not open for him.
        assertNull(bob.getOpenInventory().getTopInventory().getHolder());

        alex.setSneaking(true);
        alex.rightClick(sign(input));
        assertTrue(alex.getMessages().contains(message("mode-changed").replace("%mode%", message("mode-public"))));
        // The chest id is read back as the only key under input-chests.
        String id = plugin.getPlayerData().getConfigurationSection(inputs).getKeys(false).iterator().next();
        assertTrue(plugin.getPlayerData().getBoolean(inputs + "." + id + ".public"));
        bob.getMessages().clear();
        // Bob's old messages are cleared and 7 ticks pass before each further sign click in this
        // test.
        server.tick(7);
        bob.rightClick(sign(input));
        assertEquals(inventory(input), bob.getOpenInventory().getTopInventory());
        assertFalse(received(bob, "not-your-chest"));

        server.tick(7);
        // Alex is still sneaking, so this click toggles the chest back to private.
        alex.rightClick(sign(input));
        assertTrue(alex.getMessages().contains(message("mode-changed").replace("%mode%", message("mode-private"))));
        assertFalse(plugin.getPlayerData().getBoolean(inputs + "." + id + ".public"));
        server.tick(7);
        bob.closeInventory();
        bob.rightClick(sign(input));
        assertTrue(received(bob, "not-your-chest"));

        Player admin = server.join("Admin");
        admin.setOp(true);
        // An op opens the now-private chest without owning it.
        admin.rightClick(sign(input));
        assertEquals(inventory(input), admin.getOpenInventory().getTopInventory());
    }

    @Test
    void publicToggleOfATargetChestIsStoredWithItsItem() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Player bob = server.join("Bob");
        Block diamonds = target(alex, 0, 0, Material.DIAMOND);
        server.tick(7);
        alex.setSneaking(true);
        alex.rightClick(sign(diamonds));

        // A target chest's public flag is stored under its item and slot, here DIAMOND.0.
        assertTrue(plugin.getPlayerData().getBoolean("players." + alex.getUniqueId() + ".target-chests.DIAMOND.0.public"));
        // Bob clicks the chest block itself rather than its sign, and it opens.
        bob.rightClick(diamonds);
        assertEquals(inventory(diamonds), bob.getOpenInventory().getTopInventory());
    }

    @Test
    void aPublicTargetChestInTheFlatFormatStaysPublicAfterLoading() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Player bob = server.join("Bob");
        Block diamonds = target(alex, 0, 0, Material.DIAMOND);
        String item = "players." + alex.getUniqueId() + ".target-chests.DIAMOND";
        // The DIAMOND entry is replaced by flat fields directly under the item, with no slot
        // level.
        plugin.getPlayerData().set(item, null);
        for (Object[] e : new Object[][] {{"world", "world"}, {"x", 0}, {"y", 64}, {"z", 0}, {"public", true}}) {
            plugin.getPlayerData().set(item + "." + e[0], e[1]);
        }
        // After the reload the flat entry must still be read as public, so Bob can open it.
        server.dispatchCommand(server.getConsoleSender(), "asc reload");
        bob.rightClick(diamonds);
        assertEquals(inventory(diamonds), bob.getOpenInventory().getTopInventory());
    }

    @Test
    void adminTogglesAnotherPlayersChestUnderItsOwner() throws Exception {
        enable();
        Player bob = server.join("Bob");
        Block diamonds = target(bob, 0, 0, Material.DIAMOND);
        Player admin = server.join("Admin");
        admin.setOp(true);
        admin.setSneaking(true);
        admin.rightClick(sign(diamonds));

        // The toggle is stored under Bob's uuid, and no entry is created for the admin.
        assertTrue(plugin.getPlayerData().getBoolean("players." + bob.getUniqueId() + ".target-chests.DIAMOND.0.public"));
        assertFalse(plugin.getPlayerData().contains("players." + admin.getUniqueId()));
    }

    @Test
    void onlyTheSneakingOwnerOrAnAdminBreaksAMarkedChest() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Player bob = server.join("Bob");
        Block input = marked(alex, 0, 0, "input");
        Block diamonds = target(alex, 3, 0, Material.DIAMOND);
        String base = "players." + alex.getUniqueId();

        // Bob is refused, and the non-sneaking owner gets sign-break-denied; the single input
        // entry stays.
        assertFalse(bob.breakBlock(sign(input)));
        assertTrue(received(bob, "not-your-chest"));
        assertFalse(alex.breakBlock(sign(input)));
        assertTrue(received(alex, "sign-break-denied"));
        assertEquals(1, plugin.getPlayerData().getConfigurationSection(base + ".input-chests").getKeys(false).size());

        alex.setSneaking(true);
        // A sneaking owner breaks the sign, and the input-chests section remains with 0 keys.
        assertTrue(alex.breakBlock(sign(input)));
        assertEquals(0, plugin.getPlayerData().getConfigurationSection(base + ".input-chests").getKeys(false).size());

        Player admin = server.join("Admin");
        admin.setOp(true);
        // An op breaks the chest block itself, which removes the whole DIAMOND entry.
        assertTrue(admin.breakBlock(diamonds));
        assertFalse(plugin.getPlayerData().contains(base + ".target-chests.DIAMOND"));
    }
}
