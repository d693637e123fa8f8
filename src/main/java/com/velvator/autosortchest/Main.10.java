package com.velvator.autosortchest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

    private String serverName = "";
    private FileConfiguration playerData;
    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;

    // =============================================
    // REMOTE INPUT CHEST (CrossLink)
    // =============================================

    private void checkRemoteInputChest(UUID ownerUUID, Map<String, Object> inputChestData) {
        // CrossLink transfers live in MySQL, so there is nothing to receive in YAML mode.
        if (!mysqlEnabled || mysqlManager == null) return;

        List<Map<String, Object>> targetChests = mysqlManager.getTargetChests(ownerUUID.toString());
        Map<String, List<Location>> localTargets = new HashMap<>();
        for (Map<String, Object> tc : targetChests) {
            // Only chests on this server in a loaded world can take items. Others are left for
            // their own server.
            if (isRemoteChest(tc)) continue;

            String worldName = (String) tc.get("world");
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;

            localTargets.computeIfAbsent((String) tc.get("item"), k -> new ArrayList<>()).add(new Location(world, (int) tc.get("x"), (int) tc.get("y"), (int) tc.get("z")));
        }
        List<Location> localRestChests = getRestChestLocations(ownerUUID);
        // Return before touching the transfer table when this owner has nowhere to put items here.
        if (localTargets.isEmpty() && localRestChests.isEmpty()) return;

        OfflinePlayer op = Bukkit.getOfflinePlayer(ownerUUID);
        // Offline players may have no stored name, so the UUID is used in the log instead.
        String ownerName = op.getName() != null ? op.getName() : ownerUUID.toString();

        distributeFromRemoteInputChest(ownerUUID, ownerName, inputChestData, localTargets, localRestChests);
    }

    /**
     * Verteilt Transfer-Items für diesen Server an LOKALE Ziele.
     */
    private void distributeFromRemoteInputChest(UUID ownerUUID, String ownerName, Map<String, Object> inputChestData, Map<String, List<Location>> localTargets, List<Location> localRestChests) {
        if (!mysqlEnabled || mysqlManager == null) return;
        // Ensures the transfer table exists before it is read.
        mysqlManager.setupTransferTable();

        List<Map<String, Object>> pendingTransfers = mysqlManager.getPendingTransfers(ownerUUID.toString(), serverName);

        for (Map<String, Object> transfer : pendingTransfers) {
            String itemName = (String) transfer.get("item");
            int amount = (int) transfer.get("amount");
            long transferId = (long) transfer.get("id");

            Material mat = Material.matchMaterial(itemName);
            // A name that matches no Material deletes the row, so those items are dropped for
            // good.
            if (mat == null) {
                mysqlManager.deleteTransfer(transferId);
                continue;
            }

            // The transfer's raw item string must equal the target-chest item key, or only rest
            // chests are tried.
            List<Location> slots = localTargets.getOrDefault(itemName, new ArrayList<>());
            Location targetLoc = null;
            for (Location l : slots) {
                if (l != null && !isChestCachedFull(l)) {
                    targetLoc = l;
                    break;
                }
            }

            // Rest chests are a fallback only when no target chest for this item has room.
            if (targetLoc == null) {
                for (Location restLoc : localRestChests) {
                    if (restLoc != null && !isChestCachedFull(restLoc)) {
                        targetLoc = restLoc;
                        break;
                    }
                }
            }

            // Only the first chest not cached as full is used. The cache can be stale, so the
            // chest may still take less, and the rest waits for the next pass.
            if (targetLoc != null && targetLoc.getBlock().getState() instanceof Chest targetChest) {
                ItemStack toAdd = new ItemStack(mat, amount);
                Map<Integer, ItemStack> leftover = targetChest.getInventory().addItem(toAdd);

                // addItem gets a single stack, so any leftover sits under index 0. Example: 64
                // sent, 10 don't fit, leftover 10, transferred 54, and the row is cut to 10.
                int transferred = amount - (leftover.isEmpty() ? 0 : leftover.get(0).getAmount());
                // If nothing fit, the row stays as it is and is tried again on a later pass.
                if (transferred > 0) {
                    if (leftover.isEmpty()) {
                        mysqlManager.deleteTransfer(transferId);
                    } else {
                        mysqlManager.updateTransferAmount(transferId, leftover.get(0).getAmount());
                    }
                    spawnTransferParticles(null, targetLoc);
                    if (isDebug())
                        getLogger().info("[CrossLink→" + serverName + "] " + transferred + "x " + itemName + " für " + ownerName + " angekommen.");
                }
            }
        }
    }

    /**
     * Wrapper: verteilt Items für einen Owner auf diesem Server.
     */
    private void distributeItemsForOwner(UUID ownerUUID, Player ownerPlayer, Inventory sourceInventory, String ownerNameOverride, Location sourceLocation) {
        List<Location> restLocs = getRestChestLocations(ownerUUID);

        Map<String, List<Location>> targets = new HashMap<>();
        if (mysqlEnabled && mysqlManager != null) {
            for (Map<String, Object> tc : mysqlManager.getTargetChests(ownerUUID.toString())) {
                if (isRemoteChest(tc)) continue;
                World w = Bukkit.getWorld((String) tc.get("world"));
                if (w == null) continue;
                targets.computeIfAbsent((String) tc.get("item"), k -> new ArrayList<>()).add(new Location(w, (int) tc.get("x"), (int) tc.get("y"), (int) tc.get("z")));
            }
        } else {
            String basePath = "players." + ownerUUID + ".target-chests";
            if (playerData.contains(basePath)) {
                for (String item : playerData.getConfigurationSection(basePath).getKeys(false)) {
                    for (Location tLoc : getTargetChestSlotsYaml(ownerUUID, item)) {
                        targets.computeIfAbsent(item, k -> new ArrayList<>()).add(tLoc);
                    }
                }
            }
        }

        distributeItemsForOwner(ownerUUID, ownerPlayer, sourceInventory, ownerNameOverride, sourceLocation, targets, restLocs);
    }

    private boolean checkSingleInputChest(UUID ownerUUID, Location location, String debugId, boolean crosslinkMode) {
        return checkSingleInputChest(ownerUUID, location, debugId, crosslinkMode, null, null);
    }

    private boolean checkSingleInputChest(UUID ownerUUID, Location location, String debugId, boolean crosslinkMode, Map<String, List<Location>> preloadedTargets, List<Location> preloadedRests) {
        // Returns true when the chest was handled or deliberately skipped (blacklisted world,
        // empty, owner offline), and false only when there is no chest or no input sign.
        if (isWorldBlacklisted(location.getWorld())) return true;
        if (!(location.getBlock().getState() instanceof Chest)) return false;

        Chest chest = (Chest) location.getBlock().getState();
        Block inputSignBlock = null;
        boolean isPublic = false;
        String ownerName = "Unknown";

        List<Block> chestBlocks = getChestBlocks(chest);
        outer:
        for (Block b : chestBlocks) {
            // Only the four horizontal neighbours are checked, since an attached sign sits beside
            // the chest.
            for (Block face : new Block[]{b.getRelative(1, 0, 0), b.getRelative(-1, 0, 0), b.getRelative(0, 0, 1), b.getRelative(0, 0, -1)}) {
                if (face.getState() instanceof Sign sign) {
                    if (isSignAttachedToChest(face, b)) {
                        String[] lines = sign.getLines();
                        String line0 = ChatColor.stripColor(lines[0] != null ? lines[0] : "");
                        String line1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
                        // Two sign layouts are read. "[asc]"/"input" keeps the owner on line 3.
                        // The other layout keeps the owner on line 0 and only needs "[public]"
                        // somewhere on line 3.
                        if (line0.equalsIgnoreCase("[asc]") && line1.equalsIgnoreCase("input")) {
                            inputSignBlock = face;
                            String line3Clean = ChatColor.stripColor(lines[3] != null ? lines[3] : "");
                            isPublic = line3Clean.toLowerCase().endsWith("[public]");
                            // Only the two exact spellings " [Public]" and " [public]" are removed
                            // from the owner name.
                            ownerName = line3Clean.replace(" [Public]", "").replace(" [public]", "").trim();
                            break outer;
                        } else if (isCleanInputSign(sign)) {
                            inputSignBlock = face;
                            String line3Clean = ChatColor.stripColor(lines[3] != null ? lines[3] : "");
                            isPublic = line3Clean.toLowerCase().contains("[public]");
                            ownerName = ChatColor.stripColor(lines[0] != null ? lines[0] : "").trim();
                            break outer;
                        }
                    }
                }
            }
        }
        if (inputSignBlock == null) return false;

        boolean hasItems = false;
        for (ItemStack item : chest.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                hasItems = true;
                break;
            }
        }
        // An empty chest counts as handled, so no target or rest lookup is done.
        if (!hasItems) return true;

        Player ownerPlayer = getServer().getPlayer(ownerUUID);
        // Private input chests only sort while the owner is online. Public ones sort anyway with a
        // null player.
        if (!isPublic) {
            if (ownerPlayer == null || !ownerPlayer.isOnline()) return true;
        } else {
            if (ownerPlayer == null || !ownerPlayer.isOnline()) ownerPlayer = null;
        }

        // Use preloaded data if available, else load it
        Map<String, List<Location>> effectiveTargets = preloadedTargets;
        List<Location> effectiveRests = preloadedRests;

        // Callers may pass one preloaded set for many chests of the same owner. Null means load it
        // here.
        if (effectiveTargets == null) {
            effectiveTargets = new HashMap<>();
            if (mysqlEnabled && mysqlManager != null) {
                for (Map<String, Object> tc : mysqlManager.getTargetChests(ownerUUID.toString())) {
                    if (isRemoteChest(tc)) continue;
                    World w = Bukkit.getWorld((String) tc.get("world"));
                    if (w == null) continue;
                    String itemKey = (String) tc.get("item");
                    effectiveTargets.computeIfAbsent(itemKey, k -> new ArrayList<>()).add(new Location(w, (int) tc.get("x"), (int) tc.get("y"), (int) tc.get("z")));
                }
            } else {
                String basePath = "players." + ownerUUID + ".target-chests";
                if (playerData.contains(basePath)) {
                    for (String item : playerData.getConfigurationSection(basePath).getKeys(false)) {
                        for (Location tLoc : getTargetChestSlotsYaml(ownerUUID, item)) {
                            effectiveTargets.computeIfAbsent(item, k -> new ArrayList<>()).add(tLoc);
                        }
                    }
                }
            }
        }

        if (effectiveRests == null) {
            effectiveRests = getRestChestLocations(ownerUUID);
        }

        // The name from the sign is passed on as the owner name, not the player's own name.
        distributeItemsForOwner(ownerUUID, ownerPlayer, chest.getInventory(), ownerName, location, effectiveTargets, effectiveRests);
        return true;
    }
}
