/*
 * Checks timed sorting from an input chest into target and rest chests, what happens when a target
 * is full, the separate rest re-sort timer, and the colour of a target sign's first line that
 * shows whether the chest is full. Each test builds its chests with the StandInTest helpers, puts
 * items into inventories directly, advances the clock with tick, and counts items per material.
 */
package com.velvator.autosortchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The sort timer, the rest re-sort timer and the full state shown on target signs. */
class SortTest extends StandInTest {

    static void fill(Block chest, Material item) {
        // Fills all 27 slots of a single chest with stacks of 64, so no more of the item fits.
        for (int i = 0; i < 27; i++) inventory(chest).addItem(new ItemStack(item, 64));
    }

    @Test
    void sortsIntoTargetChestsAndTheRestIntoTheRestChest() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Block diamonds = target(alex, 0, 0, Material.DIAMOND);
        Block stone = target(alex, 3, 0, Material.STONE);
        Block rest = marked(alex, 6, 0, "rest");
        Block input = marked(alex, 9, 0, "input");
        // 70 stone is more than one stack, so the target receives two stacks. Dirt has no target
        // and goes to rest.
        inventory(input).addItem(new ItemStack(Material.DIAMOND, 5), new ItemStack(Material.STONE, 70),
                new ItemStack(Material.DIRT, 4));

        server.tick(21);
        assertEquals(5, count(inventory(diamonds), Material.DIAMOND));
        assertEquals(70, count(inventory(stone), Material.STONE));
        assertEquals(4, count(inventory(rest), Material.DIRT));
        assertEquals(0, count(inventory(input), Material.DIRT));
    }

    @Test
    void aFullTargetOverflowsIntoTheRestChestWithOneMessageAndFullColours() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Block diamonds = target(alex, 0, 0, Material.DIAMOND);
        Block rest = marked(alex, 3, 0, "rest");
        Block input = marked(alex, 6, 0, "input");
        fill(diamonds, Material.DIAMOND);
        inventory(input).addItem(new ItemStack(Material.DIAMOND, 10));

        // The target is full, so all 10 diamonds go to rest and the sign's first line turns red
        // (§c).
        server.tick(21);
        assertEquals(10, count(inventory(rest), Material.DIAMOND));
        assertTrue(((org.bukkit.block.Sign) sign(diamonds).getState()).getLine(0).startsWith("\u00A7c"));
        // The full message, with its placeholders filled from the item and the chest's coordinates
        // (0, 64, 0).
        String full = message("target-chest-full").replace("%item%", "DIAMOND").replace("%x%", "0").replace("%y%", "64").replace("%z%", "0");
        // A second overflow brings rest to 10 + 3 = 13, yet the player receives the full message
        // only once.
        inventory(input).addItem(new ItemStack(Material.DIAMOND, 3));
        server.tick(20);
        assertEquals(13, count(inventory(rest), Material.DIAMOND));
        assertEquals(1, alex.getMessages().stream().filter(full::equals).count());
    }

    @Test
    void restResortMovesWaitingItemsIntoATargetMadeLater() throws Exception {
        // Makes the rest re-sort run every 20 ticks.
        enable("rest_resort_interval_ticks", 20);
        Player alex = server.join("Alex");
        Block rest = marked(alex, 0, 0, "rest");
        // The items wait in the rest chest before any diamond target exists.
        inventory(rest).addItem(new ItemStack(Material.DIAMOND, 12), new ItemStack(Material.DIRT, 2));
        Block diamonds = target(alex, 3, 0, Material.DIAMOND);

        // The re-sort moves all 12 diamonds into the new target. Dirt still has no target, so it
        // stays in rest.
        server.tick(101);
        assertEquals(12, count(inventory(diamonds), Material.DIAMOND));
        assertEquals(2, count(inventory(rest), Material.DIRT));
        assertEquals(0, count(inventory(rest), Material.DIAMOND));
    }

    @Test
    void closingATargetChestShowsWhetherItIsFull() throws Exception {
        enable();
        Player alex = server.join("Alex");
        Block diamonds = target(alex, 0, 0, Material.DIAMOND);
        server.tick(7);
        // Right-clicking a target sign opens the chest itself, not a menu.
        alex.rightClick(sign(diamonds));
        assertEquals(inventory(diamonds), alex.getOpenInventory().getTopInventory());
        fill(diamonds, Material.DIAMOND);
        // Closing the chest after filling it marks the sign red. Closing it after clearing marks
        // the sign white (§f).
        alex.closeInventory();
        assertTrue(((org.bukkit.block.Sign) sign(diamonds).getState()).getLine(0).startsWith("\u00A7c"));

        server.tick(7);
        alex.rightClick(sign(diamonds));
        inventory(diamonds).clear();
        alex.closeInventory();
        assertTrue(((org.bukkit.block.Sign) sign(diamonds).getState()).getLine(0).startsWith("\u00A7f"));
    }
}
