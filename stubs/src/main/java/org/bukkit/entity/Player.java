// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player. Besides the API the plug-in calls, it has the actions of a game client (editing a sign,
 * right-clicking or breaking a block, clicking a slot), which fire the events the server fires,
 * and it keeps every message it receives.
 */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean online;
    private boolean playedBefore;
    private boolean op;
    private boolean sneaking;
    private Location location;
    private InventoryView openView;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public boolean isOnline() { return online; }

    @Override public boolean hasPlayedBefore() { return playedBefore; }

    /** Used by the server when the player joins. */
    public void setOnline(boolean online) {
        this.online = online;
        this.playedBefore |= online;
    }

    @Override public boolean isOp() { return op; }

    @Override public void setOp(boolean op) { this.op = op; }

    /** Gives or takes a permission; one not set follows plugin.yml's default, and else the op flag. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    @Override
    public boolean hasPermission(String permission) {
        // Names match case-sensitively here, unlike Bukkit, which lowercases permission names.
        Boolean value = permissions.get(permission);
        return value != null ? value : server.getPluginManager().permissionDefault(permission, op);
    }

    @Override public void sendMessage(String message) { messages.add(message); }

    @Override public void sendMessage(String... lines) { messages.addAll(Arrays.asList(lines)); }

    /** Every message this player received, in order. */
    public List<String> getMessages() { return messages; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    /**
     * Throws NullPointerException before the first teleport, unlike Bukkit, where every player has
     * a location.
     */
    public World getWorld() { return location.getWorld(); }

    /**
     * Fires no PlayerTeleportEvent and returns nothing, unlike Bukkit, which fires one and returns
     * whether it succeeded.
     */
    public void teleport(Location location) { this.location = location.clone(); }

    public PlayerInventory getInventory() { return inventory; }

    public boolean performCommand(String commandLine) { return server.dispatchCommand(this, commandLine); }

    // ── Inventory views ───────────────────────────────────────────────────────
    /** Opens an inventory; one already open is closed first, with its InventoryCloseEvent. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(this, top, top.getTitle());
        return openView;
    }

    /** The open inventory, or the player's own inventory ("Crafting") when none is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, inventory, "Crafting");
    }

    public void closeInventory() {
        if (openView == null) return;
        InventoryView closed = openView;
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closed));
    }

    /** Only the game client redraws an inventory; there is none here. */
    public void updateInventory() {
    }

    // ── Actions of the game client ────────────────────────────────────────────
    /** Finishes editing a sign: fires the SignChangeEvent and, unless cancelled, writes its lines. */
    public void editSign(Block signBlock, String... lines) {
        teleport(signBlock.getLocation());
        String[] written = {"", "", "", ""};
        System.arraycopy(lines, 0, written, 0, Math.min(lines.length, 4));
        SignChangeEvent event = new SignChangeEvent(signBlock, this, written);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && signBlock.getState() instanceof Sign sign) {
            for (int i = 0; i < 4; i++) sign.setLine(i, event.getLines()[i]);
            sign.update();
        }
    }

    /** Right-clicks a block with the item in the main hand; an uncancelled click opens a chest. */
    public void rightClick(Block block) {
        teleport(block.getLocation());
        ItemStack hand = inventory.getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK,
                hand.getType() == Material.AIR ? null : hand, block);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && block.getState() instanceof Chest chest) openInventory(chest.getInventory());
    }

    /** Breaks a block: fires the BlockBreakEvent and, unless cancelled, turns the block into air. */
    public boolean breakBlock(Block block) {
        teleport(block.getLocation());
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) block.setType(Material.AIR);
        return !event.isCancelled();
    }

    /** Clicks a slot of the open inventory (left or right) and fires the InventoryClickEvent. */
    public InventoryClickEvent clickSlot(int rawSlot, boolean rightClick) {
        // Only the event fires here; no item moves even when it is not cancelled, unlike the
        // server.
        InventoryClickEvent event = new InventoryClickEvent(getOpenInventory(), rawSlot, rightClick);
        server.getPluginManager().callEvent(event);
        return event;
    }
}
