/*
 * Checks trash chests: writing a trash sign, the filter GUI opened by right-clicking that sign,
 * the timer that clears filtered items, and sorting that sends filtered items with no target into
 * the trash chest. addToFilter is also used by MySqlTest to give a trash chest a filter item.
 */
package com.velvator.autosortchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Trash chests: the sign, the filter GUI, the auto-clear timer and sorting into the trash. */
class TrashTest extends StandInTest {

    /** Opens the filter GUI by right-clicking the trash sign and adds each item through slot 49. */
    static void addToFilter(Player player, Block trash, ItemStack... items) {
        // The GUI takes the item in the main hand when slot 49 is clicked. The hand is therefore
        // set before each click and emptied afterwards, so no item is left in it.
        player.rightClick(sign(trash));
        for (ItemStack item : items) {
            player.getInventory().setItemInMainHand(item);
            player.clickSlot(49, false);
        }
        player.getInventory().setItemInMainHand(null);
        player.closeInventory();
    }

    /**
     * The open inventory's title without colour codes.
     */
    String openTitle(Player player) { return ChatColor.stripColor(player.getOpenInventory().getTitle()); }

    @Test
    void trashSignRegistersTheOwnersTrashChest() throws Exception {
        enable();
        Player alex = server.join("Alex");
        // "müll" is accepted as the trash sign type, and the sign keeps that word on its second
        // line.
        Block trash = marked(alex, 0, 0, "müll");

        assertTrue(received(alex, "trash-chest-set") && received(alex, "trash-chest-hint"));
        assertEquals(List.of("[asc]", "müll", "", "Alex"), lines(trash));
        // A trash chest is stored as a single section per player, not as a list.
        assertEquals(0, plugin.getPlayerData().getInt("players." + alex.getUniqueId() + ".trash-chest.x"));
        assertEquals("world", plugin.getPlayerData().getString("players." + alex.getUniqueId() + ".trash-chest.world"));
    }

    @Test
    void filterGuiAddsRemovesAndTurnsPages() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Block trash = marked(alex, 0, 0, "trash");
        alex.rightClick(sign(trash));
        assertEquals("Mülltruhe konfigurieren", openTitle(alex));

        alex.getInventory().setItemInMainHand(new ItemStack(Material.ROTTEN_FLESH));
        alex.clickSlot(49, false);
        // The message names the item by its display name, Rotten Flesh, not by the material
        // constant.
        assertTrue(alex.getMessages().contains(message("trash-item-added").replace("%item%", "Rotten Flesh")));
        // Adding the same item again is refused with trash-item-already.
        alex.clickSlot(49, false);
        assertTrue(received(alex, "trash-item-already"));
        assertEquals(Material.ROTTEN_FLESH, alex.getOpenInventory().getTopInventory().getItem(0).getType());

        // The stones differ by display name, so each one is a new entry, 46 in all. The second
        // page opens with the 46th entry, Stein 45.
        for (int i = 1; i <= 45; i++) {
            ItemStack named = new ItemStack(Material.STONE);
            ItemMeta meta = named.getItemMeta();
            meta.setDisplayName("Stein " + i);
            named.setItemMeta(meta);
            alex.getInventory().setItemInMainHand(named);
            alex.clickSlot(49, false);
        }
        // Slot 47 turns the page, and the ticks pass before the GUI is checked again.
        alex.clickSlot(47, false);
        server.tick(2);
        assertEquals("Mülltruhe konfigurieren", openTitle(alex));
        assertEquals("Stein 45", alex.getOpenInventory().getTopInventory().getItem(0).getItemMeta().getDisplayName());
        // A shift-click (true) removes the entry. With 45 entries left, slot 0 shows rotten flesh
        // again.
        alex.clickSlot(0, true);
        assertTrue(alex.getMessages().contains(message("trash-item-removed").replace("%item%", "Stein 45")));
        assertEquals(Material.ROTTEN_FLESH, alex.getOpenInventory().getTopInventory().getItem(0).getType());
        // 45 of the 46 entries remain in the stored filter list.
        assertEquals(45, plugin.getPlayerData().getStringList("players." + alex.getUniqueId() + ".trash-items").size());
    }

    @Test
    void autoClearRemovesOnlyFilteredItems() throws Exception {
        // Clears filtered items every second.
        enable("trash.auto_clear_interval_seconds", 1);
        Player alex = server.join("Alex");
        Block trash = marked(alex, 0, 0, "trash");
        addToFilter(alex, trash, new ItemStack(Material.ROTTEN_FLESH));
        inventory(trash).addItem(new ItemStack(Material.ROTTEN_FLESH, 5), new ItemStack(Material.STONE, 3));

        // After the ticks, the filtered rotten flesh is gone, while the unfiltered stone stays.
        server.tick(25);
        assertEquals(0, count(inventory(trash), Material.ROTTEN_FLESH));
        assertEquals(3, count(inventory(trash), Material.STONE));
    }

    @Test
    void sortingSendsFilteredItemsWithoutTargetToTheTrash() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Block trash = marked(alex, 0, 0, "trash");
        addToFilter(alex, trash, new ItemStack(Material.ROTTEN_FLESH));
        Block diamonds = target(alex, 3, 0, Material.DIAMOND);
        Block input = marked(alex, 6, 0, "input");
        inventory(input).addItem(new ItemStack(Material.ROTTEN_FLESH, 7), new ItemStack(Material.DIAMOND, 2),
                new ItemStack(Material.DIRT, 1));

        // Rotten flesh goes to trash and diamonds to their target. Dirt has no target, no filter
        // entry and no rest chest, so it stays in the input. The last check confirms that no
        // rotten flesh remains in the first slot, where it was added.
        server.tick(25);
        assertEquals(7, count(inventory(trash), Material.ROTTEN_FLESH));
        assertEquals(2, count(inventory(diamonds), Material.DIAMOND));
        assertEquals(1, count(inventory(input), Material.DIRT));
        assertFalse(inventory(input).getContents()[0] != null && inventory(input).getContents()[0].getType() == Material.ROTTEN_FLESH);
    }
}
